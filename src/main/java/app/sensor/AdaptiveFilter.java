/*
 * Produces a high-pass version of a sample stream. filter decimates the input, then for each
 * remaining sample subtracts a first-order exponential smoothing of the signal and scales the
 * difference. The smoother has a fast and a slow coefficient pair, and step switches between them
 * through setActive, with hysteresis on the residual size. The smoothed value and the active flag
 * persist across filter calls, so consecutive blocks act as one stream until reset is called.
 */
package app.sensor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.device.ByteUtils;

public final class AdaptiveFilter {
    public static final Companion COMPANION = new Companion(null);
    private boolean active;
    private double inputCoef;
    private double feedbackCoef;
    /**
     * Last smoothed value. It feeds the next step and is zeroed by reset.
     */
    private double previous;
    private final double lowThreshold;
    private final double highThreshold;
    private final int decimation;
    private final double scale;
    /**
     * Each pair comes from a shift n as 2^-n and 1 - 2^-n, so the two coefficients sum to 1. Shift
     * 3 gives 0.125 and 0.875, and shift 7 gives 0.0078125 and 0.9921875.
     */
    private final double slowInputCoef;
    private final double slowFeedbackCoef;
    private final double fastInputCoef;
    private final double fastFeedbackCoef;

    public /* synthetic */ AdaptiveFilter(int slowShift, int fastShift, double lowThreshold, double highThreshold, int decimation, double scale, DefaultConstructorMarker marker) {
        this(slowShift, fastShift, lowThreshold, highThreshold, decimation, scale);
    }

    private AdaptiveFilter(int slowShift, int fastShift, double lowThreshold, double highThreshold, int decimation, double scale) {
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        this.decimation = decimation;
        this.scale = scale;
        this.slowInputCoef = Math.pow(2.0d, -(double) slowShift);
        this.slowFeedbackCoef = 1.0d - Math.pow(2.0d, -(double) slowShift);
        this.fastInputCoef = Math.pow(2.0d, -(double) fastShift);
        this.fastFeedbackCoef = 1.0d - Math.pow(2.0d, -(double) fastShift);
        // Starts in the fast state with a zero history.
        reset();
    }

    // Returns the deviation from the smoothed value; switches between fast and slow
    // smoothing with hysteresis on the size of that deviation.
    private final double step(double sample) {
        double smoothed = (this.inputCoef * sample) + (this.feedbackCoef * this.previous);
        double residual = sample - smoothed;
        this.previous = smoothed;
        // A residual between the two thresholds leaves the state unchanged, so the filter does not
        // toggle on every sample near one boundary.
        if (this.active && Math.abs(residual) < this.lowThreshold) {
            setActive(false);
        } else if (!this.active && Math.abs(residual) > this.highThreshold) {
            setActive(true);
            this.active = true;
        }
        return residual;
    }

    public final double[] filter(double[] samples) {
        Intrinsics.checkNotNull(samples);
        // The output length equals the decimated length, not the input length.
        double[] decimated = ByteUtils.decimate(samples, this.decimation);
        double[] output = new double[decimated.length];
        int length = decimated.length;
        for (int i = 0; i < length; i++) {
            output[i] = step(decimated[i]) * this.scale;
        }
        return output;
    }

    public final void reset() {
        this.active = true;
        this.inputCoef = this.fastInputCoef;
        this.feedbackCoef = this.fastFeedbackCoef;
        this.previous = 0.0d;
    }

    /**
     * Active selects the fast pair and inactive the slow pair. step calls this whenever the
     * residual crosses a threshold.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (active) {
            this.inputCoef = this.fastInputCoef;
            this.feedbackCoef = this.fastFeedbackCoef;
        } else {
            this.inputCoef = this.slowInputCoef;
            this.feedbackCoef = this.slowFeedbackCoef;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Slow shift 7, fast shift 3, decimation 8 and output scale 1868.
         */
        public final AdaptiveFilter create() {
            return new AdaptiveFilter(7, 3, 2.0E-7d, 0.002d, 8, 1868.0d, null);
        }
    }
}
