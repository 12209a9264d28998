/*
 * Draws a person image with the body sensors placed on it, a status circle and a labelled leader
 * line for each sensor that has a status, and an overall result box at the bottom. Callers record
 * per-sensor state through the setSensorQuality, setSensorVisible and setSensorImpedanceQuality
 * setters. Setters that take a SignalType first map it to a VisibleSensor through SignalMapper,
 * using the sas flag. Each state is an int bitmask stored in sensorStates, which onDraw reads on
 * every frame. onDraw draws each sensor in a fixed order through drawVisibleSensor, drawSensorIcon
 * and drawSensorStatus, then uses the collected SensorQuality results to pick the check or cross
 * in the result box. Decoded images are shared through bitmapCache until setIsNeeded(false)
 * empties it.
 */
package com.talrorex.mobile.views;

import com.talrorex.mobile.R;

import app.sensor.SignalTypes;

import app.device.ByteUtils;
import app.device.SignalType;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays the on-sensors image and possible issues with them.
 */
public final class BodySensorsView extends DynamicallyResizableView {

    /**
     * The only SignalMapper instance, since its constructor is private. Every setter that takes a
     * SignalType passes it to SignalMapper.fromSignalType.
     */
    public static final SignalMapper MAPPER = new SignalMapper();

    /**
     * Types of sensors that can be positioned on the body
     */
    public enum VisibleSensor {
        /**
         * Each constant carries the text that toString returns, and that text appears in log lines
         * and exception messages. Most match the constant name, but FeetLeft and FeetRight report
         * LeftFoot and RightFoot.
         */
        Cannula("Cannula"),
        Mask("Mask"),
        CannulaAndMask("CannulaAndMask"),
        Finger("Finger"),
        FeetLeft("LeftFoot"),
        FeetRight("RightFoot"),
        FeetGround("FeetGround"),
        Abdomen("Abdomen"),
        Thorax("Thorax"),
        Recorder("Recorder"),
        Sound("Sound"),
        EEG("EEG"),
        ECG("ECG"),
        EMGSubmentalLeft("EMGSubmentalLeft"),
        EMGSubmentalFront("EMGSubmentalFront"),
        EMGSubmentalRight("EMGSubmentalRight"),
        SAS("SAS"),
        SASLeftLeg("SASLeftLeg"),
        SASRightLeg("SASRightLeg"),
        Unknown("Unknown");

        private final String name;

        VisibleSensor(String name) {
            this.name = name;
        }

        /**
         * Picks one string resource per sensor. Unknown and Recorder get -1 and so an empty
         * string, which leaves drawSensorStatus drawing blank text for them. The three submental
         * EMG constants use three different resources.
         */
        public final String getLabel(Context ctx) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");

            int sensorLabelRes;
            switch (this) {
                case Abdomen:
                    sensorLabelRes = R.string.sensor_abdomin;
                    break;
                case Thorax:
                    sensorLabelRes = R.string.sensor_thorax;
                    break;
                case Cannula:
                    sensorLabelRes = R.string.sensor_cannula_ecg;
                    break;
                case CannulaAndMask:
                    sensorLabelRes = R.string.sensor_cannula_mask;
                    break;
                case Mask:
                    sensorLabelRes = R.string.sensor_mask;
                    break;
                case ECG:
                    sensorLabelRes = R.string.sensor_ecg_chest;
                    break;
                case EEG:
                    sensorLabelRes = R.string.sensor_eeg;
                    break;
                case FeetGround:
                    sensorLabelRes = R.string.sensor_eeg_eog_ground;
                    break;
                case FeetLeft:
                    sensorLabelRes = R.string.sensor_feet_left;
                    break;
                case FeetRight:
                    sensorLabelRes = R.string.sensor_feet_right;
                    break;
                case Finger:
                    sensorLabelRes = R.string.sensor_finger;
                    break;
                case EMGSubmentalFront:
                    sensorLabelRes = R.string.signal_emg_submental1;
                    break;
                case EMGSubmentalLeft:
                    sensorLabelRes = R.string.signal_emg_submental2;
                    break;
                case EMGSubmentalRight:
                    sensorLabelRes = R.string.signal_emg_submental3;
                    break;
                case Sound:
                    sensorLabelRes = R.string.snore_sound;
                    break;
                case SAS:
                    sensorLabelRes = R.string.sas_left_leg_right_leg;
                    break;
                case SASLeftLeg:
                    sensorLabelRes = R.string.sas_left_leg;
                    break;
                case SASRightLeg:
                    sensorLabelRes = R.string.sas_right_leg;
                    break;
                case Unknown:
                case Recorder:
                    sensorLabelRes = -1;
                    break;
                default:
                    // Every constant has a case above, so this line is reached only if a constant
                    // is added to the enum without a matching case here.
                    throw new NoWhenBranchMatchedException();
            }

            // The -1 marker is what keeps getString from being called with an id that is not a
            // resource.
            return sensorLabelRes > -1 ? ctx.getResources().getString(sensorLabelRes) : "";
        }

