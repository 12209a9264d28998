package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base class for views that draw a scaled bitmap centered within the view's area, keeping the
 * bitmap's aspect ratio.
 */

public abstract class DynamicallyResizableView extends View {

    /**
     * Sizing helpers for measuring the view and scaling the bitmap.
     *
     * These are utility functions that do not require any Android view state.
     */
    public static final class Sizing {

        private Sizing() {}

        /**
         * Resolve a size from the wanted child size, the maximum size and the parent's measure
         * spec.
         *
         * @param childSize
         * @param maxSize
         * @param measureSpec
         * @return
         */
        private int resolveDimension(int childSize, int maxSize, int measureSpec) {

            double result = MeasureSpec.getSize(measureSpec);

            int mode = MeasureSpec.getMode(measureSpec);

            // AT_MOST caps the wanted size by both the spec size and maxSize. UNSPECIFIED ignores
            // the spec size. EXACTLY returns the spec size even if it exceeds maxSize.
            switch (mode) {

                case MeasureSpec.AT_MOST:
                    result = Math.min((double) childSize, (double) result);
                    result = Math.min(result, (double) maxSize);
                    break;

                case MeasureSpec.UNSPECIFIED:
                    result = Math.min(childSize, maxSize);
                    break;

                case MeasureSpec.EXACTLY:
                    return (int) result;

                default:
                    return childSize;
            }

            return (int) result;
        }

        protected final Paint getPaint() {
            return sharedPaint;
        }

        /**
         * Compute the scaling factor that fits the bitmap inside the canvas while keeping its
         * aspect ratio.
         */
        protected final double computeScale(int bitmapWidth, int bitmapHeight, int canvasWidth,
                                            int canvasHeight) {

            // bitmapWidth must be positive, since it is used as a divisor here.
            double imageScale = (double) bitmapHeight / (double) bitmapWidth;

            double bezelHeight = (double) canvasHeight;
            double bezelWidth = (double) canvasWidth;

            if (bezelWidth * imageScale > bezelHeight) {
                bezelWidth = bezelHeight / imageScale;
                bezelHeight = bezelWidth * imageScale;
            }

            // For a 200x100 bitmap on a 300x300 canvas, imageScale is 0.5. The width fits (150 <=
            // 300), but the height is cut to 150, which gives a scale of 150 / 100 = 1.5.
            if (bezelHeight / imageScale > bezelWidth) {
                bezelHeight = bezelWidth * imageScale;
            }

            return bezelHeight / (double) bitmapHeight;
        }

        public static int resolveSize(Sizing sizing, int childSize, int maxSize, int measureSpec) {
            return sizing.resolveDimension(childSize, maxSize, measureSpec);
        }
    }

    public DynamicallyResizableView(Context context) {
        this(context, null, 0);
    }

    public DynamicallyResizableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicallyResizableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static Paint getSharedPaint() {
        return sharedPaint;
    }

    private final Rect drawCentered(Canvas canvas, double pictureScaling, Bitmap bitmap) {

        // Sizes are truncated to whole pixels, so the drawn rect can be up to one pixel smaller
        // than the exact scaled size.
        int imageHeight = (int) ((double) bitmap.getHeight() * pictureScaling);
        int imageWidth = (int) ((double) bitmap.getWidth() * pictureScaling);

        int bezelHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        // center the output image
        int imageX0 = (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight() - imageWidth) / 2
                + this.getPaddingLeft();
        int imageY0 = (bezelHeight - imageHeight) / 2 + this.getPaddingTop();

        Rect outputRect = new Rect(imageX0, imageY0, imageX0 + imageWidth, imageY0 + imageHeight);

        this.drawBitmap(canvas, bitmap, outputRect);

        // Kept by onDraw so getBaseBitmapRect can report where the bitmap landed.
        return outputRect;
    }

    protected static final Paint getPAINT_PNG() {
        return sizing.getPaint();
    }

    /** The native width of the base image. */
    protected abstract int getBitmapWidth();

    /** The native height of the base image. */
    protected abstract int getBitmapHeight();

    protected abstract int getMaxWidth();

    protected abstract int getMaxHeight();

    /**
     * The bitmap drawn as the view's content.
     *
     * @return The base image.
     */
    protected abstract Bitmap getBaseBitmap();

    /**
     * Draw a bitmap into the given rectangle of a canvas using the shared paint.
     *
     * @param canvas
     * @param bitmap
     */
    protected final void drawBitmap(Canvas canvas, Bitmap bitmap, Rect rect) {
        canvas.drawBitmap(bitmap, null, rect, sharedPaint);
    }

