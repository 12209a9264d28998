/*
 * Rebuilds a time-aligned sample stream from a buffer of raw samples and a list of timestamp
 * markers. Each marker pairs a sample index with the time it was recorded. Per-index timestamps
 * come from the start time and the rate alone, while the end time and the sample count extrapolate
 * from the last marker. getSamples walks the buffer under its read lock and, at each marker,
 * either inserts repeated values for missing time or steps back over surplus samples, so output
 * positions follow the rate-based clock. TimestampSearch finds the marker in effect at a given
 * time by binary search.
 */
package app.sensor;

import java.io.IOException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Session whose timestamps follow from the sample rate and are corrected by markers (sample index,
 * timestamp) added through addTimestamp. Time runs at 1,000,000 units per rate unit, e.g. microseconds
 * for a rate in Hz.
 */
public final class SampledSignal extends SampleSession {

    /**
     * Shared instance through which getSamples finds the marker in effect at its start time.
     */
    public static final TimestampSearch searcher = new TimestampSearch(null);

    public SampledSignal(double sampleRate) {
        super(sampleRate);
    }

    // The end time is extrapolated from the last timestamp marker and the samples after it.
    @Override
    public long getEndTime() {
        if (getMarkers().size() == 0) {
            // Without markers there is no end time, so 0 is returned here and getSampleCount also
            // returns 0.
            return 0L;
        }
        SampleSeries.TimedIndex lastMarker = (SampleSeries.TimedIndex) getMarkers().get(getMarkers().size() - 1);
        long startTime = getStartTime();
        double sampleRate = getSampleRate();
        // Samples expected up to the last marker. For example, a marker 2,000,000 units after the
        // start at 250 Hz gives 500.
        int rel = (int) ((lastMarker.getTimestamp() - startTime) * sampleRate / 1000000L);
        // Buffered samples past the marker's index, floored at zero. For example, 500 plus 100 at
        // 250 Hz gives start + 2,400,000 - 1, which is the last unit before the next sample's
        // time.
        int sampleCountAfter = (int) Math.max(0.0d, super.getSampleCount() - lastMarker.getIndex());
        // The rate stays a double here, so a fractional rate is kept.
        return startTime + ((long) ((rel + sampleCountAfter) * 1000000L / sampleRate)) - 1L;
    }

    @Override
    public void addTimestamp(long timestamp) {
        if (isSessionLocked()) {
            throw new RuntimeException("This session is locked and thus no timestamps can be added to it");
        }
        // The marker ties the time to the newest sample counted in the total, so it should be
        // added right after that sample arrives; with no samples yet the index is -1.
        getMarkers().add(new SampleSeries.TimedIndex(super.getTotalSampleCount() - 1, timestamp));
    }

    @Override
    public int getSampleCount() {
        if (getMarkers().size() == 0) {
            return 0;
        }
        long endTime = getEndTime();
        long startTime = getStartTime();
        // Counts samples over the start-to-end span, rounding up. For example, a span of 2,399,999
        // units at 250 Hz gives ceil(599.99975) = 600.
        return (int) Math.ceil(((double) endTime - startTime) / 1.0E6d * getSampleRate());
    }

    @Override
    public double getSampleRate() {
        return getBaseFrequency();
    }

    @Override
    public long getTimestampAt(int n) {
        // Purely rate-based and ignores markers, e.g. index 250 at 250 Hz maps to start +
        // 1,000,000.
        return getStartTime() + ((long) ((n * 1000000L) / getSampleRate()));
    }

