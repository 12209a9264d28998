/*
 * Stores the double samples of one recording session and converts between sample indices and
 * microsecond timestamps. append writes samples to a ChunkedDoubleReader under the write lock, and
 * readers take the read lock. addTimestamp records markers that pair the newest sample index with
 * a time, and the first marker anchors every time conversion. The effective rate is the nominal
 * frequency times a correction, recomputed from the markers when more than 30 s of timestamps have
 * passed since the last refresh. Until the first marker arrives, start, end and index/time
 * conversions return 0 and the session reports no data; lock() stops both append and addTimestamp.
 */
package app.sensor;

import app.device.ChunkedDoubleReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

public class SampleSession implements SampleSeries {

    public static final Companion companion = new Companion();

    /**
     * Indices are absolute: getStart is the first retained sample and getEnd serves as the total
     * sample count.
     */
    private final ChunkedDoubleReader buffer;

    /**
     * Markers in arrival order, each pairing the index of the last sample appended at that moment
     * with its timestamp.
     */
    private final List markers;
    private final double frequency;
    /**
     * Starts at 1.0, so the nominal frequency is used until at least two markers exist and a
     * refresh has run.
     */
    private double correction;
    private final ReentrantReadWriteLock rwLock;

    /**
     * Starts at 0, so the first marker whose timestamp is above 30,000,000 triggers a refresh.
     */
    private long lastRefreshTime;
    private boolean locked;

    // Ratio of the sample rate measured between the middle and the last marker to the nominal frequency.
    private final double computeCorrection() {
        TimedIndex[] indices = getMarkerArray();
        if (indices.length <= 1) {
            return 1.0;
        }
        int length = indices.length;
        // Two markers use the first one, and five markers use index 5/2 = 2. Example: 510 samples
        // between the two markers over 2,000,000 µs at 250 Hz nominal gives 510 / 2 / 250 = 1.02.
        TimedIndex tStart = (TimedIndex) this.markers.get(length == 2 ? 0 : length / 2);
        TimedIndex tStop = (TimedIndex) this.markers.get(length - 1);
        int samples = tStop.getIndex() - tStart.getIndex();
        if (samples == 0) {
            return 1.0;
        }
        return samples / ((tStop.getTimestamp() - tStart.getTimestamp()) / 1E06) / this.frequency;
    }

    private boolean hasMarkers() {
        return markers.size() > 0;
    }

    @Override
    public long getStartTime() {
        if (!hasMarkers()) {
            return 0;
        }

        double f = getSampleRate();

        TimedIndex m = ((TimedIndex)markers.get(0));
        // Extrapolates back from the first marker. For a marker at index 499, time 10,000,000 and
        // 250 Hz: 10,000,000 − 499·1,000,000/250 = 8,004,000.
        return m.getTimestamp() - (long)(m.getIndex() * 1000000L / f);
    }

    @Override
    public long getEndTime() {
        if (!hasMarkers()) {
            return 0;
        }

        double f = getSampleRate();
        // 1000 samples at 250 Hz span 4,000,000 µs, so the end is start + 3,999,999, the last
        // microsecond still covered.
        return getStartTime() + (long)(getSampleCount() * 1000000L / f) - 1;
    }

    /**
     * Returns true only when markers exist and at least one sample is stored.
     */
    @Override
    public boolean hasData() {
        if (!hasMarkers()) {
            return false;
        }
        return getSampleCount() > 0;
    }

    @Override
    public int indexAt(long timestamp) {
        if (!hasMarkers()) {
            return 0;
        }

        long diff = timestamp - getStartTime();
        // Truncates toward zero, so a time less than one sample before the start still maps to 0,
        // and earlier times map to negative indices.
        return (int)(diff * getSampleRate() / 1000000);
    }

    @Override
    public void addTimestamp(long timestamp) {
        // Once lock() has run, no marker can be added.
        if(locked) {
            throw new RuntimeException("This session is locked and thus no timestamps can be added to it");
        }
        // The index is the count minus one, so a marker added before any sample carries index −1.
        markers.add(new TimedIndex(getTotalSampleCount()-1, timestamp));
        if (timestamp > lastRefreshTime + 30000000L) {
            correction = computeCorrection();
            lastRefreshTime = timestamp;
        }
    }

    @Override
    public int compareTime(long timestamp) {
        // Returns 1 after the end, −1 before the start and 0 within [start, end]; SessionList's
        // binary search depends on this sign convention.
        if (timestamp > getEndTime()) {
            return 1;
        } else return (timestamp < getStartTime() ? -1 : 0);
    }

    @Override
    public double getSampleRate() {
        return frequency * correction;
    }

    @Override
    public double getRateCorrection() {
        return correction;
    }

