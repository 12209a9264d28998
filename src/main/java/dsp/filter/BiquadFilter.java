/*
 * Builds a second-order IIR section with numerator zeros on the unit circle at angle
 * π·normalizedFrequency and poles at radius sqrt(2b − 1), where a larger q brings b closer to 1.
 * It then scales the numerator so the peak gain is 0 dB.
 */
package dsp.filter;

public final class BiquadFilter extends IirFilter {

    public BiquadFilter(double normalizedFrequency, double q) {
        double[] aCoeffs = new double[3];
        double cutoff = 0.5;

        double ripple = Math.abs(10 * Math.log10(cutoff));
        double w0 = Math.PI * normalizedFrequency;

        double e = Math.pow(10.0, -ripple / 20);
        // With cutoff 0.5 the ripple is about 3.01 dB, e ≈ 0.707 and the square-root factor is 1,
        // so a is just tan(w0 / q / 2).
        double a = Math.sqrt(1 - Math.pow(e, 2)) / e * Math.tan(w0 / q / 2);
        double b = 1 / (1 + a);

        aCoeffs[0] = b * 1.0d;
        aCoeffs[1] = -2 * b * Math.cos(w0);
        aCoeffs[2] = b * 1.0d;

        double[] bCoeffs = {1.0d, -2.0d * b * Math.cos(w0), (2.0d * b) - 1.0d};
        double gain = computeGain(aCoeffs, bCoeffs);

        int i = 0;
        while (i < 3) {
            aCoeffs[i] = aCoeffs[i] * gain;
            i++;
        }

        setCoefficients(aCoeffs, bCoeffs);
    }

    public BiquadFilter(double sampleRate, double notchFrequency, int q) {
        // Divides by the Nyquist rate, so notchFrequency 50 at sampleRate 1000 gives 0.1.
        this(notchFrequency / (sampleRate / 2), q);
    }
}
