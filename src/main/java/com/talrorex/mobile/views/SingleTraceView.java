/*
 * Renders one channel's samples for a time window, plus a value axis with ticks and a bold name
 * label. setSignal and setTimeRange change state under the write lock and call markDirty. onDraw
 * holds the read lock while refreshSeries fills one TraceColumn pixel buffer per sample series
 * with normalized min/max values, buildAxisBitmap draws the axis, and the trace is drawn into the
 * plot bitmap. The bitmaps are composited onto the real canvas only after the lock is released.
 * The needsReset, needsUpdate and needsRedraw flags decide how much of this work each draw
 * repeats. onCellScale changes the shared value range or the shared height factor, depending on
 * where the pinch happens.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrorex.mobile.R;

import app.device.ByteUtils;
import app.device.MetricPrefix;
import logging.Logger;
import app.sensor.Channel;
import app.sensor.SampleSeries;
import app.signal.SignalScaling;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Draws one channel in three bitmaps. axisBitmap is the labelWidth-wide axis strip with ticks.
 * plotBitmap is the plot area holding the trace. labelBitmap holds the channel name. The value
 * range and the height factor live in SignalScaling, keyed by channel id, so views with the same
 * id share them.
 */
public final class SingleTraceView extends View implements ZoomableCellListView.OnCellScaleListener {
  /**
   * Series returned by the channel for the current window. Each entry has a TraceColumn at the
   * same index in columns.
   */
  private ArrayList signals;
  private Channel signal;
  private long startTime;
  private long endTime;
  /**
   * Null until refreshSeries has a value range to work with; clearCache sets it back to null on a
   * reset.
   */
  private SingleTraceView.TraceColumn[] columns;
  private int cachedWidth;
  private Bitmap plotBitmap;
  private Bitmap axisBitmap;
  private Bitmap labelBitmap;
  /**
   * Set by setTimeRange. Cleared only at the end of a refreshSeries pass that had a range, so a
   * pass that returns early is retried on the next draw.
   */
  private boolean needsUpdate;
  /**
   * Forces buildAxisBitmap to redraw even when a bitmap already exists. It is raised whenever
   * refreshSeries handles a reset.
   */
  private boolean needsRedraw;
  /**
   * Rate correction of the newest series at the last rebuild; -1 until the first rebuild that has
   * a series.
   */
  private double lastScale;
  private final Canvas plotCanvas;
  private final Canvas axisCanvas;
  private final Matrix matrix;
  /**
   * Raised by markDirty. refreshSeries turns it into needsUpdate and needsRedraw, and drops the
   * cached columns and bitmaps.
   */
  private boolean needsReset;
  private final Paint tracePaint;
  private final Paint fillPaint;
  private final Paint backgroundPaint;
  private final ReentrantReadWriteLock lock;
  private final Paint gridPaint;
  private final Paint tickPaint;
  private final Rect textBounds;
  private Paint labelPaint;
  private int maxSignalHeight;
  private int topOffset;
  private int bottomOffset;
  private int labelMargin;
  private int tickLength;
  private int textMargin;
  private int lineGap;

  public static final ChartMath math = new ChartMath();

  public SingleTraceView(Context context) {
    this(context, null, 0);
  }

  public SingleTraceView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  /**
   * Dropping the bitmaps makes onDraw recreate them at the current size. The columns are rebuilt
   * at the current plot width.
   */
  private final void clearCache() {
    this.columns = null;
    this.plotBitmap = null;
    this.labelBitmap = null;
    this.axisBitmap = null;
  }

