/*
 * Draws a horizontal time axis for a span given in microseconds: a line along the top with minor
 * and major ticks and H:MM:SS labels in two alternating rows, or a centred message when the span
 * is empty. setTimeRange stores the span under the write lock and marks the drawing dirty. onDraw
 * re-renders into an off-screen bitmap under the read lock only when that bitmap is missing, dirty
 * or was made for another width, then copies the bitmap to the screen. The nested helper turns a
 * fraction of the span into a Calendar rounded to whole seconds, and onMeasure fixes the height to
 * fit the ticks and both label rows.
 */
package com.talrorex.mobile.views;

import app.device.ByteUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrorex.mobile.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class XAxisView extends View {

    /**
     * Span bounds in microseconds; onDraw treats the span as data only when endMicros is greater
     * than startMicros.
     */
    private long startMicros;
    private long endMicros;
    /**
     * setTimeRange writes startMicros and endMicros under the write lock and onDraw reads both
     * under the read lock. A draw therefore never mixes one bound from an old range with one from
     * a new range.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private int minorTickLength;
    private int majorTickLength;
    /**
     * Pixels kept blank on the left, taken from SingleTraceView's label width; tick zero sits at
     * this x and the usable axis width is getWidth() minus this value.
     */
    private int leftPadding;
    private int labelSpacing;
    private final Paint axisPaint;
    private final Paint labelPaint;
    private final Paint bitmapPaint;
    private final Paint centerPaint;
    private final Rect textBounds;
    /**
     * Off-screen copy of the whole view, replaced by each rebuild in onDraw and copied to the
     * screen on every onDraw.
     */
    private Bitmap cachedBitmap;
    /**
     * Set by setTimeRange when either bound changes and cleared after a rebuild.
     */
    private boolean dirty;
    /**
     * Usable width the bitmap was rendered for; when the view width changes, for example on
     * rotation, the next onDraw rebuilds the bitmap.
     */
    private int cachedWidth;
    private final Canvas bitmapCanvas;

    /**
     * Minimum pixel distance wanted between major ticks, which sets the major tick interval in
     * onDraw.
     */
    private int minLabelWidth;
    private String emptyText;
    /**
     * Height of one label row, measured once here and used by onMeasure to reserve two rows.
     */
    private int textHeight;
    private int backgroundColor;

    @SuppressWarnings("unused")
    public XAxisView(Context context) {
        this(context, null, 0);
    }

    @SuppressWarnings("unused")
    public XAxisView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public XAxisView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        // Set guidelines positions
        minorTickLength = ByteUtils.INSTANCE.dpToPx(context, TICK_HEIGHT_MINOR_DP);
        majorTickLength = ByteUtils.INSTANCE.dpToPx(context, TICK_HEIGHT_MAJOR_DP);
        leftPadding = SingleTraceView.math.getLabelWidth(context);

        // Spacing between two vertical rows of text
        labelSpacing = ByteUtils.INSTANCE.dpToPx(context, LABEL_SPACING_DP);

        axisPaint = new Paint();

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bitmapPaint = new Paint();

        // allow creating text bounds once and returning the width/height from the same object (for performance)
        textBounds = new Rect();

        // Will draw bitmap initially
        dirty = true;

        // Canvas used to only draw on bitmap while bitmap is assigned to this view
        bitmapCanvas = new Canvas();

        minLabelWidth = ByteUtils.INSTANCE.dpToPx(context, LABEL_MINIMUM_WIDTH_DP);

        String value = context.getString(R.string.CreateStudyFirstScreenMessage);
        emptyText = value;

        axisPaint.setColor(Color.BLACK);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(ByteUtils.INSTANCE.dpToPx(context, LABEL_TEXT_SIZE));

        int color = ContextCompat.getColor(context, R.color.noxBackgroundColor);
        backgroundColor = color;
        setBackgroundColor(backgroundColor);

        // Determine the standard height of text
        Rect rect = new Rect();
        // Measuring every digit and the colon gives a height that covers any H:MM:SS label.
        labelPaint.getTextBounds(TEXT_PADDING, 0, TEXT_PADDING.length(), rect);

        textHeight = rect.height();

        // Separate paint with centred alignment, used only for the empty-span message so it can be
        // drawn at the view's middle x.
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextSize(ByteUtils.INSTANCE.dpToPx(context, LABEL_TEXT_SIZE));
        centerPaint.setTextAlign(Paint.Align.CENTER);

    }

    /**
     * Only marks the cache dirty when a bound really changes; it asks for no redraw itself, so the
     * new span appears on the next onDraw.
     */
    public final void setTimeRange(long start, long end) {
        this.lock.writeLock().lock();

        try {
            if (end != this.endMicros || start != this.startMicros) {
                this.dirty = true;
            }

            this.startMicros = start;
            this.endMicros = end;
        } finally {
            this.lock.writeLock().unlock();
        }

    }

    @Override
    protected void onDraw(Canvas actualCanvas) {
        super.onDraw(actualCanvas);

        // Note that canvas dimensions (width/height) change with orientation
        int width = this.getWidth() - this.leftPadding;

        // compute a caching bitmap
        if (cachedBitmap == null
                || this.dirty
                || this.cachedWidth != width) {
            // The bitmap covers the full view including the left padding, is marked opaque and is
            // filled with the background colour before anything is drawn on it.
            Bitmap bitmap = Bitmap.createBitmap(
                    this.getWidth(),
                    this.getHeight(), Bitmap.Config.ARGB_8888);

            bitmap.setHasAlpha(false);
            bitmap.eraseColor(this.backgroundColor);
            this.cachedBitmap = bitmap;

            // Pointing the shared canvas at the new bitmap lets all drawing below land in the
            // cache rather than on the screen.
            this.bitmapCanvas.setBitmap(this.cachedBitmap);
            Canvas canvas = this.bitmapCanvas;
            this.lock.readLock().lock();

            try {
                if (this.endMicros > this.startMicros) { // Only draw if there's data
                    // Draw the axis line at the top of the view
                    canvas.drawLine(this.leftPadding, 0, this.leftPadding + width - 1, 0, this.axisPaint);

                    double timeLeft = 0;
                    double timeRight = 1;

                    // Rounding both ends to whole seconds through toCalendar makes the range below
                    // a whole number of seconds in milliseconds.
                    Calendar tickLeftCal = XAxisView.companion.toCalendar(this.startMicros, this.endMicros, timeLeft);
                    Calendar tickRightCal = XAxisView.companion.toCalendar(this.startMicros, this.endMicros, timeRight);
                    long timeRefreshRangeMillis = tickRightCal.getTimeInMillis() - tickLeftCal.getTimeInMillis();
                    // When both ends round to the same second the range is zero and no finite
                    // pixels-per-second scale exists, so drawing stops here.
                    if (timeRefreshRangeMillis == 0) {
                        return;
                    }

                    // For example, a 600 px usable width over a 120,000 ms range gives 600 / 120 =
                    // 5 pixels per second.
                    float pixelsPerSecond = width / ((float) timeRefreshRangeMillis / 1000);

                    // Seconds needed for labels to stay minLabelWidth apart; with 120 px and 5
                    // px/s this is ceil(24) = 24.
                    int majorTickInSeconds = (int) Math.ceil((double) minLabelWidth / pixelsPerSecond);

                    // Round up to the next supported major tick interval (5, 10, 15, 30 s or whole minutes)
                    int secondTicksBetweenInfoMajorTicks;
                    // Steps upward until a supported interval is hit: 24 climbs to 30, which gives
                    // a minor tick every 5 s; 31 climbs to 60 (minor every 10 s); 120 stays and
                    // gives minor ticks every 20 s; 1 to 4 climb to 5 with a minor tick every
                    // second.
                    while (true) {
                        if (majorTickInSeconds % 60 == 0) {
                            secondTicksBetweenInfoMajorTicks = 10 * majorTickInSeconds / 60;
                            break;
                        }
                        if (majorTickInSeconds == 30) {
                            secondTicksBetweenInfoMajorTicks = 5;
                            break;
                        }
                        if (majorTickInSeconds == 15) {
                            secondTicksBetweenInfoMajorTicks = 3;
                            break;
                        }
                        if (majorTickInSeconds == 10) {
                            secondTicksBetweenInfoMajorTicks = 2;
                            break;
                        }
                        if (majorTickInSeconds == 5) {
                            secondTicksBetweenInfoMajorTicks = 1;
                            break;
                        }
                        majorTickInSeconds += 1;
                    }

                    // Labels alternate between the first and the second text row
                    boolean renderText = false;
                    // Counts seconds from the span start; each second is tested for a major tick,
                    // then a minor tick, and draws nothing otherwise.
                    int tickLocation = 0;
                    while (true) {
                        // The loop ends at the first second whose x passes the right end of the
                        // usable width.
                        float x = (this.leftPadding + tickLocation * pixelsPerSecond);
                        if (x > this.leftPadding + width) {
                            break;
                        }

                        if (tickLocation % majorTickInSeconds == 0) {
                            // Draw major tick
                            canvas.drawLine(x, 0, x, this.majorTickLength, this.axisPaint);

                            if (tickLocation % majorTickInSeconds == 0) {
                                // Time at this tick
                                double percent = (x - this.leftPadding) / width;
                                Calendar calendar = XAxisView.companion.toCalendar(this.startMicros, this.endMicros, percent);

                                // Format time as hours, minutes and seconds (minutes and seconds with leading zeros)
                                String leftAlignedText = String.format(
                                        Locale.US, "%d:%02d:%02d",
                                        calendar.get(Calendar.HOUR_OF_DAY),
                                        calendar.get(Calendar.MINUTE),
                                        calendar.get(Calendar.SECOND));

                                // find out the bounds of the text in pixels
                                this.labelPaint.getTextBounds(leftAlignedText, 0, leftAlignedText.length(), this.textBounds);

                                // center the label on the tick
                                float left = x - this.textBounds.width() / 2;

                                // only draw labels that end before the right edge
                                boolean fitsTextBoxEntirely = left + this.textBounds.width() < this.leftPadding + width;

                                if (fitsTextBoxEntirely) {
                                    // determine vertical text offset
                                    int textVerticalOffset = 0;
                                    // renderText flips only after a label is actually drawn, so
                                    // consecutive visible labels alternate between the upper row
                                    // and a row lowered by one text height plus labelSpacing.
                                    if (renderText) {
                                        textVerticalOffset = this.textBounds.height() + this.labelSpacing;
                                    }

                                    // finally draw the text
                                    canvas.drawText(
                                            leftAlignedText,
                                            left,
                                            this.majorTickLength + this.textBounds.height() + textVerticalOffset,
                                            this.labelPaint);
                                    renderText = !renderText;
                                }
                            }
                        } else if (tickLocation % secondTicksBetweenInfoMajorTicks == 0) {
                            // Draw minor tick
                            canvas.drawLine(x, 0, x, this.minorTickLength, this.axisPaint);
                        }
                        tickLocation++;
                    }
                } else { // Draw arbitrary text in center when no data to display
                    // Drawn at the centre of the whole view, padding included, using centerPaint's
                    // centred alignment.
                    canvas.drawText(this.emptyText, this.getWidth() / 2, this.getHeight() / 2, this.centerPaint);
                }

                // Clearing the flags here, inside the read lock, records that the cache matches
                // the span and width just drawn.
                this.dirty = false;
                this.cachedWidth = width;

            } finally {
                this.lock.readLock().unlock();
            }
        }

        // Runs on every draw, whether or not the cache was rebuilt.
        actualCanvas.drawBitmap(this.cachedBitmap, 0, 0, this.bitmapPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Major tick length, two label rows, the spacing between them, and one pixel for the axis
        // line; the width follows the parent's measure spec.
        int height = this.majorTickLength + this.textHeight * 2 + this.labelSpacing + 1;
        this.setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                height);
    }

    private static final float TICK_HEIGHT_MAJOR_DP = 10.0F;
    private static final float TICK_HEIGHT_MINOR_DP = 5.0F;
    private static final float LABEL_SPACING_DP = 3.0F;
    private static final float LABEL_MINIMUM_WIDTH_DP = 60.0F;
    private static final float LABEL_TEXT_SIZE = 10.0F;
    private static final String TEXT_PADDING = "0123456789:";

    public static final TimeAxisHelper companion = new TimeAxisHelper();

    public static final class TimeAxisHelper {
        private TimeAxisHelper() {}

        /**
         * Maps a fraction of the span (0 is start, 1 is end) to a Calendar: micros = start + (end
         * - start) * percent, then divided by 1,000,000 and rounded, so 1,500,000 µs becomes 2 s,
         * or 2,000 ms.
         */
        private Calendar toCalendar(long start, long end, double percent) {
            Calendar cal = Calendar.getInstance();
            long micros = start + (long)((end - start) * percent);
            long second = Math.round((micros / 10.0E5));
            cal.setTimeInMillis(second * 1000);

            // subtract the local time zone offset
            long localOffset = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
            int negativeSeconds = -(int)(localOffset / 1000);
            cal.add(Calendar.SECOND, negativeSeconds);
            return cal;
        }
    }
}
