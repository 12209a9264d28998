/*
 * Draws a thin vertical line across the whole view height for each event whose timestamp falls
 * inside the current time window. The lines start after a label-width margin on the left, so they
 * line up with the plot area of the trace rows. setData replaces the event list with a copy under
 * the write lock. onDraw walks the list under the read lock, so a draw sees either the old list or
 * the new one, never a list that is only partly replaced.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrorex.mobile.R;

import app.signal.PacketListenerHub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class EventOverlayView extends View {
  private final Paint strokePaint;
  private final ReentrantReadWriteLock lock;
  /**
   * Replaced as a whole by setData and never edited in place, except for the edit-mode preview
   * filled in the constructor.
   */
  private ArrayList events;
  private boolean dirty;
  private int labelWidth;
  private long startTime;
  private long endTime;

  public static final ScaleHelper math = new ScaleHelper();

  public EventOverlayView(Context context) {
    this(context, null, 0);
  }

  public EventOverlayView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The list is copied, so later changes the caller makes to its own list do not reach the
   * drawing. dirty is raised when the window moves or the event count changes.
   */
  public final void setData(long startTime, long endTime, List events) {
    ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
    lock.lock();

    try {
      if (endTime != this.endTime || startTime != this.startTime) {
        this.dirty = true;
      }

      if (events.size() != this.events.size()) {
        this.dirty = true;
      }

      this.startTime = startTime;
      this.endTime = endTime;
      this.events = new ArrayList(events);
    } finally {
      lock.unlock();
    }

  }

  @Override
  public void onDraw(Canvas c) {
    ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
    lock.lock();

    try {
      if (this.dirty) {
        this.dirty = false;
      }

      // Width left for the time axis once the label margin is taken off; ScaleHelper maps
      // timestamps onto 0..w.
      int w = this.getWidth() - this.labelWidth;
      Iterator iterator = this.events.iterator();

      while (iterator.hasNext()) {
        PacketListenerHub.Blob event = (PacketListenerHub.Blob) iterator.next();
        long timestamp = event.getTimestamp();
        // The window is open at the start and open at the end: an event exactly at startTime or
        // endTime gets no line.
        if (timestamp < this.endTime && this.startTime + 1L <= timestamp) {
          // Example: start 0, end 100, timestamp 25, w 400 gives 100 px, which is then shifted
          // right by labelWidth.
          float x = this.labelWidth + ScaleHelper.scale(math, this.startTime, this.endTime, timestamp, w);
          c.drawLine(x, 0.0F, x, (float) this.getHeight(), this.strokePaint);
        }
      }
    } finally {
      lock.unlock();
    }

  }

  public EventOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.lock = new ReentrantReadWriteLock();
    this.events = new ArrayList();
    this.dirty = true;

    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setColor(ContextCompat.getColor(context, R.color.cambridgeBlue));
    this.strokePaint.setStrokeCap(Paint.Cap.BUTT);
    // Uses the same label width as SingleTraceView so the event lines sit over the trace plot and
    // not over its axis strip.
    this.labelWidth = SingleTraceView.math.getLabelWidth(context);
    // Layout-editor preview: of the three sample events, the first lies before startTime and is
    // skipped by onDraw, so two lines show.
    if (this.isInEditMode()) {
      ArrayList previewEvents = this.events;
      previewEvents.add(new PacketListenerHub.Blob(1392726312000000L, new byte[0]));
      previewEvents.add(new PacketListenerHub.Blob(1392726316000000L, new byte[0]));
      previewEvents.add(new PacketListenerHub.Blob(1392726319000000L, new byte[0]));
      this.startTime = 1392726315000000L;
      this.endTime = 1392726330000000L;
    }

  }

  public static final class ScaleHelper {

    private ScaleHelper() {
    }

    /**
     * Static entry point that forwards to the given shared instance.
     */
    public static int scale(ScaleHelper helper, long start, long end, long value, int max) {
      return helper.scaleValue(start, end, value, max);
    }

    // maps a timestamp between start and end onto 0..max pixels
    private int scaleValue(long start, long end, long value, int max) {
      // Example: start 0, end 10, value 5, max 200 gives 100. The result is truncated toward zero
      // by the int cast.
      return (int) (max * ((double) (value - start) / (end - start)));
    }
  }
}
