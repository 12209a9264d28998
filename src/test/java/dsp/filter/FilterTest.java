/*
 * Measures filter response by sending long sine waves through each filter and comparing output
 * power with input power in decibels. The tests cover the notch, low-pass, high-pass and band-pass
 * shapes, state carried across filterInPlace calls, and the coefficient helpers. Each measurement
 * builds a fresh filter, because filterSample keeps state from one sample to the next.
 */
package dsp.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterTest {

    /** Steady-state gain in dB of the filter for a sine of the given frequency. */
    private static double gainDb(IirFilter filter, double sampleRate, double frequency) {
        int count = (int) (sampleRate * 20);
        double in = 0;
        double out = 0;
        for (int i = 0; i < count; i++) {
            double x = Math.sin(2 * Math.PI * frequency * i / sampleRate);
            double y = filter.filterSample(x);
            // Only the second half of the twenty seconds is summed, so the filter's start-up
            // transient does not bias the result. At 250 Hz that is samples 2501 to 4999 of 5000.
            if (i > count / 2) {
                in += x * x;
                out += y * y;
            }
        }
        // Both sums are squares, so their ratio is a power ratio and 10·log10 turns it into dB;
        // half the power is -3.01 dB. A frequency of 0 makes every x zero and leaves in at zero,
        // so callers pass nonzero frequencies.
        return 10 * Math.log10(out / in);
    }

    @Test
    public void notchNullsMainsAndPassesTheRest() {
        // At each rate the notch must cut 50 Hz by more than 60 dB and keep 10 Hz within 0.1 dB of
        // unity.
        for (double sampleRate : new double[]{200, 250, 256, 500, 512, 1000}) {
            // built as SignalManager builds it: (sampleRate, mains frequency, 35)
            assertTrue("notch at " + sampleRate, gainDb(new BiquadFilter(sampleRate, 50, 35), sampleRate, 50) < -60);
            assertEquals("pass at " + sampleRate, 0, gainDb(new BiquadFilter(sampleRate, 50, 35), sampleRate, 10), 0.1);
        }
        assertTrue(gainDb(new BiquadFilter(500, 60, 35), 500, 60) < -60);
    }

    @Test
    public void lowAndHighPassAreThreeDecibelsDownAtTheirCutoff() {
        for (double sampleRate : new double[]{200, 256, 500}) {
            IirFilter lowPass = new IirDesignFilter(1, 4, sampleRate, 0, 35);
            assertEquals(-3.01, gainDb(lowPass, sampleRate, 35), 0.05);
            assertTrue(gainDb(new IirDesignFilter(1, 4, sampleRate, 0, 35), sampleRate, 90) < -30);
            IirFilter highPass = new IirDesignFilter(2, 4, sampleRate, 0.5, 0);
            assertEquals(-3.01, gainDb(highPass, sampleRate, 0.5), 0.05);
            assertEquals(0, gainDb(new IirDesignFilter(2, 4, sampleRate, 0.5, 0), sampleRate, 10), 0.05);
        }
        // odd order takes the real-pole branch
        assertEquals(-3.01, gainDb(new IirDesignFilter(1, 3, 250, 0, 20), 250, 20), 0.05);
    }

    @Test
    public void bandPassPassesItsBandOnly() {
        double sampleRate = 250;
        // Math.sqrt(10), about 3.16 Hz, is the geometric centre of the 1 to 10 Hz band, where the
        // gain is expected at 0 dB. 40 Hz and 0.1 Hz both lie well outside the band.
        assertEquals(0, gainDb(new IirDesignFilter(3, 4, sampleRate, 1, 10), sampleRate, Math.sqrt(10)), 0.1);
        assertTrue(gainDb(new IirDesignFilter(3, 4, sampleRate, 1, 10), sampleRate, 40) < -20);
        assertTrue(gainDb(new IirDesignFilter(3, 4, sampleRate, 1, 10), sampleRate, 0.1) < -20);
    }

    @Test
    public void filterInPlaceKeepsStateAcrossCalls() {
        IirFilter whole = new IirDesignFilter(1, 4, 250, 0, 20);
        IirFilter split = new IirDesignFilter(1, 4, 250, 0, 20);
        double[] signal = new double[100];
        for (int i = 0; i < signal.length; i++) {
            // The signal is a sine plus a sawtooth with a DC part, so the filter state is far from
            // zero at the split.
            signal[i] = Math.sin(i * 0.3) + (i % 7);
        }
        double[] first = java.util.Arrays.copyOfRange(signal, 0, 40);
        double[] second = java.util.Arrays.copyOfRange(signal, 40, 100);
        whole.filterInPlace(signal);
        split.filterInPlace(first);
        split.filterInPlace(second);
        // Index 39 ends the first call and index 99 is second[59]. Matching both to 1e-12 shows
        // that nothing is reset between the two calls.
        assertEquals(signal[39], first[39], 1e-12);
        assertEquals(signal[99], second[59], 1e-12);
    }

    @Test
    public void tapsAndGainFollowTheCoefficientOrder() {
        // an odd-order high pass has an antisymmetric numerator: the first output takes the sign of its leading tap
        assertTrue(new IirDesignFilter(2, 3, 250, 0.5, 0).filterSample(1) > 0);
        // a one-pole low pass, y = 0.5x + 0.5y[-1], already has unity gain at DC
        assertEquals(1.0, IirFilter.computeGain(new double[]{0.5}, new double[]{1, -0.5}), 1e-3);
    }
}