  /**
   * Reuses the cached axis bitmap unless it is null or needsRedraw is set. It takes the read lock
   * itself, which is reentrant, so calling it from onDraw while that lock is held works.
   */
  private final Bitmap buildAxisBitmap() {
    int labelWidth = SingleTraceView.math.getLabelWidth(this.getContext());
    if (this.axisBitmap == null || this.needsRedraw) {
      Bitmap bitmap = this.axisBitmap = ChartMath.createOpaqueBitmap(SingleTraceView.math, this.getContext(), labelWidth, this.getHeight(), this.fillPaint.getColor());
      this.axisCanvas.setBitmap(bitmap);
      this.matrix.reset();
      this.axisCanvas.setMatrix(this.matrix);
      Canvas c = this.axisCanvas;
      ReentrantReadWriteLock.ReadLock locking = this.lock.readLock();
      locking.lock();

      try {
        Channel signal = this.signal;
        // drawing the grid
        c.translate(0.0F, (float) this.topOffset);
        float gridLeft = labelWidth - 1;
        c.drawLine(gridLeft, 0.0F, gridLeft, (float) this.getSignalHeight(), this.gridPaint);
        SignalScaling scaling = SignalScaling.instance;
        // When no range is known for this channel, only the vertical axis line is drawn.
        if (scaling.hasChannelInfo(signal.getChannelId())) {
          double max = scaling.getMax(signal.getChannelId());
          double min = scaling.getMin(signal.getChannelId());
          double pixelScale = ChartMath.pixelScaleFor(SingleTraceView.math, this.getSignalHeight(), min, max);
          double range = SingleTraceView.math.rangeOf(min, max);

          // generating major and minor notches on the ylabel

          double step = ChartMath.niceStepFor(SingleTraceView.math, range, 3);
          // Example: range 7 with at most 3 ticks gives step 2, so 7 / 2 truncated is 3, plus 1,
          // making 4 ticks.
          int ticks = (int) (range / step) + 1;
          double remainder = max % step;
          // Rounds max up to a multiple of step. Max 9 with step 2 gives 10, and max 8 stays 8.
          // For a negative max the Java remainder is negative, so -3 becomes -2.
          double topTickValue = max - remainder + (!(remainder <= 0.0) ? step : 0.0);
          for (int i = 0; i < ticks; ++i) {
            double value = i * step + topTickValue;

            // Example: value 10, max 9, scale 10 px per unit gives 10 px, so y is the signal
            // height minus 10.
            float y = this.getSignalHeight() - ChartMath.valueToPixel(SingleTraceView.math, value, pixelScale, max);
            MetricPrefix metricPrefix = MetricPrefix.factory.forValue(value);
            double prefixedValue = metricPrefix.scaleDown(value);
            String text;
            // Shows one decimal only when the scaled value is more than 0.09 from a whole number:
            // 2.5 prints as 2.5, while 3.04 prints as 3.
            if (Math.abs(prefixedValue - Math.round(prefixedValue)) > 0.09) {
              text = String.format(Locale.US, "%.1f %s", prefixedValue, metricPrefix.toString());
            } else {
              text = String.format(Locale.US, "%d %s", (int) prefixedValue, metricPrefix.toString());
            }

            this.tickPaint.getTextBounds(text, 0, text.length(), this.textBounds);
            // Adding half the text height to the tick's y centers the text on the tick line.
            float textY = this.textBounds.height() / 2 + y;
            // Right-aligns the text so it ends textMargin plus lineGap to the left of the axis
            // strip's right edge.
            float textX = labelWidth - this.textMargin - this.lineGap - this.textBounds.width();
            // A label whose baseline would be at or above the top of the signal area is skipped,
            // together with its tick line.
            if (textY > 0.0F) {
              c.drawText(text, textX, textY, this.tickPaint);
              c.drawLine(labelWidth - this.textMargin, y, gridLeft, y, this.gridPaint);
            }
          }

          // minor

          double minorStep = (float) step / 4.0F;
          // The minor step is a quarter of the major step, computed in float. Example: step 2
          // gives 0.5, and max 9.2 gives a start of 9.0 + 0.5 = 9.5.
          double minorStart = max - max % minorStep + minorStep;
          int minorIndex = 0;

          // Keeps drawing only while the value is below min; the first value that is not below min
          // ends the loop.
          while (true) {
            double value = minorIndex * minorStep + minorStart;
            if (!(value < min)) {
              break;
            }
            float y = this.getSignalHeight() - ChartMath.valueToPixel(SingleTraceView.math, (float) value, pixelScale, max);
            c.drawLine(labelWidth - this.tickLength, y, gridLeft, y, this.gridPaint);
            minorIndex++;
          }
        }
      } finally {
        locking.unlock();
      }

      // Cleared after the redraw, so the axis is redrawn once for each reset and not on every
      // frame.
      this.needsRedraw = false;
    }

    return this.axisBitmap;
  }

