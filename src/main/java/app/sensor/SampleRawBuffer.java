package app.sensor;

/**
 * Sample series filled with raw integer samples at a constant rate, used by BaseChannel.
 */
public final class SampleRawBuffer extends SampleSession {
    public static final Companion Companion = new Companion();

    public SampleRawBuffer(double sampleRate) {
        super(sampleRate);
    }

    /**
     * Holds the given samples with the first one at startTime (1,000,000 time units per second).
     */
    public SampleRawBuffer(int[] samples, long startTime, double sampleRate) {
        super(sampleRate);
        double[] values = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            values[i] = samples[i];
        }
        append(values);
        // The marker ties the last sample to its time, which puts the first one at startTime.
        addTimestamp(startTime + (long) ((samples.length - 1) * 1000000L / sampleRate));
    }

    public static final class Companion {
        private Companion() {
        }

        /** Ten periods of a sine of amplitude 1000, 100 samples each: a preview trace. */
        public final int[] defaultSamples() {
            int[] samples = new int[1000];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (int) Math.round(1000.0 * Math.sin(2.0 * Math.PI * i / 100.0));
            }
            return samples;
        }
    }
}