    /** The area the base bitmap was last drawn to, or an empty rect before the first draw.
     * @return
     */
    protected final Rect getBaseBitmapRect() {
        // Until the first draw, every call returns a new empty Rect.
        return drawnRect != null ? drawnRect : new Rect();
    }

    /**
     * Compute the scaling factor corresponding to the bitmap size relative to the view size.
     *
     */
    public final double getPictureScaling() {
        return sizing.computeScale(getBitmapWidth(), getBitmapHeight(),
                this.getWidth() - this.getPaddingLeft() - this.getPaddingRight(),
                this.getHeight() - this.getPaddingTop() - this.getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // draw centered in client coordinates (aligned by view port)
        this.drawnRect = drawCentered(canvas, this.getPictureScaling(), getBaseBitmap());
    }

    /**
     * Measure the view and its content to determine the measured width and the measured height.
     * This method is invoked by measure(int, int) and should be overridden by subclasses to provide
     * accurate and efficient measurement of their contents.
     *
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent. The
     *     requirements are encoded with {@link android.view.View.MeasureSpec}.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent. The
     *     requirements are encoded with {@link android.view.View.MeasureSpec}.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);


        // Clamped to at least 1 so the aspect division below never divides by zero.
        int bitmapWidth = getBitmapWidth() <= 0 ? 1 : getBitmapWidth();
        int bitmapHeight = getBitmapHeight() <= 0 ? 1 : getBitmapHeight();

        // Only a side that is not EXACTLY may be shrunk to restore the aspect ratio; an EXACTLY
        // side must keep the parent's size.
        boolean widthDominates = widthSpecMode != MeasureSpec.EXACTLY;
        boolean heightDominates = heightSpecMode != MeasureSpec.EXACTLY;

        // Aspect ratio of the bitmap
        float aspect = (float) bitmapWidth / bitmapHeight;

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        int widthSize;
        int heightSize;

        // The else branch runs only when both sides are EXACTLY, so resolveSizeAndState returns
        // the spec sizes there.
        if (widthDominates || heightDominates) {
            widthSize =
                    Sizing.resolveSize(sizing, bitmapWidth + horizontalPadding, getMaxWidth(), widthMeasureSpec);
            heightSize =
                    Sizing.resolveSize(sizing, bitmapHeight + verticalPadding, getMaxHeight(), heightMeasureSpec);

            if (aspect != 0f) {
                float contentHeight = heightSize - verticalPadding;
                // Compares the content ratio with the bitmap's aspect. For example, a 200x100
                // bitmap (aspect 2) with no padding under AT_MOST 150 wide and AT_MOST 400 high
                // resolves to 150x100, a ratio of 1.5, so one side is adjusted.
                if (Math.abs((double) ((widthSize - horizontalPadding) / contentHeight
                        - aspect)) > 1e-7) {

                    boolean done = false;

                    // Shrink the width to match the aspect ratio if it fits
                    if (widthDominates) {
                        // Width is only ever shrunk, never grown. In the example, 100 * 2 = 200
                        // exceeds 150, so this step is skipped.
                        int newWidthSize = (int) (contentHeight * aspect) + horizontalPadding;
                        if (newWidthSize <= widthSize) {
                            widthSize = newWidthSize;
                            done = true;
                        }
                    }

                    // Otherwise shrink the height to match the aspect ratio if it fits
                    if (!done && heightDominates) {
                        // In the example, 150 / 2 = 75 fits within 100, so the view measures
                        // 150x75.
                        int newHeightSize =
                                (int) ((widthSize - horizontalPadding) / aspect) + verticalPadding;
                        if (newHeightSize <= heightSize) {
                            heightSize = newHeightSize;
                        }
                    }
                }
            }
        } else {
            widthSize = (int) Math.max((double) (bitmapWidth + horizontalPadding), (double) getSuggestedMinimumWidth());
            heightSize =
                    (int) Math.max((double) (bitmapHeight + verticalPadding), (double) getSuggestedMinimumHeight());

            widthSize = View.resolveSizeAndState(widthSize, widthMeasureSpec, 0);
            heightSize = View.resolveSizeAndState(heightSize, heightMeasureSpec, 0);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    private Rect drawnRect;

    /**
     * resolveDimension is a private instance method, so the static resolveSize wrapper needs this
     * instance to call it.
     */
    public static final Sizing sizing = new Sizing();

    /**
     * One static Paint is shared by every instance, so changing it through getSharedPaint or
     * getPAINT_PNG affects all these views. FILTER_BITMAP_FLAG smooths the scaled bitmap.
     */
    private static final Paint sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

}
