/*
 * Draws an electrode map for an Android view: a head picture with a marker for each signal type
 * that has a state other than Off. Callers record states with setSensorState or clearSensorStates,
 * which write to a map under a read/write lock. onDraw takes the read lock, walks that map, and
 * passes each entry to drawSignal. drawSignal picks the ring paint, badge icon and optional line
 * paint, then hands the geometry to the shared ElectrodeRenderer. setSAS switches to the SAS head
 * picture, moves the E1 and E2 markers, rebuilds the line paints and re-measures the picture.
 * ElectrodeRenderer also maps impedance values to states through fixed thresholds that depend on
 * channel polarity.
 */
package com.talrorex.mobile.views;

import app.sensor.Channel;
import app.sensor.SignalTypes;

import app.device.ByteUtils;
import app.device.SignalType;

import logging.Logger;

import com.talrorex.mobile.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Draws the state of each EEG electrode over a head image.
 */
public final class EEGView extends DynamicallyResizableView {
    /**
     * One drawing and threshold helper shared by every instance; drawSignal calls it once per
     * drawn electrode.
     */
    public static final ElectrodeRenderer Companion = new ElectrodeRenderer(null);

    /**
     * When false, loadIcon decodes a bitmap on every call without storing it in bitmapCache.
     */
    private boolean isNeeded;

    /**
     * Shared by all instances and used only for the badge icons; the filter and dither flags
     * smooth the scaled-down icon bitmaps.
     */
    private static final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Size of the current head drawable, filled by measureBitmap and reported to the base class
     * through getBitmapWidth and getBitmapHeight.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Selects the SAS head drawable, moves E1 and E2, and drops their line; change it only through
     * setSAS so that the dependent state is rebuilt.
     */
    private boolean isSas;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ring colors chosen per state in drawSignal; they differ from SensorState.getColor, so for
     * example Green draws with windowsBlue here.
     */
    private final Paint greenPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disconnectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint acquiringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Template only: initStrokePaints copies it for each electrode pair, so its style and width
     * must be set before those copies are made.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled only while isNeeded is true, and emptied when setIsNeeded(false) is called.
     */
    private Map<Icon, Bitmap> bitmapCache = new EnumMap<>(Icon.class);
    /**
     * Reused by every onDraw to hold the sample text bounds, so no Rect is allocated per frame.
     */
    private final Rect textBounds = new Rect();

    /**
     * setSensorState and clearSensorStates hold the write lock, and onDraw holds the read lock
     * while it iterates, so the map cannot change during a draw.
     */
    private final ReentrantReadWriteLock sensorLock = new ReentrantReadWriteLock();
    /**
     * Only signal types present here are drawn; HashMap iteration order is unspecified, so
     * overlapping markers may stack in any order.
     */
    private HashMap<SignalType, SensorState> sensorStates = new HashMap<>();