        @Override
        public String toString() {
            // Returns the stored text rather than the constant name, so FeetLeft prints as
            // LeftFoot.
            return name;
        }
    }

    /**
     * Images drawn by this view.
     */
    private enum SensorIcon {
        /**
         * Person is the body image behind everything and Check and Cross are the status marks;
         * each remaining constant is the icon of one or more VisibleSensor values, chosen by
         * toSensorIcon.
         */
        Person,
        Cannula,
        Mask,
        Finger,
        Check,
        Cross,
        FeetRight,
        FeetLeft,
        FeetGround,
        Sound,
        EEG,
        ECG,
        EMGSubmental,
        Recorder,
        Abdomen,
        Thorax,
        SAS,
        SASRightLeg,
        SASLeftLeg;

        /**
         * Gives the drawable for each icon; loadBitmap calls it only when the icon is not yet in
         * bitmapCache. All nineteen constants have a case, so the default throws only for an icon
         * added without one.
         */
        public final int getResourceId() {
            switch (this) {
                case Person:
                    return R.drawable.person;
                case Cannula:
                    return R.drawable.cannula;
                case Mask:
                    return R.drawable.nasal;
                case Finger:
                    return R.drawable.finger;
                case FeetRight:
                    return R.drawable.feetdual;
                case FeetLeft:
                    return R.drawable.feetright;
                case FeetGround:
                    return R.drawable.feetleft;
                case Sound:
                    return R.drawable.sound_sensor;
                case EEG:
                    return R.drawable.eeg_sensor;
                case EMGSubmental:
                    return R.drawable.emg_submental;
                case ECG:
                    return R.drawable.ecg_sensor;
                case Cross:
                    return R.drawable.cross;
                case Check:
                    return R.drawable.check;
                case Recorder:
                    return R.drawable.recorder;
                case Abdomen:
                    return R.drawable.abdomen;
                case Thorax:
                    return R.drawable.thorax;
                case SAS:
                    return R.drawable.sas_place;
                case SASRightLeg:
                    return R.drawable.sas_right_leg;
                case SASLeftLeg:
                    return R.drawable.sas_left_leg;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Sensor state bits: 1 visible, 2 has a status, 4 good quality, 8 show status icon,
     * 0x10 impedance based, 0x20 impedance measured, 0x40 impedance green, 0x80 impedance yellow.
     */
    private final HashMap sensorStates = new HashMap();

    /**
     * Black label paint; its size is set per device class in the constructor, and it also measures
     * the letter A for textHeight and the text of the result-box label.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    /**
     * Right-aligned copy used for labels on the right of the body, so that the text ends just
     * before the status circle instead of starting there.
     */
    private final Paint rightTextPaint;
    /**
     * Light gray fill behind the overall result label and its check or cross.
     */
    private final Paint backgroundPaint;
    /**
     * Fill for status circles of Green sensors; redPaint, yellowPaint and disconnectedPaint serve
     * the matching states in drawSensorStatus.
     */
    private final Paint greenPaint;
    private final Paint redPaint;
    private final Paint disconnectedPaint;
    private final Paint yellowPaint;

    /**
     * Paint for the slanted line from a sensor icon and for the horizontal line under each label.
     */
    private final Paint linePaint;

    /**
     * Decoded images keyed by SensorIcon and filled lazily by loadBitmap. setIsNeeded(false)
     * empties it, after which the next draw decodes each image again.
     */
    private Map bitmapCache;
    /**
     * Screen rect of each icon drawn in the current frame. onDraw clears it first, so an icon
     * shared by several sensors is drawn once per frame and gives all of them the same anchor.
     */
    private final Map rectCache;

    /**
     * Scratch rects reused by onDraw for the result label, its box and its status image, so each
     * frame allocates no new Rect objects for them.
     */
    private final Rect textBounds;
    private final Rect labelRect;
    private final Rect bitmapRect;

    /**
     * Intrinsic size of the person drawable, read from its bounds in the constructor; it is
     * reported to the base class and divides the drawn body height to get the icon scale.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Width of the line under a sensor label.
     */
    private int sensorWidth;
    /**
     * Vertical distance between a sensor and its label line.
     */
    private int offset;
    /**
     * Gap between the horizontal label line and the text above it, and between the text and its
     * status circle.
     */
    private int margin;
    /**
     * The height of a capital letter in the text paint.
     */
    private int textHeight;
    /**
     * When true, the result mark is derived from the sensors (check only when none is Red) instead
     * of from statusFlag.
     */
    private boolean calculateOverallQuality;
    /**
     * Result mark used when showStatus is set and calculateOverallQuality is not: true gives a
     * check, false a cross.
     */
    private boolean statusFlag;
    private boolean showStatus;
    /**
     * Text of the overall result box; while it is null the box, text and mark are all skipped.
     */
    private String label;

    /**
     * Tracks the last value passed to setIsNeeded so that repeated calls with the same value do
     * nothing.
     */
    private boolean needed;

    public final void setCalculateOverallQuality(boolean calc) {
        calculateOverallQuality = calc;
    }

    /**
     * Chosen by setSAS; when true, leg signals map to SASLeftLeg and SASRightLeg, and EEG signals
     * map to SAS.
     */
    private boolean sas;

    public final void setSAS(boolean sas) {
        this.sas = sas;
    }

    /**
     * Both shorter constructors chain to the three-argument one, which does all the setup; their
     * own null checks run only after it returns.
     */
    public BodySensorsView(Context context) {
        this(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public BodySensorsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public BodySensorsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        // Tablets get larger text, longer label lines and larger gaps; every size is converted
        // from dp so it tracks screen density.
        if (this.getResources().getBoolean(R.bool.isTablet)) {
            textPaint.setTextSize((float) ByteUtils.INSTANCE.dpToPx(context, 16.0F));
            sensorWidth = ByteUtils.INSTANCE.dpToPx(context, 160.0F);
            margin = ByteUtils.INSTANCE.dpToPx(context, 10.0F);
            offset = ByteUtils.INSTANCE.dpToPx(context, 30.0F);
        } else {
            textPaint.setTextSize((float) ByteUtils.INSTANCE.dpToPx(context, 10.0F));
            sensorWidth = ByteUtils.INSTANCE.dpToPx(context, 85.0F);
            margin = ByteUtils.INSTANCE.dpToPx(context, 5.0F);
            offset = ByteUtils.INSTANCE.dpToPx(context, 15.0F);
        }

        textPaint.setAntiAlias(true);

        // Copied after the text size is set, so that both label paints draw at the same size and
        // differ only in alignment.
        this.rightTextPaint = new Paint(textPaint);
        this.rightTextPaint.setTextAlign(Paint.Align.RIGHT);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(Color.rgb(232, 232, 232));
        this.backgroundPaint.setStrokeWidth(0.0F);

        this.greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.greenPaint.setColor(ContextCompat.getColor(context, R.color.green));
        this.greenPaint.setStyle(Paint.Style.FILL);

        this.redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.redPaint.setColor(ContextCompat.getColor(context, R.color.red));
        this.redPaint.setStyle(Paint.Style.FILL);

        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint.setColor(Color.BLACK);

        this.yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.yellowPaint.setColor(ContextCompat.getColor(context, R.color.yellow));
        this.yellowPaint.setStyle(Paint.Style.FILL);

        this.disconnectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.disconnectedPaint.setColor(ContextCompat.getColor(context, R.color.darkgray));
        this.disconnectedPaint.setStyle(Paint.Style.FILL);

        // EnumMaps keyed by SensorIcon keep one entry per icon type.
        Map cache = (Map) (new EnumMap(SensorIcon.class));
        this.bitmapCache = cache;
        this.rectCache = (Map) (new EnumMap(SensorIcon.class));
        this.textBounds = new Rect();
        this.labelRect = new Rect();
        this.bitmapRect = new Rect();
        Rect bounds = new Rect();
        // The height of a capital letter sizes the status circles and centres them on the label
        // text in drawSensorStatus.
        this.textPaint.getTextBounds("A", 0, 1, bounds);
        this.textHeight = bounds.height();

        // Decoding bounds only reads the image size without allocating pixels; the person bitmap
        // itself is decoded later by loadBitmap when the base class asks for it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(), R.drawable.person, options);
        this.bitmapWidth = options.outWidth;
        this.bitmapHeight = options.outHeight;
        // In a layout preview, a fixed image size and sample sensors are used so the editor shows
        // a populated view. Quality 100 stores 15 (visible, has status, good, show mark), which
        // draws Green with a check. Quality 0 stores 11, which draws Red with a cross.
        if (this.isInEditMode()) {
            this.bitmapWidth = 70;
            this.bitmapHeight = 220;
            this.setIsNeeded(true);
            this.setCalculateOverallQuality(false);
            this.setSensorQuality(VisibleSensor.Mask, 100);
            this.setSensorQuality(VisibleSensor.Finger, 0);
            this.setSensorQuality(VisibleSensor.FeetLeft, 0);
            this.setSensorQuality(VisibleSensor.FeetRight, 100);
            this.setSensorQuality(VisibleSensor.Abdomen, 100);
            this.setSensorQuality(VisibleSensor.Thorax, 100);
            this.setSensorQuality(VisibleSensor.EEG, 100);
            this.setSensorQuality(VisibleSensor.ECG, 100);
            this.setSensorQuality(VisibleSensor.Sound, 100);
        }

    }

    /**
     * Maps the signal to the body sensor it belongs to, using the device class and the sas flag,
     * and then records the quality as for a VisibleSensor.
     */
    public final void setSensorQuality(SignalType signalType, int quality) {
        Intrinsics.checkNotNullParameter(signalType, "signalType");

        SignalMapper mapper = MAPPER;
        Context context = this.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        VisibleSensor type = SignalMapper.fromSignalType(mapper, signalType, ByteUtils.isTablet(context), this.sas);
        this.setSensorQuality(type, quality);
    }

    /**
     * Encodes quality as bits: 3 always marks the sensor visible with a status, 4 is added at 75
     * or more and 8 at 0 or more. For example, 80 gives 15 (Green with circle), 40 gives 11 (Red
     * with circle) and -1 gives 3 (Red label with no circle or mark).
     */
    public final void setSensorQuality(VisibleSensor sensor, int quality) {
        Intrinsics.checkNotNullParameter(sensor, "sensor");

        this.putSensorState(sensor, (quality >= 75 ? 4 : 0) | 3 | (quality >= 0 ? 8 : 0));
    }

    /**
     * Maps the signal as setSensorQuality does, then sets only visibility.
     */
    public final void setSensorVisible(SignalType signalType, boolean visible) {
        Intrinsics.checkNotNullParameter(signalType, "signalType");

        SignalMapper mapper = MAPPER;
        Context context = this.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        VisibleSensor type = SignalMapper.fromSignalType(mapper, signalType, ByteUtils.isTablet(context), this.sas);
        this.setSensorVisible(type, visible);
    }

    /**
     * Replaces the whole state, so making a sensor visible stores 1 and drops any status bits; its
     * icon is then drawn without a status until a quality is set again. Hiding it stores 0, which
     * keeps the entry, so drawVisibleSensor returns an empty result instead of null.
     */
    public final void setSensorVisible(VisibleSensor sensor, boolean visible) {
        Intrinsics.checkNotNullParameter(sensor, "sensor");

        Logger.Companion.log("setSensorVisible: %s %s", sensor.toString(), String.valueOf(visible));
        this.putSensorState(sensor, visible ? 1 : 0);
    }

    /**
     * Encodes impedance states with bit 0x10 set and bit 8 always set. Green is 120 (0x78:
     * measured plus green), Yellow is 184 (0xB8: measured plus yellow) and Red is 56 (0x38:
     * measured only). Disconnected, Acquiring and Off give 24 (0x18: not measured), which
     * drawVisibleSensor also draws as Red.
     */
    public final void setSensorImpedanceQuality(SignalType signalType, EEGView.SensorState sensorState) {
        Intrinsics.checkNotNullParameter(signalType, "signalType");
        Intrinsics.checkNotNullParameter(sensorState, "sensorState");
        int state;
        switch (sensorState) {
            case Disconnected:
            case Acquiring:
            case Off:
                state = 24;
                break;
            case Green:
                state = 120;
                break;
            case Yellow:
                state = 184;
                break;
            case Red:
                state = 56;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        SignalMapper sensorMapper = BodySensorsView.MAPPER;
        Context ctx = this.getContext();
        Intrinsics.checkNotNullExpressionValue(ctx, "getContext(...)");
        VisibleSensor sensor = SignalMapper.fromSignalType(sensorMapper, signalType, ByteUtils.isTablet(ctx), this.sas);
        // Adding 3 marks the sensor visible and with a status, as setSensorQuality does.
        this.putSensorState(sensor, state | 3);
    }

    /**
     * The combined cannula-and-mask sensor is stored as two separate entries because onDraw's draw
     * order lists Cannula and Mask but never CannulaAndMask.
     */
    private final void putSensorState(VisibleSensor sensor, int state) {
        if (sensor == VisibleSensor.CannulaAndMask) {
            this.sensorStates.put(VisibleSensor.Cannula, state);
            this.sensorStates.put(VisibleSensor.Mask, state);
        } else {
            this.sensorStates.put(sensor, state);
        }

    }

    /**
     * Acts only when the value changes. False empties the bitmap cache. True only records the
     * flag, and images reload one by one when drawn; loadBitmap does not read this flag, so
     * drawing after false caches the images again.
     */
    public void setIsNeeded(boolean needed) {
        if (this.needed != needed) {
            if (!needed) {
                this.bitmapCache.clear();
                Logger.Companion.log("Unloaded BodySensors bitmaps");
            }

            this.needed = needed;
        }
    }

    /**
     * With no entries left, the next draw shows no sensor icons or labels, and the result box is
     * skipped because no sensor reports itself drawn.
     */
    public final void clearSensorStates() {
        this.sensorStates.clear();
    }

    /**
     * Supplies the person image that the base class draws as the body; getBitmapWidth and
     * getBitmapHeight give its intrinsic size.
     */
    @Override
    protected Bitmap getBaseBitmap() {
        return this.loadBitmap(SensorIcon.Person);
    }

    @Override
    protected int getBitmapHeight() {
        return this.bitmapHeight;
    }

    @Override
    protected int getBitmapWidth() {
        return this.bitmapWidth;
    }

    @Override
    protected int getMaxHeight() {
        // No upper bound is placed on the view's size by this class.
        return Integer.MAX_VALUE;
    }

    @Override
    protected int getMaxWidth() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // The base class draws the body first, so the sensor icons, lines and labels drawn here
        // appear on top of it.
        super.onDraw(canvas);
        float scale = (float) this.getPictureScaling();
        // Only sensors in this array are drawn, and later ones paint over earlier ones. States
        // stored for the submental EMG sensors, FeetGround or Unknown are kept but never drawn
        // here.
        VisibleSensor[] order = new VisibleSensor[]{
                VisibleSensor.SAS, VisibleSensor.Cannula, VisibleSensor.Mask, VisibleSensor.Finger, VisibleSensor.FeetRight, VisibleSensor.FeetLeft,
                VisibleSensor.SASLeftLeg, VisibleSensor.SASRightLeg, VisibleSensor.Abdomen, VisibleSensor.Thorax, VisibleSensor.EEG, VisibleSensor.ECG, VisibleSensor.Sound
        };
        boolean atLeastOneWithIssue = false;
        boolean atLeastOneSensorSet = false;
        // Cleared on every frame so that icon rects always match the current base image rect after
        // a resize.
        this.rectCache.clear();

        for (VisibleSensor visibleSensor : order) {
            // A null result means the sensor has no entry in sensorStates and adds nothing to the
            // overall result.
            BodySensorsView.SensorQuality quality = this.drawVisibleSensor(canvas, visibleSensor, scale);
            if (quality != null) {
                atLeastOneWithIssue =  quality.getAlert() || atLeastOneWithIssue;
                atLeastOneSensorSet = quality.getDrawn() || atLeastOneSensorSet;
            }
        }

        // The recorder icon is drawn on every frame whatever the sensor states, and after the
        // sensors so that it sits on top of them.
        this.drawSensorIcon(VisibleSensor.Recorder, canvas, this.getBaseBitmapRect());
        boolean drawResult;

        // The result box appears only when at least one sensor drew a status and either an overall
        // calculation or an external status was requested.
        if (atLeastOneSensorSet && (this.calculateOverallQuality || this.showStatus)) {
            drawResult = true;
        } else {
            drawResult = false;
        }

        boolean flag;

        // calculateOverallQuality takes precedence over showStatus; with neither set, the mark
        // would be a cross, but drawResult is then false anyway.
        if (this.calculateOverallQuality) {
            flag = !atLeastOneWithIssue;
        } else if (this.showStatus) {
            flag = this.statusFlag;
        } else {
            flag = false;
        }

        if (drawResult) {
            String currentLabel = this.label;
            if (currentLabel != null) {
                int labelWidth;
                int labelHeight;
                Paint paint = this.textPaint;
                Intrinsics.checkNotNull(currentLabel);
                // Measures the label so the label, a 20 dp gap and a 30 dp mark can be centred
                // together.
                paint.getTextBounds(currentLabel, 0, currentLabel.length(), this.textBounds);
                labelWidth = this.textBounds.width();
                labelHeight = this.textBounds.height();
                int imageWidth = ByteUtils.INSTANCE.dpToPx(this.getContext(), 30.0F);
                int spaceWidth = ByteUtils.INSTANCE.dpToPx(this.getContext(), 20.0F);
                int pad = ByteUtils.INSTANCE.dpToPx(this.getContext(), 10.0F);
                int heightRect = ByteUtils.INSTANCE.dpToPx(this.getContext(), 50.0F);
                // The box bottom sits 5 dp above the view bottom, and the box is 50 dp tall.
                int yTop = this.getHeight() - ByteUtils.INSTANCE.dpToPx(this.getContext(), 5.0F);
                int widthRect = labelWidth + imageWidth + spaceWidth;
                float two = 2.0F;
                float centerY = (float) yTop - (float) heightRect / two;
                // Despite its name, x is the text baseline: the box's vertical centre plus half
                // the text height, which centres the text vertically.
                int x = (int) ((float) yTop - (float) heightRect / two + (float) labelHeight / two);
                // labelWidth now holds the left edge of the centred content. Example at density 1
                // with a 400 px view and a 100 px label: widthRect is 150, so the left edge is 125
                // and the box spans 115 to 285.
                labelWidth = (int) ((float) this.getWidth() / two - (float) widthRect / two);
                this.labelRect.set(labelWidth - pad, yTop, widthRect + labelWidth + pad, yTop - heightRect);
                canvas.drawRect(this.labelRect, this.backgroundPaint);
                String labelText = this.label;
                Intrinsics.checkNotNull(labelText);
                canvas.drawText(labelText, (float) labelWidth, (float) x, this.textPaint);
                SensorIcon bitmap = SensorIcon.Cross;
                if (flag) {
                    bitmap = SensorIcon.Check;
                }

                Bitmap statusBitmap = this.loadBitmap(bitmap);
                // The mark starts after the text plus the gap; in the example above, at 245 px,
                // ending at 275 px.
                int imWidth = labelWidth + this.textBounds.width() + spaceWidth;
                // The mark is 30 dp wide, and its height keeps the image's aspect ratio.
                int imHeight = (int) ((float) statusBitmap.getHeight() / (float) statusBitmap.getWidth() * (float) imageWidth);
                // The mark's bottom is half its height below centerY, so it is centred on the same
                // line as the text.
                int bottom = (int) (centerY + (float) imHeight / two);
                this.bitmapRect.set(imWidth, bottom - imHeight, imWidth + imageWidth, bottom);
                this.drawBitmap(canvas, statusBitmap, this.bitmapRect);
            }
        }
    }

    /**
     * Places a sensor icon on the body image. The two fractions give the icon's left and top
     * offsets as parts of the base rect's width and height, and the icon is scaled by the same
     * factor as the body. Returns the rect it drew into.
     */
    private final Rect drawSensorIcon(VisibleSensor visibleSensor, Canvas canvas, Rect baseBitmapRect) {
        Bitmap bitmap = this.loadBitmap(this.toSensorIcon(visibleSensor));
        float rightPropWidth;
        // FeetGround and ECG set no height fraction and keep this default.
        float bottomPropHeight = 0.184375F;

        switch (visibleSensor) {
            case Cannula:
                rightPropWidth = 0.3043478F;
                bottomPropHeight = 0.076875F;
                break;
            case Mask:
                rightPropWidth = 0.019762846F;
                bottomPropHeight = 0.059375F;
                break;
            case EMGSubmentalRight:
            case EMGSubmentalFront:
            case EMGSubmentalLeft:
                rightPropWidth = 0.34189722F;
                bottomPropHeight = 0.149375F;
                break;
            case FeetRight:
                rightPropWidth = 0.24110672F;
                bottomPropHeight = 0.186875F;
                break;
            case FeetLeft:
                rightPropWidth = 0.36758894F;
                bottomPropHeight = 0.190625F;
                break;
            case FeetGround:
                rightPropWidth = 0.26086956F;
                break;
            case Finger:
                rightPropWidth = 0.8102767F;
                bottomPropHeight = 0.47F;
                break;
            case Thorax:
                rightPropWidth = 0.20355731F;
                bottomPropHeight = 0.24875F;
                break;
            case Abdomen:
                rightPropWidth = 0.22332016F;
                bottomPropHeight = 0.276875F;
                break;
            case Sound:
                rightPropWidth = 0.46837944F;
                bottomPropHeight = 0.22625F;
                break;
            case EEG:
                rightPropWidth = 0.28853756F;
                bottomPropHeight = 0.005F;
                break;
            case ECG:
                rightPropWidth = 0.28458497F;
                break;
            case SAS:
                rightPropWidth = 0.24901186F;
                bottomPropHeight = 0.03125F;
                break;
            case SASLeftLeg:
                rightPropWidth = 0.52371544F;
                bottomPropHeight = 0.19125F;
                break;
            case SASRightLeg:
                rightPropWidth = 0.243083F;
                bottomPropHeight = 0.19125F;
                break;
            case Recorder:
                rightPropWidth = 0.35177866F;
                bottomPropHeight = 0.19375F;
                break;
            // Unknown and CannulaAndMask have no placement and throw. Callers must not pass them;
            // the onDraw order and the recorder call never do.
            default:
                Object[] formatArgs = new Object[]{visibleSensor.toString()};
                String message = String.format("Unknown visible sensor: %s", Arrays.copyOf(formatArgs, formatArgs.length));
                Intrinsics.checkNotNullExpressionValue(message, "format(...)");
                throw new RuntimeException(message);
        }

        // Example: a base rect 200 px wide and 640 px tall places the Cannula icon 60 px from its
        // left edge (0.3043478 × 200) and 49 px from its top (0.076875 × 640, truncated).
        int baseLeft = (int) (rightPropWidth * (float) baseBitmapRect.width());
        int baseTop = (int) (bottomPropHeight * (float) baseBitmapRect.height());
        // The ratio of drawn body height to intrinsic body height, so a body drawn at twice its
        // intrinsic size also doubles every icon.
        double scale = (double) baseBitmapRect.height() / (double) this.bitmapHeight;
        int bitmapWidth = bitmap.getWidth();
        if (isInEditMode()) {
            // In a layout preview the icon scale is fixed, since it does not follow from the
            // preview's fixed bitmap size.
            scale = 0.56;
        }

        int iconWidth = (int) (scale * (double) bitmapWidth);
        double bitmapHeight = (double) bitmap.getHeight();
        int iconHeight = (int) (bitmapHeight * scale);
        // Offsets are added to the base rect's left and top edges, and the icon keeps its own
        // aspect ratio at the shared scale.
        Rect iconRect = new Rect(baseBitmapRect.left + baseLeft, baseBitmapRect.top + baseTop, baseBitmapRect.left + baseLeft + iconWidth, baseBitmapRect.top + baseTop + iconHeight);
        this.drawBitmap(canvas, bitmap, iconRect);
        // drawVisibleSensor caches this rect and hands it to drawSensorStatus as the anchor for
        // the sensor's leader line.
        return iconRect;
    }

    /**
     * The three submental EMG sensors share one icon, so rectCache draws it once per frame for all
     * three. Unknown and CannulaAndMask throw, as in drawSensorIcon.
     */
    private final SensorIcon toSensorIcon(VisibleSensor visibleSensor) {
        SensorIcon icon;
        switch (visibleSensor) {
            case Cannula:
                icon = SensorIcon.Cannula;
                break;
            case Mask:
                icon = SensorIcon.Mask;
                break;
            case EMGSubmentalRight:
            case EMGSubmentalFront:
            case EMGSubmentalLeft:
                icon = SensorIcon.EMGSubmental;
                break;
            case FeetRight:
                icon = SensorIcon.FeetRight;
                break;
            case FeetLeft:
                icon = SensorIcon.FeetLeft;
                break;
            case FeetGround:
                icon = SensorIcon.FeetGround;
                break;
            case Finger:
                icon = SensorIcon.Finger;
                break;
            case Thorax:
                icon = SensorIcon.Thorax;
                break;
            case Abdomen:
                icon = SensorIcon.Abdomen;
                break;
            case Sound:
                icon = SensorIcon.Sound;
                break;
            case EEG:
                icon = SensorIcon.EEG;
                break;
            case ECG:
                icon = SensorIcon.ECG;
                break;
            case SAS:
                icon = SensorIcon.SAS;
                break;
            case SASLeftLeg:
                icon = SensorIcon.SASLeftLeg;
                break;
            case SASRightLeg:
                icon = SensorIcon.SASRightLeg;
                break;
            case Recorder:
                icon = SensorIcon.Recorder;
                break;
            default:
                Object[] formatArgs = new Object[]{visibleSensor.toString()};
                String message = String.format("Unknown visible sensor: %s", Arrays.copyOf(formatArgs, formatArgs.length));
                Intrinsics.checkNotNullExpressionValue(message, "format(...)");
                throw new RuntimeException(message);
        }

        return icon;
    }

    /**
     * Returns the cached image or decodes and caches it; each decode is logged together with
     * whether it was cached.
     */
    private final Bitmap loadBitmap(SensorIcon iconType) {
        Bitmap value = (Bitmap) this.bitmapCache.get(iconType);
        if (value == null) {
            Resources resources = this.getResources();
            int resource = iconType.getResourceId();

            boolean loaded = true;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled set to false keeps the drawable's own pixel size without density scaling;
            // drawSensorIcon and drawBitmap then size the image on screen.
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resource, options);
            // An image with no width or height is still returned but not cached, so the next call
            // decodes it again.
            if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                loaded = false;
            }

            if (loaded) {
                this.bitmapCache.put(iconType, bitmap);
            }

            Logger.Companion.log("Loaded BodySensorsView bitmap (%s), isNeeded: %b", iconType.toString(), loaded);
            return bitmap;
        } else {
            return value;
        }
    }

    /**
     * Draws one sensor from its stored bits and reports whether its status was drawn and whether
     * it is Red. Returns null when the sensor has no stored state.
     */
    private final SensorQuality drawVisibleSensor(Canvas canvas, VisibleSensor visibleSensor, float scale) {
        // The combined sensor draws both parts and returns only the Mask result, so a Red cannula
        // is not counted as an alert on this path.
        if (visibleSensor == VisibleSensor.CannulaAndMask) {
            Logger.Companion.trace("handleVisibleSensor checkpoint");
            this.drawVisibleSensor(canvas, VisibleSensor.Cannula, scale);
            return this.drawVisibleSensor(canvas, VisibleSensor.Mask, scale);
        } else {
            Integer value = (Integer) this.sensorStates.get(visibleSensor);
            if (value != null) {
                int state = value;
                BodySensorsView.SensorQuality result = new BodySensorsView.SensorQuality();
                // Bit 1 controls the icon; without it nothing is drawn and the empty result counts
                // as neither drawn nor alert.
                if ((state & 1) > 0) {
                    SensorIcon icon = this.toSensorIcon(visibleSensor);
                    // A sensor whose icon was already drawn this frame reuses that rect instead of
                    // drawing the icon again.
                    Rect rect = (Rect) this.rectCache.get(icon);
                    if (rect == null) {
                        rect = this.drawSensorIcon(visibleSensor, canvas, this.getBaseBitmapRect());
                        this.rectCache.put(icon, rect);
                    }

                    // Bit 2 controls the status. Quality-based states use bit 4: for example, 15
                    // is Green and 11 is Red. Impedance-based states need bit 0x20, then use 0x40
                    // for Green and 0x80 for Yellow: for example, 187 is Yellow, and 27 is Red
                    // because it was never measured.
                    if ((state & 2) > 0) {
                        EEGView.SensorState sensorState;
                        if ((state & 0x10) == 0) {
                            // quality based state
                            if ((state & 4) > 0) {
                                sensorState = EEGView.SensorState.Green;
                            } else {
                                sensorState = EEGView.SensorState.Red;
                            }
                        } else if ((state & 0x20) > 0) {
                            // impedance based state
                            if ((state & 0x40) > 0) {
                                sensorState = EEGView.SensorState.Green;
                            } else if ((state & 0x80) > 0) {
                                sensorState = EEGView.SensorState.Yellow;
                            } else {
                                sensorState = EEGView.SensorState.Red;
                            }
                        } else {
                            sensorState = EEGView.SensorState.Red;
                        }

                        // Bit 8 decides whether the coloured circle and its mark are drawn; the
                        // label and lines are drawn either way.
                        this.drawSensorStatus(canvas, visibleSensor, rect, sensorState, (state & 8) > 0, this.getBaseBitmapRect());
                        // Only Red counts as an alert, so a Yellow impedance still allows an
                        // overall check.
                        result.setAlert(sensorState == EEGView.SensorState.Red || result.getAlert());
                        result.setDrawn(true);
                    }
                }

                // A sensor that is visible but has no status returns drawn false, so it alone
                // cannot bring up the result box.
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Draws a sensor's leader line from an anchor point on its icon rect (baseRect) out past the
     * body image (backgroundImageRect), then a horizontal line, a coloured circle with a check or
     * cross, and the label.
     */
    private final void drawSensorStatus(Canvas canvas, VisibleSensor visibleSensor, Rect baseRect, EEGView.SensorState sensorState, boolean arrow, Rect backgroundImageRect) {
        // Green and Yellow show a check, and every other state shows a cross.
        Bitmap baseIcon = this.loadBitmap(sensorState != EEGView.SensorState.Green && sensorState != EEGView.SensorState.Yellow ? SensorIcon.Cross : SensorIcon.Check);
        Paint colorCircle;
        switch (sensorState) {
            case Disconnected:
                colorCircle = this.disconnectedPaint;
                break;
            case Green:
                colorCircle = this.greenPaint;
                break;
            case Yellow:
                colorCircle = this.yellowPaint;
                break;
            case Red:
                colorCircle = this.redPaint;
                break;
            // Any state without a colour returns at once, so nothing is drawn for it, not even the
            // label.
            default:
                return;
        }

        float x = 0;
        float y = 0;

        // offsetBottom is how far below the anchor the horizontal label line sits; some sensors
        // scale it so that neighbouring labels do not overlap.
        int offsetBottom = offset;
        // labels are drawn either right or left of the body image
        boolean rightSide = false;

        switch (visibleSensor) {
            case Cannula:
                // Example: an icon rect with left 100, top 50, width 40 and height 20 gives the
                // Cannula anchor y = 50 + 5 = 55 and x = 120 + 6 = 126.
                y = baseRect.top + (int) (baseRect.height() * 0.25);
                x = baseRect.centerX() + (int) (baseRect.width() * 0.15);
                rightSide = true;
                break;
            case Mask:
                y = baseRect.top + (int) (baseRect.height() * 0.35);
                x = baseRect.centerX() + (int) (baseRect.width() * 0.4);
                offsetBottom *= 3;
                rightSide = true;
                break;
            case EMGSubmentalRight:
                y = baseRect.top + (int) (baseRect.height() * 2.0 / 163.0);
                x = baseRect.left + (int) (baseRect.width() * 59.0 / 98.0);
                // A negative offset puts the label line above the anchor instead of below it.
                offsetBottom *= -1;
                break;
            case EMGSubmentalFront:
                y = baseRect.top + (int) (baseRect.height() * 8.0 / 163.0);
                x = baseRect.left + (int) (baseRect.width() * 71.0 / 98.0);
                // The compound assignment truncates back to int: with offset 15, this gives 3, and
                // the 1.5 factor below gives 22.
                offsetBottom *= .2;
                break;
            case EMGSubmentalLeft:
                y = baseRect.top + (int) (baseRect.height() * 8.0 / 163.0);
                x = baseRect.left + (int) (baseRect.width() * 86.0 / 98.0);
                offsetBottom *= 1.5;
                break;
            case FeetRight:
                y = baseRect.bottom - (float) (baseRect.height() * .01);
                x = baseRect.left;
                break;
            case FeetLeft:
                y = baseRect.bottom - (float) (baseRect.height() * .01);
                x = baseRect.right;
                rightSide = true;
                break;
            case Finger:
                y = baseRect.bottom - (int) (baseRect.height() * .04);
                x = baseRect.centerX() + (int) (baseRect.width() * 0);
                rightSide = true;
                break;
            case Sound:
                y = baseRect.bottom + (float) (baseRect.height() * 0);
                x = baseRect.right - (int) (baseRect.width() * 0);
                offsetBottom *= 2;
                rightSide = true;
                break;
            case EEG:
                y = baseRect.top + (float) (baseRect.height() * .1);
                x = baseRect.right - (int) (baseRect.width() * .05);
                rightSide = true;
                break;
            case ECG:
                y = baseRect.bottom + (float) (baseRect.height() * 0);
                x = baseRect.right - (int) (baseRect.width() * 0);
                rightSide = true;
                break;
            // These sensors leave x and y at zero, so the check below skips all drawing for them.
            case Recorder:
            case Unknown:
            case CannulaAndMask:
            case FeetGround:
                rightSide = true;
                break;
            case Abdomen:
                y = baseRect.bottom - (int) (baseRect.height() * .12);
                x = baseRect.left + (int) (baseRect.width() * 0);
                break;
            case Thorax:
                y = baseRect.bottom - (int) (baseRect.height() * .25);
                x = baseRect.left + (int) (baseRect.width() * .005);
                break;
            case SAS:
                y = baseRect.top + (float) (baseRect.height() * .11);
                x = baseRect.left + (int) (baseRect.width() * .14);
                break;
            case SASLeftLeg:
                y = baseRect.bottom - (float) (baseRect.height() * .02);
                x = baseRect.right - (int) (baseRect.width() * .05);
                rightSide = true;
                break;
            case SASRightLeg:
                y = baseRect.bottom - (float) (baseRect.height() * .02);
                x = baseRect.left + (int) (baseRect.width() * .05);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // Only anchors with positive coordinates are drawn, which is how the unplaced sensors
        // above are skipped.
        if (x > 0 && y > 0) {
            // pad is the y of the horizontal label line.
            float pad = y + offsetBottom;

            // The slanted line ends 10% of the body's width beyond its right or left edge. For a
            // body spanning x 100 to 300, that is 320 on the right side or 80 on the left.
            float middle = (int) (rightSide ? backgroundImageRect.right + backgroundImageRect.width() * .1 : backgroundImageRect.left - backgroundImageRect.width() * .1);
            // The horizontal line runs sensorWidth outward from that point, clamped to the view:
            // from 0 at least on the left, and to getWidth() at most on the right.
            float start = (float) Math.max(0.0, rightSide ? middle : middle - sensorWidth);
            float end = (float) Math.min((double) (rightSide ? sensorWidth + middle : middle), (double) getWidth());
            Context context = getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            String label = visibleSensor.getLabel(context);
            canvas.drawLine(x, y, middle, pad, linePaint);
            canvas.drawLine(start, pad, end, pad, linePaint);

            int textHeight = this.textHeight;
            // The circle is 1.5 capital-letter heights across. A right-side label ends a margin
            // before the circle at the line's outer end; a left-side circle sits at the line's
            // start with the text after it.
            int colorCircleSize = (int) (textHeight * 1.5);
            float colorCirclePixelWidth = colorCircleSize;
            float textLeftPad = rightSide ? end - colorCirclePixelWidth - margin : colorCirclePixelWidth + start + margin;
            float textBottom = pad - margin;
            int colorCircleX;
            if (rightSide) {
                colorCircleX = (int) (end - colorCircleSize);
            } else {
                colorCircleX = (int) start;
            }

            // Integer division centres the circle on the capital letters. With textHeight 10, the
            // size is 15 and (15 - 10) / 2 is 2, so the circle's bottom sits 2 px below the text
            // baseline and its top 13 px above it.
            float circleBase = (colorCircleSize - textHeight) / 2 + textBottom;
            float colorCircleY = (int) (circleBase - colorCirclePixelWidth);
            float colorCircleRight = colorCircleSize + colorCircleX;
            float colorCircleBottom = colorCircleY + colorCirclePixelWidth;

            // icon fills 60% of the circle width, keeping its aspect ratio
            float iconWidth = 0.6F * colorCirclePixelWidth;
            float iconHeight = baseIcon.getHeight() * iconWidth / baseIcon.getWidth();
            float iconPadX = (colorCirclePixelWidth - iconWidth) / 2;
            // Padding on each axis centres the mark inside the circle's square.
            float iconPadY = (colorCirclePixelWidth - iconHeight) / 2;
            RectF imageRect = new RectF(colorCircleX + iconPadX, colorCircleY + iconPadY, colorCircleRight - iconPadX, colorCircleBottom - iconPadY);
            RectF colorCircleRect = new RectF(colorCircleX, colorCircleY, colorCircleRight, colorCircleBottom);

            if (arrow) {
                canvas.drawCircle(
                    colorCircleRect.left + colorCircleRect.width() / 2,
                    colorCircleRect.top + colorCircleRect.height() / 2,
                    colorCircleRect.width() / 2,
                    colorCircle
                );
                canvas.drawBitmap(
                    baseIcon, null,
                    imageRect,
                    DynamicallyResizableView.getPAINT_PNG()
                );
            }

            // The label is drawn whether or not the circle is, and right-aligned on the right side
            // so that it ends at textLeftPad.
            canvas.drawText(label, textLeftPad, textBottom, rightSide ? this.rightTextPaint : this.textPaint);
        }

    }

    /**
     * Converts signal types from the device layer into body sensors for placement and for labels.
     */
    public static final class SignalMapper {

        private SignalMapper() {
        }

        /**
         * Returns the sensor that the signal was located on.
         */
        public static final VisibleSensor fromSignalType(SignalMapper inst, SignalType signalType, boolean isTablet, boolean isSas) {
            // Static entry point that takes the mapper instance explicitly; the view's setters
            // always pass MAPPER.
            return inst.mapSignalType(signalType, isTablet, isSas);
        }

        /**
         * Returns the sensor that the signal was located on.
         */
        private final VisibleSensor mapSignalType(SignalType signalType, boolean isTablet, boolean isSas) {
            Logger.Companion.trace("getVisibleSensorFromSignalType %s", signalType.toString());

            VisibleSensor sensor;
            // The checks run in order and the first match wins. Abdomen and thorax each accept two
            // signal types. On a phone, the phone cannula and phone mask types map to Cannula and
            // Mask; on a tablet these two fall through to the later checks.
            if (!Intrinsics.areEqual(signalType, SignalTypes.ABDOMEN) && !Intrinsics.areEqual(signalType, SignalTypes.ABDOMEN_ALT)) {
                if (Intrinsics.areEqual(SignalTypes.THORAX, signalType) || Intrinsics.areEqual(SignalTypes.THORAX_ALT, signalType)) {
                    sensor = VisibleSensor.Thorax;
                } else if (isTablet || !Intrinsics.areEqual(SignalTypes.PHONE_CANNULA,  signalType)) {
                    if (!Intrinsics.areEqual(SignalTypes.CANNULA, signalType)) {
                        if ((isTablet || !Intrinsics.areEqual(SignalTypes.PHONE_MASK,  signalType)) && !Intrinsics.areEqual(SignalTypes.MASK, signalType)) {
                            if (Intrinsics.areEqual(SignalTypes.CANNULA_AND_MASK, signalType)) {
                                sensor = VisibleSensor.CannulaAndMask;
                            } else if (Intrinsics.areEqual(SignalTypes.SOUND, signalType)) {
                                sensor = VisibleSensor.Sound;
                            } else if (Intrinsics.areEqual(SignalTypes.LEFT_LEG, signalType)) {
                                sensor = isSas ? VisibleSensor.SASLeftLeg : VisibleSensor.FeetLeft;
                            } else if (Intrinsics.areEqual(SignalTypes.RIGHT_LEG, signalType)) {
                                sensor = isSas ? VisibleSensor.SASRightLeg : VisibleSensor.FeetRight;
                            } else if (!Intrinsics.areEqual(SignalTypes.ECG, signalType) && !Intrinsics.areEqual(SignalTypes.ECG_ALT, signalType)) {
                                // Any signal whose main type is EEG matches here, after all the
                                // specific types above and before the submental EMG checks.
                                if (Intrinsics.areEqual("EEG", signalType.mainType)) {
                                    sensor = isSas ? VisibleSensor.SAS : VisibleSensor.EEG;
                                } else if (Intrinsics.areEqual(SignalTypes.EMG_SUBMENTAL_LEFT, signalType)) {
                                    sensor = VisibleSensor.EMGSubmentalLeft;
                                } else if (Intrinsics.areEqual(SignalTypes.EMG_SUBMENTAL_RIGHT, signalType)) {
                                    sensor = VisibleSensor.EMGSubmentalRight;
                                } else if (Intrinsics.areEqual(SignalTypes.EMG_SUBMENTAL_FRONT, signalType)) {
                                    sensor = VisibleSensor.EMGSubmentalFront;
                                } else if (!Intrinsics.areEqual(signalType.toString(), "Oximeter") && !Intrinsics.areEqual(signalType.toString(), "WristOx-Pulse")) {
                                    sensor = VisibleSensor.Unknown;
                                } else {
                                    sensor = VisibleSensor.Finger;
                                }
                            } else {
                                sensor = VisibleSensor.ECG;
                            }
                        } else {
                            sensor = VisibleSensor.Mask;
                        }
                    } else {
                        sensor = VisibleSensor.Cannula;
                    }
                } else {
                    sensor = VisibleSensor.Cannula;
                }
            } else {
                sensor = VisibleSensor.Abdomen;
            }

            return sensor;
        }

        /**
         * Resolves the sensor for a signal and returns its localized label, so the text matches
         * the one drawn on the body; the device class is read from ctx.
         */
        public final String getSensorLabel(Context ctx, SignalType signalType, boolean isSas) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(signalType, "signalType");

            return mapSignalType(signalType, ByteUtils.isTablet(ctx), isSas).getLabel(ctx);
        }
    }

    /**
     * Result of drawing one sensor. drawn means its status was drawn, and alert means that status
     * was Red; onDraw combines both across all sensors for the result box.
     */
    public static final class SensorQuality {
        private boolean drawn;
        private boolean alert;

        public final boolean getDrawn() {
            return this.drawn;
        }

        public final boolean getAlert() {
            return this.alert;
        }

        public final void setDrawn(boolean drawn) {
            this.drawn = drawn;
        }

        public final void setAlert(boolean alert) {
            this.alert = alert;
        }
    }
}