  /**
   * Gives "label [unit]", or just the label when the unit is null or empty.
   */
  private final String getSignalLabel(Channel channel) {
    if (TextUtils.isEmpty(channel.getUnit())) {
      return channel.getLabel();
    }
    else {
      return String.format("%s [%s]", channel.getLabel(), channel.getUnit());
    }
  }

  /**
   * Fills each column incrementally: every pass continues from the sample and pixel where the
   * column stopped last time. It is called from onDraw while the read lock is held.
   */
  private final void refreshSeries() {
    if (this.needsReset) {
      this.needsUpdate = true;
      this.needsRedraw = true;
    }

    if (this.needsUpdate) {
      int plotWidth = ChartMath.plotWidthFor(SingleTraceView.math, this.getContext(), this.getWidth());
      // Plot width is the view width minus the label width. When it is 0, the method returns with
      // every flag still set.
      if (plotWidth == 0) {
        return;
      }

      Channel signal = this.signal;
      ArrayList signalSeries = this.signals;
      int seriesCount = signalSeries.size();
      SignalScaling scaling = SignalScaling.instance;
      // rebuild unless the width, the scaling and the newest series are unchanged
      boolean changed = true;
      // The cache is reused only when there is a series, the columns exist, the width is
      // unchanged, the range was not flagged, and the newest series' rate correction still equals lastScale.
      if (seriesCount != 0 && this.columns != null && this.cachedWidth == plotWidth
          && !scaling.isChannelInfoFlagged(signal.getChannelId())
          && ((SampleSeries) signalSeries.get(seriesCount - 1)).getRateCorrection() == this.lastScale) {
        changed = false;
      }

      // markDirty sets needsReset here, and the needsReset check further down acts on it in this
      // same pass, dropping the columns and bitmaps.
      if (changed) {
        if (seriesCount > 0) {
          this.lastScale = ((SampleSeries) signalSeries.get(seriesCount - 1)).getRateCorrection();
        }

        this.markDirty();
      }

      this.cachedWidth = plotWidth;

      // The height factor changed, so requestLayout lets onMeasure pick up the new full height.
      // Unmarking the flag means this happens only once.
      if (scaling.isScalingFlagged(signal.getChannelId())) {
        this.requestLayout();
        scaling.unmarkScalingSet(signal.getChannelId());
      }

      // Clears the shared range flag that forced this rebuild. Columns are then recreated below at
      // the current plotWidth.
      if (this.needsReset) {
        this.clearCache();
        scaling.unmarkChannelInfoSet(signal.getChannelId());
      }

      // Only when no shared range exists is one derived from this window's data; other views with
      // the same channel id then reuse it.
      if (!scaling.hasChannelInfo(signal.getChannelId()) && signal.hasSamples()) {
        double min = signal.getMinValue(this.startTime, this.endTime);
        double max = signal.getMaxValue(this.startTime, this.endTime);
        double high;
        double low;
        if (min == max) {
          // A flat trace gets padding of one hundredth of the digital span on each side. Example:
          // constant 500 with digital span 0..1000 gives 490..510.
          double offset = (signal.getDigitalMax() - signal.getDigitalMin()) / 100;
          high = max + offset;
          low = min - offset;
          Logger.instance.log("max/min trace values are the same for signal %s, determining scale based on signal range", signal.getSignalType().toString());
        } else {
          // Pads by 20% of the span on each side. Example: min 10, max 20 gives 8..22.
          double offset = Math.abs(max - min) * 0.2F;
          low = min - offset;
          high = max + offset;
        }

        Object[] logArgs = new Object[]{signal.getSignalType().toString(), this.startTime, this.endTime, (this.endTime - this.startTime) / 1000000L, low, high};
        Logger.instance.log("Determining range for signal %s, start: %d, end: %d, diff(sec): %d, low: %f, high: %f", logArgs);
        // The range is stored only when it is non-empty. Without it, the columns are not built and
        // the flags stay set for the next draw.
        if (low < high) {
          scaling.setChannelRange(signal.getChannelId(), low, high);
        }
      }

      if (scaling.hasChannelInfo(signal.getChannelId())) {
        double max = scaling.getMax(signal.getChannelId());
        double min = scaling.getMin(signal.getChannelId());
        int i;
        // Columns are built once per reset, one per series, each plotWidth pixels wide.
        // setTimeRange triggers a reset whenever the series list differs, so the count stays in
        // step.
        if (this.columns == null) {
          this.columns = new TraceColumn[seriesCount];

          for (i = 0; i < seriesCount; ++i) {
            this.columns[i] = new TraceColumn(plotWidth);
          }
        }

        for (i = 0; i < seriesCount; ++i) {
          TraceColumn column = this.columns[i];
          SampleSeries signalSamples = (SampleSeries) signalSeries.get(i);
          if (signalSamples.hasData()) {

            int startIdx = signalSamples.indexAt(this.startTime);
            int endIdx = signalSamples.indexAt(this.endTime);
            // Example: 400 px over 800 samples gives 0.5 pixels per sample, so each pixel covers
            // two samples.
            double pixelsPerSample = (double) plotWidth / (endIdx - startIdx);
            int signalStartIdx = signalSamples.indexAt(signalSamples.getStartTime());
            int signalEndIdx = signalSamples.indexAt(signalSamples.getEndTime());
            // The visible part is the overlap of the window with the series' own span, both in
            // sample indices.
            int visibleEnd = (int) Math.min((double) endIdx, (double) signalEndIdx);
            int visibleStart = (int) Math.max((double) startIdx, (double) signalStartIdx);

            // Get all samples from cursor to endIdx
            int readStart = (int) Math.min(Math.max((double) visibleStart, (double) column.getStartIndex()), visibleEnd);
            // readStart resumes at the column's last sample, clamped into the visible part, so
            // only samples not yet seen are read.
            int sampleCount = visibleEnd - readStart;
            // Nothing new to read, so the column keeps the pixels it already has.
            if (sampleCount <= 0) {
              continue;
            }

            // Invalid samples come back as zero, so the buffer length should equal sampleCount; a
            // mismatch throws.
            double[] samples = signalSamples.getSamples(readStart, sampleCount, SampleSeries.InvalidDataPolicy.ZeroFillInvalidData);
            if (samples.length != sampleCount) {
              String message = String.format(Locale.US, "rawData length(%d) should be equal to noOfSamples (%d)", samples.length, sampleCount);
              throw new RuntimeException(message);
            }

            // Pixel where the series begins when it starts after the window start. Example: 100
            // samples late at 0.5 pixels per sample gives 50.
            column.setLeftOffset((int) Math.max((int) ((signalStartIdx - startIdx) * pixelsPerSample), 0.0));
            int rightGap = (int) Math.max((int) Math.ceil((endIdx - signalEndIdx) * pixelsPerSample), 0.0);
            // Pixel past the series' last pixel. Example: width 400, left offset 50, and a series
            // ending 40 samples early (a gap of 20 px) gives 330.
            column.setRightPadding(column.getSamples().length - rightGap - column.getLeftOffset());

            // Just render til the end of the view
            int lastPixel = -1;
            int lastSample = -1;
            int x = 0;
            // Only the pixels from the last filled one up to rightPadding are visited.
            int pixelCount = column.getRightPadding() - column.getEndIndex();

            while (x < pixelCount) {
              int pixel = x + column.getEndIndex();
              // Maps the pixel back to a sample, then makes the index relative to readStart so it
              // points into the samples just read.
              int sampleIndex = (int) (pixel / pixelsPerSample) + visibleStart - readStart;
              if (sampleIndex >= samples.length || sampleIndex < 0) {
                break;
              }

              // With at least one pixel per sample, both slots hold the same value. stepSize, ceil
              // of pixels per sample, later tells onDraw how far back to redraw.
              if (pixelsPerSample >= 1.0) {
                column.setStepSize((int) Math.ceil(pixelsPerSample));
                double pixelVal = ChartMath.normalizedValue(SingleTraceView.math, samples[sampleIndex], max, min);
                column.getSamples()[pixel][0] = pixelVal;
                column.getSamples()[pixel][1] = pixelVal;
              } else {
                // With fewer than one pixel per sample, each pixel keeps the min/max envelope of
                // its samples in [sampleIndex, sampleEnd). sampleEnd is capped at the buffer length.
                column.setStepSize(1);
                int sampleEnd = (int) Math.min((double) ((int) ((pixel + 1) / pixelsPerSample) + visibleStart - readStart), (double) samples.length);
                // Starting from the extremes lets the first sample replace both the low and the
                // high slot.
                column.getSamples()[pixel][0] = Double.MAX_VALUE;
                column.getSamples()[pixel][1] = -Double.MAX_VALUE;

                for (int j = sampleIndex; j < sampleEnd; ++j) {
                  double pixelVal = ChartMath.normalizedValue(SingleTraceView.math, samples[j], max, min);
                  if (column.getSamples()[pixel][0] > pixelVal) {
                    column.getSamples()[pixel][0] = pixelVal;
                  }

                  if (column.getSamples()[pixel][1] < pixelVal) {
                    column.getSamples()[pixel][1] = pixelVal;
                  }
                }
              }

              x++;
              lastSample = sampleIndex;
              lastPixel = pixel;
            }

            // Records where this pass stopped so the next refresh continues from there and does
            // not start again from zero.
            if (lastPixel > -1 && lastSample > -1) {
              column.setStartIndex(lastSample);
              column.setEndIndex(lastPixel);
            }
          }
        }

        // Flags are cleared only here, after a range existed and every column was visited.
        this.needsReset = false;
        this.needsUpdate = false;
      }
    }
  }