    @Override
    public int getFirstIndex() {
        rwLock.readLock().lock();

        try {
            return buffer.getStart();
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public long getTimestampAt(int index) {
        if (!hasMarkers()) {
            return 0;
        }

        // Measured from the session start: index 250 at 250 Hz gives start + 1,000,000.
        long i = (long)((double)index * 1000000.0 / getSampleRate());
        return getStartTime() + i;
    }

    @Override
    public double[] getSamples(int startIndex, int length, InvalidDataPolicy readOptions) {
        if (length < 0) {
            throw new RuntimeException("length cannot be <0");
        }

        double[] samples = null;

        rwLock.readLock().lock();
        try {
            // The result is built in three parts: leading zeros for positions below 0 or below the
            // first retained sample, then samples read from the buffer, then a tail set by
            // readOptions for what the buffer could not supply. Example: startIndex −3, length 10,
            // buffer 0..5 gives 3 zeros, 5 samples and a 2-value tail.
            samples = new double[length];

            int invalidStart = 0;
            if (startIndex < 0) {
                for(int i = startIndex; (i < 0) && (invalidStart < length); i++, invalidStart++) {
                    samples[invalidStart] = 0.0;
                }
            }

            // Positions below the buffer start were discarded and are zero-filled like negative
            // ones.
            int end = buffer.getStart();
            while((startIndex + invalidStart) < end && invalidStart < length) {
                samples[invalidStart] = 0.0;
                invalidStart++;
            }

            // Clamping to the buffer end keeps the seek in range; if the read throws, read stays 0
            // and everything after the leading part counts as the invalid tail.
            int realStart = (int)Math.min(startIndex + invalidStart, buffer.getEnd());
            buffer.seek(realStart);
            int read = 0;
            try {
                read = buffer.read(samples, invalidStart, length - invalidStart);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // invalidEnd is the first position not filled by leading zeros or real data.
            int invalidEnd = invalidStart + read;
            int invalidLen = length - invalidEnd;
            switch (readOptions) {
                // Repeats the last filled value, whether a real sample or a leading zero, or uses
                // 0.0 when nothing precedes the tail.
                case ExtendLastSampleIntoInvalidData:
                    if (samples.length != 0) {
                        double lastVal = 0.0;
                        if (invalidEnd > 0) {
                            lastVal = samples[(int)Math.max(invalidEnd - 1, 0.0)];
                        }
                        for (int i = 0; i < invalidLen; i++) {
                            samples[invalidEnd + i] = lastVal;
                        }
                    }
                    break;
                case ZeroFillInvalidData:
                    for (int i = 0; i < invalidLen; i++) {
                        samples[invalidEnd + i] = 0.0;
                    }
            }

        } finally {
            rwLock.readLock().unlock();
        }

        return samples;
    }

    @Override
    public void discardBefore(int start) {
        // Drops samples before start. getFirstIndex then reports the first retained index.
        rwLock.writeLock().lock();
        try {
            buffer.discardBefore(start);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void lock() {
        // Locks permanently: append and addTimestamp throw afterwards, and isLocked reports true.
        locked = true;
    }


    @Override
    public int getTimestampCount() {
        return markers.size();
    }

    @Override
    public void append(@NotNull double[] newData) {
        if (locked) {
            // The lock check comes before taking the write lock, so a locked session throws
            // without blocking readers.
            throw new RuntimeException("This session is locked and thus no more data can be added to it");
        }

        rwLock.writeLock().lock();
        try {
            buffer.append(newData);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public int getSampleCount() {
        // Before the first marker, stored samples are hidden from this count; getTotalSampleCount
        // still reports them.
        if (!hasMarkers()) {
            return 0;
        }

        return getTotalSampleCount();
    }

    protected final int getTotalSampleCount() {
        rwLock.readLock().lock();

        try {
            return buffer.getEnd();
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @NotNull
    @Override
    public String toString() {
        String format = "startTime: %d, stopTime: %d, samples: %d, freq: %.2f, actualSamples: %d";
        Locale locale = Locale.US;
        // Shows both counts, so samples appended before the first marker appear only in
        // actualSamples.
        Object[] args = new Object[]{getStartTime(), getEndTime(), getSampleCount(), getSampleRate(), getTotalSampleCount()};
        String result = String.format(locale, format, Arrays.copyOf(args, args.length));
        return result;
    }

    @NotNull
    protected final ChunkedDoubleReader getBuffer() {
        return this.buffer;
    }

    @NotNull
    protected final List getMarkers() {
        return this.markers;
    }

    public SampleSession(double baseFrequency) {
        frequency = baseFrequency;
        buffer = new ChunkedDoubleReader();
        // Synchronized because addTimestamp adds markers without taking rwLock.
        markers = Collections.synchronizedList(new ArrayList());
        rwLock = new ReentrantReadWriteLock();
        correction = 1.0;
    }

    @NotNull
    public TimedIndex[] getMarkerArray() {
        // Returns a snapshot array; markers added later do not appear in it.
        return (TimedIndex[])markers.toArray(new TimedIndex[0]);
    }

    protected final double getBaseFrequency() {
        return frequency;
    }

    protected final boolean isSessionLocked() {
        return locked;
    }

    @NotNull
    protected final ReentrantReadWriteLock getLock() {
        return rwLock;
    }

    public static final class Companion {

        private Companion() {
        }

    }

}
