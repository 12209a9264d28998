/*
 * Represents one signal channel: fixed metadata from a ChannelInfo plus a SessionList of sample
 * sessions created on first use. createSeries builds a SampleSession at the channel's sampling
 * rate and appends it to that list, so sessions sit in creation order. Time and value queries go
 * through the list. Minimum and maximum over a time window come from the companion's findExtremum,
 * which reads samples from every overlapping session.
 */
package app.sensor;

import java.util.Arrays;
import java.util.Locale;

import app.device.SignalType;
import org.jetbrains.annotations.NotNull;

public class SignalChannel implements Channel {

    public static final Companion companion = new Companion();

    private final ChannelInfo channelInfo;
    /**
     * Null until getSamples first runs; every accessor reaches it through getSamples.
     */
    private SampleSeriesList sessionList;
    private int quality;

    public SignalChannel(@NotNull ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
        // -1 means setQuality has not been called yet.
        quality = -1;
    }

    @Override
    public long getStartTime() {
        if (!hasSamples()) {
            // Throws when no session holds data rather than returning the list's 0.
            throw new RuntimeException(
                    "startTime cannot be called when there is no data available."
            );
        } else {
            return getSamples().getStartTime();
        }
    }

    @Override
    public long getEndTime() {
        if (!hasSamples()) {
            throw new RuntimeException(
                    "startTime cannot be called when there is no data available."
            );
        } else {
            return getSamples().getEndTime();
        }
    }

    @Override
    public boolean hasSamples() {
        return getSamples().hasData();
    }

    @Override
    public double getMinValue(long start, long stop) {
        return companion.findExtremum(getSamples(), start, stop, false);
    }

    @NotNull
    @Override
    public String getLabel() {
        return channelInfo.label;
    }

    @Override
    public int getChannelId() {
        return channelInfo.channelId;
    }

    @Override
    public double getMaxValue(long start, long stop) {
        return companion.findExtremum(getSamples(), start, stop, true);
    }

    @NotNull
    @Override
    public SignalType getSignalType() {
        return channelInfo.signalType;
    }

    @NotNull
    @Override
    public SampleSeriesList getSamples() {
        // Created on the first call and then reused, so hasSamples, createSeries and the extremum
        // queries all see the same list.
        SampleSeriesList samples = sessionList;
        if (samples == null) {
            samples = new SessionList();
            sessionList = samples;
        }
        return samples;
    }

    @NotNull
    @Override
    public String getUnit() {
        return channelInfo.unit;
    }

    @Override
    public double getDigitalMax() {
        return channelInfo.physicalMaximum;
    }

    @Override
    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
    public double getDigitalMin() {
        return channelInfo.physicalMinimum;
    }

    @Override
    public int getQuality() {
        return quality;
    }

    @Override
    @NotNull
    public SampleSeries createSeries() {
        // The base frequency comes from getSamplingRate(), i.e. channelInfo.samplingRate. The
        // session is registered before it is returned.
        SampleSession sampleSeries = new SampleSession(getSamplingRate());

        getSamples().addSeries(sampleSeries);
        return sampleSeries;
    }

    @Override
    public double getSamplingRate() {
        return channelInfo.samplingRate;
    }

    @NotNull
    @Override
    public Polarity getPolarity() {
        return channelInfo.polarity;
    }

    @NotNull
    @Override
    public String getChannelCode() {
        return channelInfo.channelCode;
    }

    @NotNull
    @Override
    public String toString() {
        String format = "Signal %d, rate: %.2fHz type: %s";
        Locale locale = Locale.US;
        Object[] args = new Object[]{getChannelId(), getSamplingRate(), getSignalType().toString()};
        String result = String.format(locale, format, Arrays.copyOf(args, args.length));
        return result;
    }

    public static final class Companion {
        private Companion() {
        }

        // Smallest or largest sample of all sessions overlapping [start, stop]; 0.0 if there is none.
        public final double findExtremum(@NotNull SampleSeriesList sessions, long start, long stop, boolean max) {
            int count = sessions.getCount();
            // Sentinels: any real sample replaces them, and if one is unchanged at the end the
            // method returns 0.0.
            double minVal = Double.MAX_VALUE;
            double maxVal = -Double.MAX_VALUE;

            for (int i = 0; i < count; i++) {
                SampleSeries session = sessions.getSeries(i);
                if (session.hasData()) {
                    long sessionStart = session.getStartTime();
                    long sessionEnd = session.getEndTime();
                    // Keeps a session only if its start or its end lies strictly inside (start,
                    // stop), or if it spans [start, stop]. For the window 100..200, a session
                    // 150..300 is read, while 0..100 is skipped because its end is not above 100.
                    if ((start + 1L > sessionStart || sessionStart >= stop) && (start + 1L > sessionEnd || sessionEnd >= stop) && (sessionStart > start || sessionEnd < stop)) {
                        continue;
                    }

                    // Reading never starts before the first retained sample (getFirstIndex). With 1000
                    // samples at 250 Hz, indexAt(getEndTime()) is 999, so reading stops before
                    // index 999.
                    int startIndex = (int)Math.max((double)session.getFirstIndex(), (double)session.indexAt(start));
                    // n counts samples from startIndex up to the smaller of the session's last
                    // index and the index of stop; that end index itself is not read.
                    int n = (int)Math.min((double)session.indexAt(session.getEndTime()), (double)session.indexAt(stop)) - startIndex;
                    if (n > 0) {
                        // The policy repeats the last value over any unavailable tail, so missing
                        // samples add no zeros that would pull the minimum down.
                        double[] values = session.getSamples(startIndex, n, SampleSeries.InvalidDataPolicy.ExtendLastSampleIntoInvalidData);
                        for (double value : values) {
                            if (max) {
                                if (maxVal < value) {
                                    maxVal = value;
                                }
                            } else if (minVal > value) {
                                minVal = value;
                            }
                        }
                    }
                }
            }

            // Returns 0.0 when no session contributed a sample in the window.
            if (max) {
                if (maxVal != -Double.MAX_VALUE) {
                    return maxVal;
                }

            } else if (minVal != Double.MAX_VALUE) {
                return minVal;
            }

            return 0.0;
        }
    }
}
