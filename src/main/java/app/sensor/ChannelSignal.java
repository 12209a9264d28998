/*
 * Gives a channel new sample series: createSeries builds a SampledSignal at the channel's sampling
 * rate, registers it with the channel's samples, and returns it.
 */
package app.sensor;

public final class ChannelSignal extends SignalChannel {

    public ChannelSignal(ChannelInfo ci) {
        super(ci);
    }

    @Override
    public SampleSeries createSeries() {
        SampledSignal samples = new SampledSignal(getSamplingRate());
        getSamples().addSeries(samples);
        return samples;
    }
}