    @Override
    public double[] getSamples(int startIndex, int count, SampleSeries.InvalidDataPolicy readOptions) {
        if (count < 0) {
            throw new RuntimeException("length cannot be <0");
        } else if (count == 0) {
            return new double[0];
        } else {
            // The read lock is held for the whole read and released in finally, even when a branch
            // throws.
            getLock().readLock().lock();
            double[] buffer;
            try {
                buffer = new double[count];
                switch (readOptions) {
                    // Both policies run the same code. Positions before the start or before the
                    // buffer read as zero, while later gaps and the tail repeat the last value
                    // read.
                    case ZeroFillInvalidData:
                    case ExtendLastSampleIntoInvalidData:
                        int filled = 0;
                        // samples before the start of the recording read as zero
                        for (int index = startIndex; index < 0 && filled < count; index++) {
                            buffer[filled] = 0.0d;
                            filled++;
                        }
                        // samples no longer held by the buffer read as zero as well
                        int firstIndex = getBuffer().getStart();
                        for (int index = startIndex + filled; index < firstIndex && filled < count; index++) {
                            buffer[filled] = 0.0d;
                            filled++;
                        }
                        // Peeks at the first requested sample, or at the buffer's last sample when
                        // none remain, to get the value used to fill gaps before the next read.
                        getBuffer().seek(startIndex + filled);
                        double newValue;
                        if (getBuffer().available() > 0) {
                            try {
                                newValue = getBuffer().readDouble();
                            } catch (IOException e) {
                                e.printStackTrace();
                                newValue = 0.0d;
                            }
                        } else {
                            getBuffer().seek(getBuffer().getEnd() - 1);
                            try {
                                newValue = getBuffer().readDouble();
                            } catch (IOException e) {
                                e.printStackTrace();
                                newValue = 0.0d;
                            }
                        }
                        // Rewinds after the peek so the main loop starts at the first requested
                        // sample.
                        getBuffer().seek(startIndex + filled);
                        int offset = 0;
                        SampleSeries.TimedIndex target = null;
                        SampleSeries.TimedIndex[] indexMarkers = getMarkerArray();
                        int startPosition = getBuffer().getPosition();
                        // Rate-based time of the first real sample; markers are compared against
                        // this clock.
                        long startTime = getTimestampAt(startPosition);
                        // Last marker at or before that time, or -1; the loop arms the marker
                        // after it.
                        int markerIndex = TimestampSearch.searchTimestamps(searcher, indexMarkers, startTime);
                        while (filled < count) {
                            // Arms the next marker once the previous one has been handled.
                            if (target == null && indexMarkers.length > markerIndex + 1) {
                                markerIndex++;
                                target = indexMarkers[markerIndex];
                            }
                            // offset counts inserted positions (positive) and stepped-back
                            // positions (negative), so elapsed tracks output positions rather than
                            // buffer positions.
                            int elapsed = getBuffer().getPosition() + offset - startPosition;
                            long currentTime = ((long) (elapsed * 1000000L / getSampleRate())) + startTime;
                            // A marker takes effect when the reader reaches its index or the
                            // output clock reaches its time, whichever comes first.
                            if (target != null && (getBuffer().getPosition() == target.getIndex() || currentTime >= target.getTimestamp())) {
                                // align the output with the marker: fill a gap with the last value or step back on overlap
                                int gap = ((int) ((target.getTimestamp() - startTime) / 1000.0 / 1000.0 * getSampleRate())) - elapsed;
                                // gap is the output position where the marker's time belongs minus
                                // the current output position. For example, a marker 2,000,000
                                // units after the start at 250 Hz belongs at position 500, so at
                                // elapsed 480 twenty copies of the last value are written.
                                if (gap < 0) {

                                    // On overlap, filled moves back so that later reads overwrite
                                    // surplus samples, but it never moves before the start of the
                                    // output.
                                    int min = (int) Math.min(-gap, filled);
                                    filled -= min;
                                    offset -= min;
                                }
                                for (int i4 = 0; i4 < gap && filled < count; i4++) {
                                    buffer[filled] = newValue;
                                    offset++;
                                    filled++;
                                }
                                // Reading resumes at the marker's own sample once the output has
                                // been realigned.
                                getBuffer().seek(target.getIndex());
                                target = null;
                            }
                            // Leaves the loop when the buffer runs out; the remaining positions
                            // are filled below.
                            if (getBuffer().available() <= 0 || filled >= count) {
                                break;
                            }
                            try {
                                newValue = getBuffer().readDouble();
                                buffer[filled] = newValue;
                                filled++;
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // The remaining positions repeat the last value read, e.g. count 10 with 7
                        // filled gives 3 copies.
                        int remaining = count - filled;
                        switch (readOptions) {
                            case ZeroFillInvalidData:
                            case ExtendLastSampleIntoInvalidData:
                                if (count != 0) {
                                    for (int i5 = 0; i5 < remaining; i5++) {
                                        buffer[filled + i5] = newValue;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } finally {
                getLock().readLock().unlock();
            }
            return buffer;
        }
    }

    /**
     * Stateless helper; callers go through the static searchTimestamps and pass the shared
     * instance.
     */
    public static final class TimestampSearch {

        public TimestampSearch(DefaultConstructorMarker marker) {
            this();
        }

        public static final int searchTimestamps(TimestampSearch searcher, SampleSeries.TimedIndex[] array, long searchTimestamp) {
            return searcher.findIndexBefore(array, searchTimestamp);
        }

        private TimestampSearch() {
        }

        // Binary search for the last marker at or before the timestamp, -1 if there is none.
        private final int findIndexBefore(SampleSeries.TimedIndex[] markers, long timestamp) {
            if (markers.length == 0) {
                return -1;
            }
            int high = markers.length - 1;
            // A timestamp past the last marker maps to the last marker.
            if (markers[markers.length - 1].getTimestamp() < timestamp) {
                return markers.length - 1;
            }
            // Before the first marker, no marker is in effect.
            if (markers[0].getTimestamp() > timestamp) {
                return -1;
            }
            int low = 0;
            while (true) {
                if (high < low) {
                    return -1;
                }
                int mid = (low + high) / 2;
                // The last index has no successor to compare with, so it is returned directly,
                // e.g. for a timestamp equal to the last marker's time.
                if (mid == markers.length - 1) {
                    return markers.length - 1;
                }
                // Found when mid is at or before the timestamp and the next marker is after it;
                // this only works if the markers are sorted by timestamp.
                if (markers[mid].getTimestamp() <= timestamp && markers[mid + 1].getTimestamp() > timestamp) {
                    return mid;
                }
                if (markers[mid].getTimestamp() <= timestamp) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
        }
    }
}
