/*
 * Wraps one session of a main signal so that reads return the main samples minus a reference
 * channel's samples over the same time span. Time, index, rate and count queries go straight to
 * the wrapped session, so the wrapper shares its timeline exactly. getSamples collects reference
 * values from the reference series that overlap the requested span, joins several of them end to
 * end when needed, and subtracts them sample by sample. Adding data or timestamps, discarding,
 * locking and asking for the lock state all throw a RuntimeException.
 */
package app.sensor;

import java.util.ArrayList;

public final class ReferenceSignalSession implements SampleSeries {

    private final SampleSeries session;

    private final Channel referenceSignal;

    private long lastTimestamp;

    public ReferenceSignalSession(SampleSeries signalSession, Channel referenceSignal) {
        this.session = signalSession;
        this.referenceSignal = referenceSignal;
        this.lastTimestamp = -1L;
    }

    @Override
    public long getStartTime() {
        return this.session.getStartTime();
    }

    @Override
    public long getEndTime() {
        return this.session.getEndTime();
    }

    @Override
    public boolean hasData() {
        return this.session.hasData();
    }

    @Override
    public int indexAt(long timestamp) {
        return this.session.indexAt(timestamp);
    }

    @Override
    public void addTimestamp(long timestamp) {
        throw new RuntimeException("Timestamps should not be added to reference signals");
    }

    @Override
    public int compareTime(long timestamp) {
        return this.session.compareTime(timestamp);
    }

    @Override
    public double getSampleRate() {
        return this.session.getSampleRate();
    }

    @Override
    public double getRateCorrection() {
        return this.session.getRateCorrection();
    }

    @Override
    public int getFirstIndex() {
        return this.session.getFirstIndex();
    }

    @Override
    public long getTimestampAt(int index) {
        return this.session.getTimestampAt(index);
    }

    // Returns the signal samples minus the reference samples covering the same time span.
    @Override
    public double[] getSamples(int startIndex, int count, SampleSeries.InvalidDataPolicy readOptions) {
        double[] values = this.session.getSamples(startIndex, count, readOptions);
        if (this.lastTimestamp < 0) {
            this.lastTimestamp = this.session.getStartTime();
        }

        long signalStartTime = this.session.getTimestampAt(startIndex);
        // The end is the timestamp of the index just past the last requested sample, so the
        // reference query covers the whole requested range.
        long signalEndTime = this.session.getTimestampAt(startIndex + count);
        ArrayList<SampleSeries> reference = this.referenceSignal.getSamples().getSeriesBetween(signalStartTime, signalEndTime);

        double[] refValues;
        if (reference.isEmpty()) {
            // With no overlapping reference series the reference is all zeros, so the main samples
            // come back unchanged.
            refValues = new double[count];

        } else {
            SampleSeries it = (SampleSeries) reference.get(0);
            // Position in the first reference series that matches the time of the first requested
            // sample.
            int skipRef = it.indexAt(signalStartTime);
            if (reference.size() == 1) {
                // One reference series supplies all count values, and its last sample is repeated
                // past its end.
                refValues = it.getSamples(skipRef, count, SampleSeries.InvalidDataPolicy.ExtendLastSampleIntoInvalidData);
            } else {
                refValues = new double[count];
                int copied = 0;
                int index = 0;
                for (Object obj : reference) {
                    SampleSeries series = (SampleSeries) obj;
                    // Only the first series starts partway in; each later series starts at its own
                    // first sample.
                    int skip = index == 0 ? skipRef : 0;
                    // These are the values still needed, so the last series is asked for all of
                    // them.
                    int length = count - copied;
                    if (index < reference.size() - 1) {
                        // Every series except the last stops where the next series begins, clamped
                        // to the values still needed and to zero. For example, count 100, skip 10
                        // and a next series starting at index 60 give 50 values from this series.
                        length = (int) Math.max(Math.min(length, series.indexAt(((SampleSeries) reference.get(index + 1)).getTimestampAt(0)) - skip), 0.0d);
                    }
                    System.arraycopy(series.getSamples(skip, length, SampleSeries.InvalidDataPolicy.ExtendLastSampleIntoInvalidData), 0, refValues, copied, length);
                    copied += length;
                    index++;
                }
            }
        }
        double[] singlesArray = new double[count];
        for (int i = 0; i < count; i++) {
            // Element-wise difference, e.g. a signal value of 12.5 and a reference value of 2.0
            // give 10.5.
            singlesArray[i] = values[i] - refValues[i];
        }
        return singlesArray;
    }

    @Override
    public void append(double[] newData) {
        throw new RuntimeException("Data cannot be added to reference sessions");
    }

    @Override
    public void discardBefore(int index) {
        throw new RuntimeException("Reference signals should not be purged");
    }

    @Override
    public boolean isLocked() {
        throw new RuntimeException("Reference signals should not be locked");
    }

    @Override
    public void lock() {
        throw new RuntimeException("Reference signals should not be locked");
    }

    @Override
    public int getTimestampCount() {
        return this.session.getTimestampCount();
    }

    @Override
    public int getSampleCount() {
        return this.session.getSampleCount();
    }
}
