/*
 * Runs a direct-form IIR filter one sample at a time: aCoeffs are the feed-forward terms and
 * bCoeffs the feedback terms. filterSample never reads bCoeffs[0], so it acts as 1. A subclass
 * sets both arrays once after scaling the numerator with computeGain. filterSample then allocates
 * the histories on first use and keeps them between calls, so successive blocks continue one
 * stream.
 */
package dsp.filter;

public abstract class IirFilter {
    public static final GainNormalizer normalizer = new GainNormalizer();
    private double[] aCoeffs;
    private double[] bCoeffs;
    /**
     * Inputs and outputs, oldest at index 0, sized from aCoeffs and bCoeffs.
     */
    private double[] xHistory;
    private double[] yHistory;

    public static final class GainNormalizer {
        private GainNormalizer() {
        }

        // Returns the factor that moves the peak of the magnitude response to 0 dB.
        protected final double normalize(double[] numerator, double[] denominator) {
            double[] response = new double[51];
            // Turns the natural log of |H|² into decibels, 10·log10(|H|²).
            double log = 10.0d / Math.log(10.0d);
            double step = Math.PI / 50;
            double peak = -Double.MAX_VALUE;
            int i = 0;
            while (true) {
                double omega = i * step;
                // The end points move in by π·10⁻⁴, so zeros exactly at DC or Nyquist never reach
                // the log as zero.
                if (i == 0) {
                    omega = 3.141592653589793E-4d;
                }
                if (i == 50) {
                    omega = 3.141278494324434d;
                }
                // Expects denominator.length ≥ numerator.length, since the first loop reads
                // denominator[k] for every numerator index.
                int length = numerator.length;
                double numeratorReal = 0.0d;
                double numeratorImag = 0.0d;
                double denominatorImag = 0.0d;
                double denominatorReal = 0.0d;
                // Summing with e^{+jkω} gives the conjugate of H, so |H| is unchanged; a longer
                // denominator adds its remaining terms below.
                for (int k = 0; k < length; k++) {
                    double phase = k * omega;
                    double cos = Math.cos(phase);
                    double sin = Math.sin(phase);
                    double numeratorCoeff = numerator[k];
                    numeratorReal += cos * numeratorCoeff;
                    numeratorImag += numeratorCoeff * sin;
                    double denominatorCoeff = denominator[k];
                    denominatorReal += cos * denominatorCoeff;
                    denominatorImag += sin * denominatorCoeff;
                }
                for (int k = length; k < denominator.length; k++) {
                    denominatorReal += Math.cos(k * omega) * denominator[k];
                    denominatorImag += Math.sin(k * omega) * denominator[k];
                }
                // The log value passes through float before the decibel factor is applied.
                response[i] = ((float) Math.log((Math.pow(numeratorReal, 2.0d) + Math.pow(numeratorImag, 2.0d)) / (Math.pow(denominatorReal, 2.0d) + Math.pow(denominatorImag, 2.0d)))) * log;
                peak = Math.max(peak, response[i]);
                if (i == 50) {
                    break;
                }
                i++;
            }
            int k = 0;
            while (true) {
                response[k] = response[k] - peak;
                if (k == 50) {
                    // Returns 10^(−peak/20): a peak of +6.02 dB gives about 0.5.
                    return Math.pow(10.0d, peak * (-0.05d));
                }
                k++;
            }
        }
    }

    protected static final class CoeffPair {
        private final double[] aCoeffs;
        private final double[] bCoeffs;

        public CoeffPair(double[] aCoeffs, double[] bCoeffs) {
            this.aCoeffs = aCoeffs;
            this.bCoeffs = bCoeffs;
        }

        public final double[] getACoeffs() {
            return aCoeffs;
        }

        public final double[] getBCoeffs() {
            return bCoeffs;
        }
    }

    protected static final double computeGain(double[] numerator, double[] denominator) {
        return normalizer.normalize(numerator, denominator);
    }

    // Direct form I: shift both histories, then apply the feed-forward and feedback sums.
    public final double filterSample(double sample) {
        // Coefficients come only from setCoefficients, so filtering before a subclass calls it
        // throws.
        if (this.aCoeffs == null || this.bCoeffs == null) {
            throw new RuntimeException("aCoeff and bCoeff must be set before running this");
        }
        // Histories are sized on the first call, once the coefficients are known.
        if (this.xHistory == null || this.yHistory == null) {
            this.xHistory = new double[this.aCoeffs.length];
            this.yHistory = new double[this.bCoeffs.length];
        }
        System.arraycopy(this.xHistory, 1, this.xHistory, 0, this.xHistory.length - 1);
        this.xHistory[this.xHistory.length - 1] = sample;
        // After this shift the last y slot still repeats the previous output until the new one is
        // stored at the end.
        System.arraycopy(this.yHistory, 1, this.yHistory, 0, this.yHistory.length - 1);
        double output = 0.0d;
        int length = this.aCoeffs.length;
        for (int k = 0; k < length; k++) {
            // aCoeffs[k] multiplies the input k samples back, so aCoeffs[0] meets the newest sample.
            output += this.aCoeffs[k] * this.xHistory[length - 1 - k];
        }
        int feedbackLength = this.bCoeffs.length - 1;
        // bCoeffs[1] meets yHistory[length − 2], the previous output, and higher b terms meet
        // older outputs.
        for (int k = 0; k < feedbackLength; k++) {
            output -= this.bCoeffs[this.bCoeffs.length - 1 - k] * this.yHistory[k];
        }
        this.yHistory[this.yHistory.length - 1] = output;
        return output;
    }

    public final void filterInPlace(double[] signal) {
        int length = signal.length;
        // Each output overwrites its input, and the histories carry over to the next call.
        for (int i = 0; i < length; i++) {
            signal[i] = filterSample(signal[i]);
        }
    }

    protected final void setCoefficientPair(CoeffPair coeffpair) {
        setCoefficients(coeffpair.getACoeffs(), coeffpair.getBCoeffs());
    }

    protected final void setCoefficients(double[] aCoeffs, double[] bCoeffs) {
        // Setting twice throws, so the coefficients are fixed once set; the arrays are kept as
        // passed, not copied.
        if (this.aCoeffs != null || this.bCoeffs != null) {
            throw new RuntimeException("Coefficients can only be set once");
        }
        this.aCoeffs = aCoeffs;
        this.bCoeffs = bCoeffs;
    }
}
