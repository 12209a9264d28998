/*
 * Extends ListView so that pinches and double taps reach the child cell under the finger. Every
 * touch event goes to a ScaleGestureDetector and a GestureDetector, both built lazily from handler
 * objects set up in the constructor. A pinch is forwarded only to a cell that implements
 * OnCellScaleListener, with the focus x held fixed from the start of the gesture. While a pinch
 * runs and for half a second after it ends, the list's own touch handling is skipped. A double tap
 * goes to the listener registered through setOnCellDoubleTabListener.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ListView;

import kotlin.Lazy;
import kotlin.LazyKt;

import logging.Logger;

public final class ZoomableCellListView extends ListView {

    /**
     * Implemented by a cell view to get pinch updates; focusX is in this list's coordinates and
     * stays fixed for the gesture, while scaleFactor is the detector's factor for each event.
     */
    public interface OnCellScaleListener {
        void onCellScale(float focusX, float scaleFactor);
    }

    /**
     * -1 until a pinch begins; onScale forwards nothing while it is negative.
     */
    private float focusX;
    private boolean scaling;
    /**
     * System.nanoTime() deadline before which onTouchEvent consumes events without passing them to
     * the list.
     */
    private long suppressUntilNanos;
    private final Lazy gestureDetector$delegate;
    private final Lazy scaleDetector$delegate;
    private final GestureDetector.OnDoubleTapListener doubleTapHandler;
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener;

    public interface OnCellDoubleTapListener {
        void onCellDoubleTap(View cell);
    }

    public ZoomableCellListView(Context context) {
        this(context, null, 0);
    }

    public ZoomableCellListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ZoomableCellListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // Building the detectors lazily matters because they take doubleTapHandler and
        // scaleListener, which are assigned further down this constructor; built here, they would
        // get null handlers.
        this.gestureDetector$delegate = LazyKt.lazy(() -> {
            return createGestureDetector(context, this);
        });
        this.scaleDetector$delegate = LazyKt.lazy(() -> {
            return createScaleGestureDetector(context, this);
        });
        this.focusX = -1.0F;
        this.doubleTapHandler = new GestureDetector.OnDoubleTapListener() {

            public boolean onDoubleTap(MotionEvent e) {
                // The cell may be null when no row lies under the tap; the listener receives it as
                // is.
                View it = findCellAt((int)e.getX(), (int)e.getY());
                if (ZoomableCellListView.this.cellDoubleTapListener != null) {
                    OnCellDoubleTapListener l = ZoomableCellListView.this.cellDoubleTapListener;
                    if (l != null) {
                        l.onCellDoubleTap(it);
                    }

                    // The tap counts as handled only when a listener is registered.
                    return true;
                } else {
                    return false;
                }
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }
        };
        this.scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            private int childIndex = -1;
            private ZoomableCellListView.OnCellScaleListener scalingCell;

            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch starts only over a cell that implements OnCellScaleListener; returning
                // false makes the detector ignore the rest of this gesture.
                View it = findCellAt((int)detector.getFocusX(), (int)detector.getFocusY());
                if (it instanceof ZoomableCellListView.OnCellScaleListener) {
                    this.scalingCell = (ZoomableCellListView.OnCellScaleListener)it;
                    ZoomableCellListView.this.scaling = true;
                    ZoomableCellListView.this.focusX = detector.getFocusX();
                    Logger.log.debug("onScaleBegin, childIndex: %d", this.childIndex);
                    return true;
                } else {
                    return false;
                }
            }

            public boolean onScale(ScaleGestureDetector detector) {
                ZoomableCellListView.OnCellScaleListener cell = this.scalingCell;
                if (cell != null && ZoomableCellListView.this.focusX >= 0.0F) {
                    cell.onCellScale(ZoomableCellListView.this.focusX, detector.getScaleFactor());
                }

                Logger.log.debug("Scaling, index: %d getScaleFactor: %2f", this.childIndex, detector.getScaleFactor());
                return true;
            }

            public void onScaleEnd(ScaleGestureDetector detector) {
                Logger.log.debug("onScaleEnd");
                // ignore touch events for half a second after scaling ends
                ZoomableCellListView.this.suppressUntilNanos = System.nanoTime() + 500000000L;
                this.childIndex = -1;
                this.scalingCell = null;
                ZoomableCellListView.this.scaling = false;
            }
        };
    }

    private final GestureDetector getGestureDetector() {
        Lazy delegate = this.gestureDetector$delegate;
        return (GestureDetector)delegate.getValue();
    }

    private final ScaleGestureDetector getScaleGestureDetector() {
        Lazy delegate = this.scaleDetector$delegate;
        return (ScaleGestureDetector)delegate.getValue();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        this.getScaleGestureDetector().onTouchEvent(ev);
        this.getGestureDetector().onTouchEvent(ev);
        // Both detectors see every event first; the list gets the event only when no pinch is
        // running and the half-second suppression has passed.
        return this.scaling || this.suppressUntilNanos > System.nanoTime() || super.onTouchEvent(ev);
    }

    private final View findCellAt(int x, int y) {
        // pointToPosition gives an adapter position, and subtracting the first visible position
        // turns it into a child index: position 12 with row 10 first visible is child 2. For a
        // point over no row it gives -1, giving a negative index.
        return this.getChildAt(this.pointToPosition(x, y) - this.getFirstVisiblePosition());
    }

    public final void setOnCellDoubleTabListener(OnCellDoubleTapListener doubleTabListener) {
        this.cellDoubleTapListener = doubleTabListener;
    }

    private static final GestureDetector createGestureDetector(Context context, ZoomableCellListView view) {
        // The plain SimpleOnGestureListener reacts to nothing; only the double-tap handler
        // attached next has any effect.
        GestureDetector gestureDetector = new GestureDetector(context, (GestureDetector.OnGestureListener)(new GestureDetector.SimpleOnGestureListener()));
        gestureDetector.setOnDoubleTapListener(view.doubleTapHandler);
        return gestureDetector;
    }

    private static final ScaleGestureDetector createScaleGestureDetector(Context context, ZoomableCellListView view) {
        return new ScaleGestureDetector(context, view.scaleListener);
    }

    public static final class CellListCompanion {
        private CellListCompanion() {}
    }

    public static final CellListCompanion companion = new CellListCompanion();

    private OnCellDoubleTapListener cellDoubleTapListener;
}