  private final void markDirty() {
    this.needsReset = true;
  }

  private final int getFullHeight() {
    return this.getSignalHeight() + this.topOffset + this.bottomOffset;
  }

  private final int getSignalHeight() {
    Channel channel = this.signal;
    // With no channel the factor defaults to 1.0, which gives the base height.
    double scale = channel != null ? SignalScaling.instance.getScaleFactor(channel.getChannelId()) : 1.0;
    // The height scales with the per-channel factor: a base of 100 dp at factor 1.5 gives 150
    // dp.
    return (int) ((float) this.maxSignalHeight * scale);
  }

  @Override
  public void onCellScale(float x, float scaleFactor) {
    Channel channel = this.signal;
    if (channel != null) {
      int channelId = channel.getChannelId();
      if (x < (int) (SingleTraceView.math.getLabelWidth(this.getContext()) * 3.0)) {
        SignalScaling scaling = SignalScaling.instance;
        SignalScaling.Range range = scaling.getChannelInfo(channelId);
        double diff = (range.getMax() - range.getMin()) * (1 - scaleFactor);
        double min = range.getMin() - diff / 2;
        double max = range.getMax() + diff / 2;
        // Collapsed or inverted ranges are rejected. Example: factor 2 on 0..10 would give 5..5.
        if (min < max) {
          scaling.setChannelRange(channelId, min, max);
        }
      } else {
        SignalScaling scaling = SignalScaling.instance;
        scaling.setScaleFactor(channelId, scaling.getScaleFactor(channelId) * scaleFactor);
      }
    }
  }