    /**
     * White fill for the inner circle of every electrode, shared by all instances.
     */
    private static final Paint indicatorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        indicatorFillPaint.setColor(Color.WHITE);
    }

    /**
     * Position of an electrode as fractions of the picture's width and height.
     */
    public static final class Position {
        /**
         * Multiplied by the picture rectangle's width or height in drawElectrode, so 0.5 puts the
         * marker at the middle and markers follow the picture when it is resized.
         */
        private float xFraction;
        private float yFraction;

        public Position(float xFraction, float yFraction) {
            this.xFraction = xFraction;
            this.yFraction = yFraction;
        }

        public final float getXFraction() {
            return this.xFraction;
        }

        public final float getYFraction() {
            return this.yFraction;
        }
    }

    /**
     * Signal types without an entry here are never drawn; setSAS overwrites the E1 and E2 entries.
     */
    private HashMap<SignalType, Position> positions;
    /**
     * Missing entries, or null values, mean drawElectrode draws no line under that marker.
     */
    private HashMap<SignalType, Paint> strokePaints;

    /**
     * Off entries are skipped in onDraw and drawSignal; Acquiring is drawn without a badge icon.
     */
    public enum SensorState {
        Off,
        Red,
        Yellow,
        Green,
        Disconnected,
        Acquiring;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

        /**
         * Off and Acquiring share one color resource; drawSignal uses its own Paint fields instead
         * of this method.
         */
        public final int getColor(Context ctx) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            switch (this) {
                case Off:
                case Acquiring:
                    return ContextCompat.getColor(ctx, R.color.ravenBlack);
                case Red:
                    return ContextCompat.getColor(ctx, R.color.impedance_red);
                case Yellow:
                    return ContextCompat.getColor(ctx, R.color.impedance_yellow);
                case Green:
                    return ContextCompat.getColor(ctx, R.color.impedance_green);
                case Disconnected:
                    return ContextCompat.getColor(ctx, R.color.brickRed);
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    private enum Icon {
        Head,
        SASHead,
        Check,
        Cross;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

        /**
         * Each constant maps to one drawable resource, and loadIcon decodes by that id.
         */
        public final int getDrawableId() {
            int drawableId;
            switch (this) {
                case Head: {
                    drawableId = R.drawable.head;
                    break;
                }
                case SASHead: {
                    drawableId = R.drawable.eeg_sas;
                    break;
                }
                case Check: {
                    drawableId = R.drawable.icons;
                    break;
                }
                case Cross: {
                    drawableId = R.drawable.x_icon_eeg;
                    break;
                }
                default: {
                    throw new NoWhenBranchMatchedException();
                }
            }
            return drawableId;
        }
    }

    /**
     * Holds no state; every input comes through parameters, and the only resource it reads is the
     * sam360_device flag.
     */
    public static final class ElectrodeRenderer {
        /**
         * Bridge constructor; the marker argument is ignored.
         */
        public ElectrodeRenderer(DefaultConstructorMarker marker) {
            this();
        }

        private ElectrodeRenderer() {
        }

        /**
         * Badge radius in pixels: 10dp when the sam360_device boolean resource is true, otherwise
         * 6dp.
         */
        private final int getIndicatorInsetPx(Context context) {
            ByteUtils byteUtils;
            float dp;
            if (context.getResources().getBoolean(R.bool.sam360_device)) {
                byteUtils = ByteUtils.INSTANCE;
                dp = 10.0f;
            } else {
                byteUtils = ByteUtils.INSTANCE;
                dp = 6.0f;
            }
            return byteUtils.dpToPx(context, dp);
        }

        /**
         * Draws one electrode: a colored ring with a white center and its label, an optional line
         * below it, and a small status badge with an optional icon above it.
         */
        public final Rect drawElectrode(Context ctx, Canvas canvas, String label, float xFraction, float yFraction,
                Paint linePaint, Rect picRect, float textHeight, Paint textPaint, Paint indicatorPaint, Bitmap icon) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(canvas, "canvas");
            Intrinsics.checkNotNullParameter(label, "label");
            Intrinsics.checkNotNullParameter(picRect, "picRect");
            Intrinsics.checkNotNullParameter(textPaint, "textPaint");
            Intrinsics.checkNotNullParameter(indicatorPaint, "indicatorPaint");
            int badgeRadius = getIndicatorInsetPx(ctx);
            int innerRadius;
            int ringWidth;
            // On sam360 devices both ring parts are larger: an 18dp inner radius with a 6dp ring,
            // instead of 12dp with 3dp.
            if (ctx.getResources().getBoolean(R.bool.sam360_device)) {
                ByteUtils byteUtils = ByteUtils.INSTANCE;
                innerRadius = byteUtils.dpToPx(ctx, 18.0f);
                ringWidth = byteUtils.dpToPx(ctx, 6.0f);
            } else {
                ByteUtils byteUtils = ByteUtils.INSTANCE;
                innerRadius = byteUtils.dpToPx(ctx, 12.0f);
                ringWidth = byteUtils.dpToPx(ctx, 3.0f);
            }
            // Outer ring, expressed as insets from the picture's edges
            int outerSize = (ringWidth + innerRadius) * 2;
            // Positions are kept as insets from picRect's edges. If the two radii come out as 12px
            // and 3px, outerSize is 30. On a 400x300 picture at fractions 0.5/0.5, outerLeft is
            // 185, outerTop is 135, outerRight is 400-185-30=185 and outerBottom is 135.
            int outerCenterX = (int) (picRect.width() * xFraction);
            int outerHalf = outerSize / 2;
            int outerLeft = outerCenterX - outerHalf;
            int outerTop = (int) (picRect.height() * yFraction) - outerHalf;
            int outerRight = picRect.width() - outerLeft - outerSize;
            int outerBottom = picRect.height() - outerTop - outerSize;
            // Inner white circle
            int innerSize = innerRadius * 2;
            // Same center as the ring but a smaller box; with a 12px inner radius the box is 24px
            // wide.
            int innerCenterX = (int) (picRect.width() * xFraction);
            int innerHalf = innerSize / 2;
            int innerLeft = innerCenterX - innerHalf;
            int innerTop = (int) (picRect.height() * yFraction) - innerHalf;
            int innerRight = picRect.width() - innerLeft - innerSize;
            int innerBottom = picRect.height() - innerTop - innerSize;
            // Status badge, centered horizontally and raised above the ring
            int badgeSize = badgeRadius * 2;
            // With a 6px badge radius, badgeSize is 12 and badgeLeft is 185+15-6=194, centered on
            // the ring. badgeTop is (int)(135-3)=132, a quarter of the badge size above the ring's
            // top edge.
            int badgeLeft = outerLeft + outerHalf - badgeSize / 2;
            float badgeSizeF = badgeSize;
            int badgeTop = (int) (outerTop - 0.25f * badgeSizeF);
            int badgeRight = picRect.width() - badgeLeft - badgeSize;
            int badgeBottom = picRect.height() - badgeTop - badgeSize;
            // Turning the insets back into edges gives a box shifted by picRect.left/top whose
            // width equals innerSize, or outerSize on the next line.
            Rect innerRect = new Rect(picRect.left + innerLeft, picRect.top + innerTop, picRect.right - innerRight, picRect.bottom - innerBottom);
            Rect outerRect = new Rect(picRect.left + outerLeft, picRect.top + outerTop, picRect.right - outerRight, picRect.bottom - outerBottom);
            // Integer outerHalf is added, so the center can sit half a pixel off for odd sizes.
            float centerX = outerRect.left + outerHalf;
            float centerY = outerRect.top + outerHalf;
            if (linePaint != null) {
                float outerWidth = outerRect.width();
                // Float arithmetic: for a 30px ring, the line sits 15+3.75 below the center, just
                // under the ring, and spans 7.5px each side of it.
                float lineY = outerWidth / 2 + centerY + outerWidth / 8;
                float halfLineLength = outerWidth / 4;
                canvas.drawLine(centerX - halfLineLength, lineY, centerX + halfLineLength, lineY, linePaint);
            }
            // Integer half widths, 15 and 12 in the example, so the white circle drawn second
            // leaves a colored band ringWidth wide.
            canvas.drawCircle(centerX, centerY, outerRect.width() / 2, indicatorPaint);
            canvas.drawCircle(centerX, centerY, innerRect.width() / 2, EEGView.getIndicatorPaint());
            // textPaint is center-aligned, so x is the marker center; adding half the shared text
            // height lowers the baseline so that the label sits roughly centered.
            canvas.drawText(label, centerX, centerY + textHeight / 2, textPaint);
            Rect badgeRect = new Rect(picRect.left + badgeLeft, picRect.top + badgeTop, picRect.right - badgeRight, picRect.bottom - badgeBottom);
            // The badge is filled with the same state paint as the ring.
            canvas.drawCircle(badgeRect.left + badgeRect.width() / 2, badgeRect.top + badgeRect.height() / 2, badgeRect.width() / 2,
                    indicatorPaint);
            if (icon != null) {
                // The icon is 60% of the badge width, with its height scaled to keep the bitmap's
                // aspect ratio; a 12px badge gives (int)7.2=7px wide. It is then centered inside
                // the badge.
                int iconWidth = (int) (badgeSizeF * 0.6f);
                int iconHeight = icon.getHeight() * iconWidth / icon.getWidth();
                int iconLeft = badgeLeft + (badgeSize - iconWidth) / 2;
                int iconTop = badgeTop + (badgeSize - iconHeight) / 2;
                int iconBottom = picRect.height() - iconTop - iconHeight;
                int iconRight = picRect.width() - iconLeft - iconWidth;
                canvas.drawBitmap(icon, null,
                        new Rect(picRect.left + iconLeft, picRect.top + iconTop, picRect.right - iconRight, picRect.bottom - iconBottom),
                        EEGView.getSharedPaint());
            }
            // Returns the passed picRect itself, not any computed rectangle.
            return picRect;
        }

        /**
         * Inclusive lower bound of the band for a state, one above the previous band's upper
         * limit. Unipolar gives Yellow 5001 and Red 20001; any other polarity gives 10001 and
         * 40001. Disconnected starts at 250001, and null, Off and Acquiring give 0.
         */
        public final int getLowerLimit(Channel.Polarity polarity, SensorState sensorState) {
            Intrinsics.checkNotNullParameter(polarity, "polarity");
            if (sensorState == null) {
                return 0;
            }
            switch (sensorState) {
                case Green:
                    return 0;
                case Yellow:
                    return (polarity == Channel.Polarity.Unipolar ? 5000 : 10000) + 1;
                case Red:
                    return (polarity == Channel.Polarity.Unipolar ? 20000 : 40000) + 1;
                case Disconnected:
                    return 250001;
                default:
                    return 0;
            }
        }

        /**
         * Inclusive upper bound matching getLowerLimit: Green 5000 or 10000, Yellow 20000 or
         * 40000, Red 250000 for both polarities, and Disconnected Integer.MAX_VALUE.
         */
        public final int getUpperLimit(Channel.Polarity polarity, SensorState sensorState) {
            Intrinsics.checkNotNullParameter(polarity, "polarity");
            if (sensorState == null) {
                return 0;
            }
            switch (sensorState) {
                case Green:
                    return polarity == Channel.Polarity.Unipolar ? 5000 : 10000;
                case Yellow:
                    return polarity == Channel.Polarity.Unipolar ? 20000 : 40000;
                case Red:
                    return 250000;
                case Disconnected:
                    return Integer.MAX_VALUE;
                default:
                    return 0;
            }
        }

        /**
         * Checks bands from lowest to highest with strict less-than. A Unipolar 12000 is not below
         * 5000 but is below 20000, so it is Yellow. A bipolar 45000 passes 40000 and is Red.
         * Negative values mean Off.
         */
        public final SensorState getStateForValue(Channel.Polarity polarity, double value) {
            Intrinsics.checkNotNullParameter(polarity, "polarity");
            if (value < 0.0d) {
                return SensorState.Off;
            }
            if (value < ((double) (polarity == Channel.Polarity.Unipolar ? 5000 : 10000))) {
                return SensorState.Green;
            }
            if (value < ((double) (polarity == Channel.Polarity.Unipolar ? 20000 : 40000))) {
                return SensorState.Yellow;
            }
            return value < 250000.0d ? SensorState.Red : SensorState.Disconnected;
        }
    }

    /**
     * Mask 6 sets bits 2 and 4, so the bridge constructor replaces both attributeSet and
     * defStyleAttr with their defaults.
     */
    public EEGView(Context context) {
        this(context, null, 0, 6, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Mask 4 keeps the given attributeSet and defaults only defStyleAttr to 0.
     */
    public EEGView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public EEGView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // Must be assigned before setSAS below, which writes the E1 and E2 entries into this map.
        this.positions = MapsKt.hashMapOf(
                TuplesKt.to(SignalTypes.emgSignalTypeSubmental1, new Position(0.36542442f, 0.11437247f)),
                TuplesKt.to(SignalTypes.emgSignalTypeSubmental2, new Position(0.63457555f, 0.11437247f)),
                TuplesKt.to(SignalTypes.emgSignalTypeSubmentalF, new Position(0.5f, 0.0708502f)),
                TuplesKt.to(SignalTypes.eegSignalTypeE1, new Position(0.2515528f, 0.22267206f)),
                TuplesKt.to(SignalTypes.eegSignalTypeE2, new Position(0.7484472f, 0.22267206f)),
                TuplesKt.to(SignalTypes.eegSignalTypeFp1, new Position(0.4099379f, 0.3006073f)),
                TuplesKt.to(SignalTypes.eegSignalTypeFp2, new Position(0.59006214f, 0.3006073f)),
                TuplesKt.to(SignalTypes.eegSignalTypeF3, new Position(0.36853004f, 0.4352227f)),
                TuplesKt.to(SignalTypes.eegSignalTypeF4, new Position(0.63146996f, 0.4352227f)),
                TuplesKt.to(SignalTypes.eegSignalTypeFz, new Position(0.5f, 0.4352227f)),
                TuplesKt.to(SignalTypes.eegSignalTypeF7, new Position(0.24430642f, 0.4180162f)),
                TuplesKt.to(SignalTypes.eegSignalTypeF8, new Position(0.75569355f, 0.4180162f)),
                TuplesKt.to(SignalTypes.eegSignalTypeM1, new Position(0.06832298f, 0.5951417f)),
                TuplesKt.to(SignalTypes.eegSignalTypeM2, new Position(0.93167704f, 0.5951417f)),
                TuplesKt.to(SignalTypes.eegSignalTypeC3, new Position(0.33126295f, 0.5951417f)),
                TuplesKt.to(SignalTypes.eegSignalTypeC4, new Position(0.66873705f, 0.5951417f)),
                TuplesKt.to(SignalTypes.eegSignalTypeCz, new Position(0.5f, 0.5951417f)),
                TuplesKt.to(SignalTypes.eegSignalTypeT3, new Position(0.19668737f, 0.5951417f)),
                TuplesKt.to(SignalTypes.eegSignalTypeT4, new Position(0.8033126f, 0.5951417f)),
                TuplesKt.to(SignalTypes.eegSignalTypeP3, new Position(0.36853004f, 0.75303644f)),
                TuplesKt.to(SignalTypes.eegSignalTypeP4, new Position(0.63146996f, 0.75303644f)),
                TuplesKt.to(SignalTypes.eegSignalTypePz, new Position(0.5f, 0.75303644f)),
                TuplesKt.to(SignalTypes.eegSignalTypeT5, new Position(0.24430642f, 0.7712551f)),
                TuplesKt.to(SignalTypes.eegSignalTypeT6, new Position(0.75569355f, 0.7712551f)),
                TuplesKt.to(SignalTypes.eegSignalTypeO1, new Position(0.42443064f, 0.92105263f)),
                TuplesKt.to(SignalTypes.eegSignalTypeO2, new Position(0.57556933f, 0.92105263f)),
                TuplesKt.to(SignalTypes.eegSignalTypeUpperMiddle, new Position(0.55852157f, 0.2881002f)),
                TuplesKt.to(SignalTypes.eegSignalTypeUpperRight, new Position(0.7084189f, 0.34446764f)),
                TuplesKt.to(SignalTypes.eegSignalTypeUpperLeft, new Position(0.2915811f, 0.3382046f)),
                TuplesKt.to(SignalTypes.eegSignalTypeMiddleRight, new Position(0.7761807f, 0.43006262f)),
                TuplesKt.to(SignalTypes.eegSignalTypeMiddleLeft, new Position(0.2258727f, 0.42797494f)),
                TuplesKt.to(SignalTypes.eegSignalTypeLowerRight, new Position(0.81930184f, 0.72651356f)),
                TuplesKt.to(SignalTypes.eegSignalTypeLowerLeft, new Position(0.18069816f, 0.72651356f)));
        this.strokePaints = new HashMap<>();
        // Attribute index 0 of the CustomView styleable is read as the SAS flag, defaulting to
        // false; recycle runs in finally even if setSAS throws.
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CustomView, 0, 0);
        try {
            setSAS(obtainStyledAttributes.getBoolean(0, false));
        } finally {
            obtainStyledAttributes.recycle();
        }
        // Field initializers have already run, so these Paint objects exist; here they only
        // receive colors and alignment.
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.greenPaint.setColor(ContextCompat.getColor(context, R.color.windowsBlue));
        this.yellowPaint.setColor(ContextCompat.getColor(context, R.color.amber));
        this.redPaint.setColor(ContextCompat.getColor(context, R.color.imperialPurple));
        this.disconnectedPaint.setColor(ContextCompat.getColor(context, R.color.brickRed));
        this.acquiringPaint.setColor(ContextCompat.getColor(context, R.color.ravenBlack));
        // Configures the template only after setSAS has already built line paints from it
        // unstyled.
        this.strokePaint.setStrokeCap(Paint.Cap.BUTT);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        if (context.getResources().getBoolean(R.bool.sam360_device)) {
            this.strokePaint.setStrokeWidth((float) ByteUtils.INSTANCE.dpToPx(context, 6.0f));
        } else {
            this.strokePaint.setStrokeWidth((float) ByteUtils.INSTANCE.dpToPx(context, 3.0f));
        }
        // Called again because the copies made inside setSAS were taken before strokePaint got its
        // stroke style and width.
        initStrokePaints();
        // Sample states so the layout preview shows a mix of colors and icons.
        if (isInEditMode()) {
            SignalType signalType = SignalTypes.emgSignalTypeSubmental1;
            Intrinsics.checkNotNullExpressionValue(signalType, "emgSignalTypeSubmental1");
            setSensorState(signalType, SensorState.Green);
            SignalType signalType2 = SignalTypes.emgSignalTypeSubmental2;
            Intrinsics.checkNotNullExpressionValue(signalType2, "emgSignalTypeSubmental2");
            setSensorState(signalType2, SensorState.Green);
            SignalType signalType3 = SignalTypes.emgSignalTypeSubmentalF;
            Intrinsics.checkNotNullExpressionValue(signalType3, "emgSignalTypeSubmentalF");
            setSensorState(signalType3, SensorState.Green);
            SignalType signalType4 = SignalTypes.eegSignalTypeE1;
            Intrinsics.checkNotNullExpressionValue(signalType4, "eegSignalTypeE1");
            setSensorState(signalType4, SensorState.Disconnected);
            SignalType signalType5 = SignalTypes.eegSignalTypeE2;
            Intrinsics.checkNotNullExpressionValue(signalType5, "eegSignalTypeE2");
            setSensorState(signalType5, SensorState.Yellow);
            SignalType signalType6 = SignalTypes.eegSignalTypeF3;
            Intrinsics.checkNotNullExpressionValue(signalType6, "eegSignalTypeF3");
            setSensorState(signalType6, SensorState.Red);
            SignalType signalType7 = SignalTypes.eegSignalTypeF4;
            Intrinsics.checkNotNullExpressionValue(signalType7, "eegSignalTypeF4");
            setSensorState(signalType7, SensorState.Red);
            SignalType signalType8 = SignalTypes.eegSignalTypeM1;
            Intrinsics.checkNotNullExpressionValue(signalType8, "eegSignalTypeM1");
            setSensorState(signalType8, SensorState.Green);
            SignalType signalType9 = SignalTypes.eegSignalTypeM2;
            Intrinsics.checkNotNullExpressionValue(signalType9, "eegSignalTypeM2");
            setSensorState(signalType9, SensorState.Red);
            SignalType signalType10 = SignalTypes.eegSignalTypeC3;
            Intrinsics.checkNotNullExpressionValue(signalType10, "eegSignalTypeC3");
            setSensorState(signalType10, SensorState.Green);
            SignalType signalType11 = SignalTypes.eegSignalTypeC4;
            Intrinsics.checkNotNullExpressionValue(signalType11, "eegSignalTypeC4");
            setSensorState(signalType11, SensorState.Green);
            SignalType signalType12 = SignalTypes.eegSignalTypeO1;
            Intrinsics.checkNotNullExpressionValue(signalType12, "eegSignalTypeO1");
            setSensorState(signalType12, SensorState.Red);
            SignalType signalType13 = SignalTypes.eegSignalTypeO2;
            Intrinsics.checkNotNullExpressionValue(signalType13, "eegSignalTypeO2");
            setSensorState(signalType13, SensorState.Green);
        }
    }

    /**
     * Bridge for defaulted arguments: bit 2 of mask drops attributeSet and bit 4 forces
     * defStyleAttr to 0.
     */
    public EEGView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    /**
     * Accessor for the static icon paint, used by ElectrodeRenderer.
     */
    public static final Paint getSharedPaint() {
        return bitmapPaint;
    }

    /**
     * Accessor for the static white inner-circle paint.
     */
    public static final Paint getIndicatorPaint() {
        return indicatorFillPaint;
    }

    /**
     * Returns null when nothing is drawn; otherwise it returns whatever drawElectrode returns.
     * onDraw ignores the result.
     */
    private final Rect drawSignal(SignalType signalType, SensorState sensorState, Canvas canvas, Rect rect, float textHeight) {
        Position position = this.positions.get(signalType);
        Paint paint = this.strokePaints.get(signalType);
        // A signal type with no position, such as one absent from the positions map, is skipped
        // silently.
        if (position == null || sensorState == SensorState.Off) {
            return null;
        }
        Pair pair;
        // Picks the ring paint and badge icon as a pair: Green and Yellow get the check icon, Red
        // and Disconnected get the cross icon, and Acquiring gets no icon.
        switch (sensorState) {
            case Green:
            case Yellow:
                pair = TuplesKt.to(sensorState == SensorState.Green ? this.greenPaint : this.yellowPaint, loadIcon(Icon.Check));
                break;
            case Red:
            case Disconnected:
                pair = TuplesKt.to(sensorState == SensorState.Red ? this.redPaint : this.disconnectedPaint, loadIcon(Icon.Cross));
                break;
            case Acquiring:
                pair = TuplesKt.to(this.acquiringPaint, null);
                break;
            default:
                return null;
        }
        ElectrodeRenderer electrodeRenderer = Companion;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // A null subtype becomes an empty label, because drawElectrode rejects a null label.
        String label = signalType.getSubType();
        String str = label;
        if (label == null) {
            str = "";
        }
        // The line paint may be null here, in which case no line is drawn.
        return electrodeRenderer.drawElectrode(context, canvas, str, position.getXFraction(), position.getYFraction(), paint, rect, textHeight, this.textPaint, (Paint) pair.getFirst(), (Bitmap) pair.getSecond());
    }

    /**
     * Returns the cached bitmap when present; otherwise it decodes one, and stores it only while
     * isNeeded is true.
     */
    private final Bitmap loadIcon(Icon icon) {
        Bitmap bitmap = this.bitmapCache.get(icon);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turns off density scaling, so the bitmap keeps the resource file's pixel size and
        // drawElectrode scales icons itself.
        options.inScaled = false;
        Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), icon.getDrawableId(), options);
        if (this.isNeeded) {
            this.bitmapCache.put(icon, decodeResource);
        }
        // Logs every decode, so with isNeeded false a message is written for each icon drawn in
        // every frame.
        Logger.INSTANCE.log("Loaded EEGView bitmap (%s), isNeeded: %b", icon.toString(), Boolean.valueOf(this.isNeeded));
        Intrinsics.checkNotNullExpressionValue(decodeResource, "run(...)");
        return decodeResource;
    }

    /**
     * With inJustDecodeBounds set, only the size is read into options and no pixel memory is
     * allocated.
     */
    private final void measureBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), this.isSas ? R.drawable.eeg_sas : R.drawable.head, options);
        this.bitmapWidth = options.outWidth;
        this.bitmapHeight = options.outHeight;
    }

    /**
     * Rebuilds the map from scratch, with each left/right pair sharing one Paint copy. In SAS
     * mode, E1 and E2 get no entry and so no line.
     */
    private final void initStrokePaints() {
        this.strokePaints = new HashMap<>();
        if (!this.isSas) {
            Paint paint = new Paint(this.strokePaint);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.seaRed));
            this.strokePaints.put(SignalTypes.eegSignalTypeE1, paint);
            this.strokePaints.put(SignalTypes.eegSignalTypeE2, paint);
        }
        Paint paint2 = new Paint(this.strokePaint);
        paint2.setColor(ContextCompat.getColor(getContext(), R.color.javaGreen));
        this.strokePaints.put(SignalTypes.eegSignalTypeF3, paint2);
        this.strokePaints.put(SignalTypes.eegSignalTypeF4, paint2);
        Paint paint3 = new Paint(this.strokePaint);
        paint3.setColor(ContextCompat.getColor(getContext(), R.color.watermelonPink));
        this.strokePaints.put(SignalTypes.eegSignalTypeC3, paint3);
        this.strokePaints.put(SignalTypes.eegSignalTypeC4, paint3);
        Paint paint4 = new Paint(this.strokePaint);
        paint4.setColor(ContextCompat.getColor(getContext(), R.color.springGold));
        this.strokePaints.put(SignalTypes.eegSignalTypeM1, paint4);
        this.strokePaints.put(SignalTypes.eegSignalTypeM2, paint4);
        Paint paint5 = new Paint(this.strokePaint);
        paint5.setColor(ContextCompat.getColor(getContext(), R.color.royalOrange));
        this.strokePaints.put(SignalTypes.eegSignalTypeO1, paint5);
        this.strokePaints.put(SignalTypes.eegSignalTypeO2, paint5);
    }

    /**
     * Only the map is emptied; the view reflects it at its next onDraw.
     */
    public final void clearSensorStates() {
        this.sensorLock.writeLock().lock();
        try {
            this.sensorStates.clear();
        } finally {
            this.sensorLock.writeLock().unlock();
        }
    }

    @Override
    protected Bitmap getBaseBitmap() {
        return loadIcon(this.isSas ? Icon.SASHead : Icon.Head);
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
        // Reports no upper size limit to the base class.
        return Integer.MAX_VALUE;
    }

    @Override
    protected int getMaxWidth() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Paint paint = this.textPaint;
        ByteUtils byteUtils = ByteUtils.INSTANCE;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // Text size is reapplied on every draw, in pixels converted from 14dp.
        paint.setTextSize((float) byteUtils.dpToPx(context, 14.0f));
        // Measures one fixed sample string so that all labels share the same text height and line
        // up alike, whatever letters they contain.
        this.textPaint.getTextBounds("EFMCO1234", 0, 9, this.textBounds);
        this.sensorLock.readLock().lock();
        try {
            Set<Map.Entry<SignalType, SensorState>> entrySet = this.sensorStates.entrySet();
            Intrinsics.checkNotNullExpressionValue(entrySet, "<get-entries>(...)");
            // Copies the non-Off entries first, then draws them while still holding the read lock.
            ArrayList<Map.Entry<SignalType, SensorState>> activeEntries = new ArrayList<>();
            for (Map.Entry<SignalType, SensorState> entry : entrySet) {
                if (entry.getValue() != SensorState.Off) {
                    activeEntries.add(entry);
                }
            }
            for (Map.Entry<SignalType, SensorState> entry : activeEntries) {
                Intrinsics.checkNotNull(entry);
                SignalType signalType = entry.getKey();
                Intrinsics.checkNotNullExpressionValue(signalType, "component1(...)");
                SensorState state = entry.getValue();
                Intrinsics.checkNotNullExpressionValue(state, "component2(...)");
                // Each marker is placed inside the rectangle returned by getBaseBitmapRect, using
                // the sample text height.
                drawSignal(signalType, state, canvas, getBaseBitmapRect(), (float) this.textBounds.height());
            }
        } finally {
            this.sensorLock.readLock().unlock();
        }
    }

    /**
     * No change when the value is the same. Turning it off empties the cache; turning it on loads
     * nothing until loadIcon runs.
     */
    public void setIsNeeded(boolean needed) {
        if (this.isNeeded == needed) {
            return;
        }
        if (!needed) {
            this.bitmapCache.clear();
            Logger.INSTANCE.log("Unloaded EEGView bitmaps");
        }
        this.isNeeded = needed;
    }

    /**
     * Order matters: positions and stroke paints are updated before measureBitmap reads the new
     * drawable's size, and invalidate then requests a redraw.
     */
    public final void setSAS(boolean sas) {
        this.isSas = sas;
        // In SAS mode, E1 and E2 move to the lower side of the picture with swapped sides, E1 at x
        // 0.819 and E2 at x 0.181; otherwise they return to their constructor positions.
        this.positions.put(SignalTypes.eegSignalTypeE1, sas ? new Position(0.81930184f, 0.60960335f) : new Position(0.2515528f, 0.22267206f));
        this.positions.put(SignalTypes.eegSignalTypeE2, sas ? new Position(0.18069816f, 0.60960335f) : new Position(0.7484472f, 0.22267206f));
        initStrokePaints();
        measureBitmap();
        invalidate();
    }

    /**
     * Replaces any previous state for the signal type under the write lock.
     */
    public final void setSensorState(SignalType signalType, SensorState state) {
        Intrinsics.checkNotNullParameter(signalType, "signalType");
        Intrinsics.checkNotNullParameter(state, "state");
        this.sensorLock.writeLock().lock();
        try {
            this.sensorStates.put(signalType, state);
        } finally {
            this.sensorLock.writeLock().unlock();
        }
    }
}