  /**
   * Always requests a refresh. A full reset happens only when the window moves or the series list
   * fetched for it is not equal to the old one.
   */
  public final void setTimeRange(long start, long end) {
    ReentrantReadWriteLock.WriteLock locking = this.lock.writeLock();
    locking.lock();

    try {
      ArrayList oldSignals = this.signals;
      long oldStart = this.startTime;
      long oldEnd = this.endTime;
      this.startTime = start;
      this.endTime = end;
      this.needsUpdate = true;
      if (oldStart != start || oldEnd != end) {
        this.markDirty();
      }

      Channel channel = this.signal;
      if (channel != null) {
        this.signals = channel.getSamples().getSeriesBetween(start, end);
        if (!Objects.equals(this.signals, oldSignals)) {
          this.markDirty();
        }
      }
    } finally {
      locking.unlock();
    }

  }

  /**
   * Returns -1 when no channel is set.
   */
  public final int getSignalId() {
    Channel channel = this.signal;
    return channel != null ? channel.getChannelId() : -1;
  }

  @Override
  protected void onDraw(Canvas actualCanvas) {
    super.onDraw(actualCanvas);
    ReentrantReadWriteLock.ReadLock locking = this.lock.readLock();
    locking.lock();

    Bitmap axisImage;
    Bitmap labelImage;
    Bitmap plotImage;
    try {
      // With no channel nothing is drawn; the finally block still releases the lock.
      if (this.signal == null) {
        return;
      }

      // Refreshing first matters: it can clear the bitmaps, set needsRedraw and create the range
      // that the axis drawing needs.
      this.refreshSeries();
      axisImage = this.buildAxisBitmap();
      // The plot bitmap spans the full view height and the width that is left after the axis
      // strip.
      if (this.plotBitmap == null) {
        Bitmap bitmap = this.plotBitmap = ChartMath.createOpaqueBitmap(SingleTraceView.math, this.getContext(), ChartMath.plotWidthFor(SingleTraceView.math, this.getContext(), this.getWidth()), this.getHeight(), this.fillPaint.getColor());
        this.plotCanvas.setBitmap(bitmap);
      }

      if (this.labelBitmap == null) {
        Rect bounds = new Rect();
        String label = this.getSignalLabel(this.signal);
        this.labelPaint.getTextBounds(label, 0, label.length(), bounds);
        // The label bitmap is cut to the tight text bounds; drawing at minus left and minus top
        // puts the glyphs' top-left corner at the origin.
        Bitmap bitmap = ChartMath.createTransparentBitmap(SingleTraceView.math, this.getContext(), bounds.width(), bounds.height());
        (new Canvas(bitmap)).drawText(label, -(float) bounds.left, -(float) bounds.top, this.labelPaint);
        this.labelBitmap = bitmap;
      }

      labelImage = this.labelBitmap;
      this.matrix.reset();
      this.plotCanvas.setMatrix(this.matrix);
      plotImage = this.plotBitmap;
      Canvas c = this.plotCanvas;
      int maxHeight = this.getSignalHeight();
      if (this.columns != null && this.signal != null) {
        // drawing the trace
        c.translate(0.0F, (float) this.topOffset);

        for (SingleTraceView.TraceColumn column : this.columns) {
          // Drawing resumes one step before the last rendered pixel, so the join with earlier
          // segments is painted again. Example: lastRendered 120 with step 3 restarts at 117. That
          // stretch is first cleared with the fill color.
          int leftOffset = (int) Math.max(column.getLastRendered() - column.getStepSize(), 0.0);
          int rightPadding = column.getRightPadding() - leftOffset;
          c.drawRect((float) (column.getLeftOffset() + leftOffset), (float) maxHeight, (float) (column.getLeftOffset() + column.getRightPadding()), 0.0F, this.fillPaint);

          for (int i = 0; i < rightPadding; ++i) {
            int sampleIdx = i + leftOffset;
            int x = column.getLeftOffset() + sampleIdx;
            double height = maxHeight;
            // The pixel y is height times (1 - normalized value). Example: 0.25 at height 100
            // gives 75. The bottom end gets +1 so that a flat pixel still has length.
            float top = (float) (height - column.getSamples()[sampleIdx][0] * height);
            float bottom = (float) (height - column.getSamples()[sampleIdx][1] * height + 1.0);
            if (sampleIdx > 0) {
              // Joins the previous pixel's high end to this pixel's low end, so neighbouring
              // columns connect.
              c.drawLine((float) (x - 1), (float) (height - column.getSamples()[sampleIdx - 1][1] * height + 1.0), (float) x, top, this.tracePaint);
            }

            c.drawLine((float) x, top, (float) x, bottom, this.tracePaint);
            column.setLastRendered(sampleIdx);
          }
        }
      }
    } finally {
      locking.unlock();
    }

    // Compositing: the axis at x 0, the plot right after it, and the label just above the signal
    // area, labelMargin above topOffset.
    if (axisImage != null && plotImage != null && labelImage != null) {
      actualCanvas.drawBitmap(axisImage, 0.0F, 0.0F, null);
      actualCanvas.drawBitmap(plotImage, (float) axisImage.getWidth(), 0.0F, null);
      actualCanvas.drawBitmap(labelImage, 0.0F, (float) (this.topOffset - this.labelMargin - labelImage.getHeight()), null);
    }

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width follows the spec. Height ignores heightMeasureSpec and is the signal height plus both
    // offsets, capped at 2000 px.
    this.setMeasuredDimension(View.getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec),
        (int) Math.min(this.getFullHeight(), 2000.0));
    this.markDirty();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.markDirty();
  }

  /**
   * Setting the same instance again does nothing. A new channel resets the caches and relayouts,
   * because the height depends on that channel's factor.
   */
  public final void setSignal(Channel signal) {
    if (signal != this.signal) {
      ReentrantReadWriteLock.WriteLock locking = this.lock.writeLock();
      locking.lock();
      this.signal = signal;
      this.markDirty();
      this.requestLayout();
      locking.unlock();
    }

  }

  public SingleTraceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);


    this.lastScale = -1.0D;
    this.plotCanvas = new Canvas();
    this.axisCanvas = new Canvas();
    this.matrix = new Matrix();
    this.needsReset = true;
    this.tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    this.fillPaint = new Paint();
    this.backgroundPaint = new Paint();
    this.lock = new ReentrantReadWriteLock();
    this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.textBounds = new Rect();
    this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ByteUtils utils = ByteUtils.instance;
    // Sizes are given in dp and converted to pixels for this display.
    this.maxSignalHeight = utils.dpToPx(context, 100.0F);
    this.topOffset = utils.dpToPx(context, 24.0F);
    this.bottomOffset = utils.dpToPx(context, 16.0F);
    this.labelMargin = utils.dpToPx(context, 8.0F);
    this.labelPaint.setColor(Color.BLACK);
    this.labelPaint.setTextSize(utils.dpToPx(context, 13.0F));
    this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.tracePaint.setColor(ContextCompat.getColor(context, R.color.quickSilver));
    this.fillPaint.setColor(ContextCompat.getColor(context, R.color.athensGrey));
    this.backgroundPaint.setColor(Color.WHITE);
    this.backgroundPaint.setStyle(Paint.Style.FILL);
    this.gridPaint.setColor(Color.BLACK);
    this.tickPaint.setColor(Color.BLACK);
    this.tickPaint.setTextSize(utils.dpToPx(context, 10.0F));
    this.tickLength = utils.dpToPx(context, 5.0F);
    this.textMargin = utils.dpToPx(context, 10.0F);
    this.lineGap = utils.dpToPx(context, 3.0F);

  }

  /**
   * Holds no state. The static wrappers take the shared instance and forward the call to it.
   */
  public static final class ChartMath {

    private ChartMath() {
    }

    public static double niceStepFor(ChartMath math, double range, int maxTicks) {
      return math.niceStep(range, maxTicks);
    }

    public static double pixelScaleFor(ChartMath math, int height, double min, double max) {
      return math.pixelScale(height, min, max);
    }

    public static Bitmap createTransparentBitmap(ChartMath math, Context ctx, int width, int height) {
      return math.makeTransparentBitmap(ctx, width, height);
    }

    public static Bitmap createOpaqueBitmap(ChartMath math, Context ctx, int width, int height, int bg) {
      return math.makeOpaqueBitmap(ctx, width, height, bg);
    }

    public static int plotWidthFor(ChartMath math, Context ctx, int width) {
      return math.computePlotWidth(ctx, width);
    }

    public static double normalizedValue(ChartMath math, double value, double max, double min) {
      return math.normalize(value, max, min);
    }

    public static int valueToPixel(ChartMath math, double value, double scale, double max) {
      return math.computePixel(value, scale, max);
    }

    // rounds range / maxTicks to 1, 2 or 5 times a power of ten
    private double niceStep(double range, int maxTicks) {
      double step = range / maxTicks;
      double pow = Math.pow(10.0, Math.floor(Math.log10(step)));
      double fraction = step / pow;
      double factor = 5.0;
      if (!(fraction > 5.0)) {
        factor = 2.0;
        if (!(fraction > 2.0)) {
          factor = 1.0;
        }
      }

      return factor * pow;
    }

    private double pixelScale(int height, double min, double max) {
      // Pixels per unit of value. Example: height 200 over 0..50 gives 4.
      return height / rangeOf(min, max);
    }

    private Bitmap makeTransparentBitmap(Context ctx, int width, int height) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setDensity(ctx.getResources().getDisplayMetrics().densityDpi);
      bitmap.eraseColor(Color.TRANSPARENT);
      return bitmap;
    }

    private Bitmap makeOpaqueBitmap(Context ctx, int width, int height, int bg) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setDensity(ctx.getResources().getDisplayMetrics().densityDpi);
      // Marked as having no alpha because it is fully filled with the background color just below.
      bitmap.setHasAlpha(false);
      bitmap.eraseColor(bg);
      return bitmap;
    }

    private int computePlotWidth(Context ctx, int width) {
      return width - getLabelWidth(ctx);
    }

    private double normalize(double value, double max, double min) {
      // Max maps to 0 and min to 1. Example: min 0, max 10, value 2.5 gives 0.75.
      return (value - max) / (min - max);
    }

    private int computePixel(double value, double scale, double max) {
      // Example: value 5, max 10, scale 4 gives -20. Values below max give negative pixels.
      return (int) Math.round((value - max) * scale);
    }

    public final double rangeOf(double first, double second) {
      return Math.abs(first - second);
    }

    public final int getLabelWidth(Context ctx) {
      // getDimension returns pixels as a float, which is truncated here.
      return (int) ctx.getResources().getDimension(R.dimen.label_width);
    }
  }

  /**
   * Pixel buffer for one series: samples[pixel] holds the low and high normalized values.
   * startIndex and endIndex mark where filling resumes, and lastRendered marks where drawing
   * resumes.
   */
  public static final class TraceColumn {

    private int startIndex;
    private int endIndex;
    private int lastRendered;
    private int stepSize;
    private final double[][] samples;
    private int leftOffset;
    private int rightPadding;

    /**
     * One two-slot entry per plot pixel. The indices start at 0 and the step at 1.
     */
    public TraceColumn(int width) {
      double[][] samples = new double[width][];

      for (int i = 0; i < width; ++i) {
        samples[i] = new double[2];
      }

      this.samples = samples;
      this.stepSize = 1;
    }

    public final int getStartIndex() {
      return this.startIndex;
    }

    public final int getEndIndex() {
      return this.endIndex;
    }

    public final int getLastRendered() {
      return this.lastRendered;
    }

    public final int getStepSize() {
      return this.stepSize;
    }

    public final double[][] getSamples() {
      return this.samples;
    }

    public final int getLeftOffset() {
      return this.leftOffset;
    }

    public final int getRightPadding() {
      return this.rightPadding;
    }

    public final void setStartIndex(int startIndex) {
      this.startIndex = startIndex;
    }

    public final void setEndIndex(int endIndex) {
      this.endIndex = endIndex;
    }

    public final void setLastRendered(int lastRendered) {
      this.lastRendered = lastRendered;
    }

    public final void setStepSize(int stepSize) {
      this.stepSize = stepSize;
    }

    public final void setLeftOffset(int leftOffset) {
      this.leftOffset = leftOffset;
    }

    public final void setRightPadding(int rightPadding) {
      this.rightPadding = rightPadding;
    }
  }


}
