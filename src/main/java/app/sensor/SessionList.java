/*
 * Keeps sample series in the order they are added and finds the ones that cover a time range.
 * addSeries appends under the write lock, and queries hold the read lock. findSessionIndex runs a
 * binary search on each series' compareTime, so sessions must be added in time order. hasData
 * caches a true result, so once any session has data the list keeps reporting data.
 */
package app.sensor;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

public class SessionList implements SampleSeriesList {

    /**
     * Set the first time hasData finds data; no shown code clears it.
     */
    private boolean dataAvailable;

    // Binary search for the session containing the timestamp.
    private final int findSessionIndex(long timestamp) {
        rwLock.readLock().lock();
        try {
            // −1 is returned only when no session has data; the read lock is reentrant, so hasData
            // can run while it is held.
            if (!hasData()) {
                return -1;
            }

            int start = 0;
            int stop = sessions.size() - 1;

            boolean found = false;
            int index = -1;
            while (start < stop) {
                // With sessions [0,9], [20,29], [40,49] and timestamp 25, the first probe is index
                // 1, compareTime is 0, and the search ends there. For 15, the probes are 1 (−1,
                // stop = 1) and then 0 (1, start = 1).
                index = (start + stop) / 2;
                int s = ((SampleSeries) this.sessions.get(index)).compareTime(timestamp);
                if (s < 0) {
                    stop = index;
                } else if (s > 0) {
                    start = index + 1;
                } else {
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (this.sessions.size() < start) {
                    if (((SampleSeries) this.sessions.get(start)).compareTime(timestamp) > 0) {
                        start++;
                    }
                }

                // When no session contains the time, start is the first session that does not end
                // before it, or the last index: 15 gives 1 and 60 gives 2.
                index = start;
            }

            return index;
        } finally {
            rwLock.readLock().unlock();
        }
    }
    @Override
    public long getStartTime() {
        rwLock.readLock().lock();
        try {
            // Uses the first session even if it has no data; on an empty list, ArrayList.get(0)
            // throws IndexOutOfBoundsException.
            return ((SampleSeries) sessions.get(0)).getStartTime();
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public long getEndTime() {
        rwLock.readLock().lock();

        try {
            int size = this.sessions.size();
            int stopIndex = -1;

            // last session that holds data
            for (int i = 0; i < size; i++) {
                // Scans from the last session backwards.
                if (((SampleSeries) sessions.get(size - i - 1)).hasData()) {
                    stopIndex = size - i - 1;
                    break;
                }
            }

            // Returns 0 when no session holds data.
            return stopIndex > -1 ? ((SampleSeries) sessions.get(stopIndex)).getEndTime() : 0L;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public boolean hasData() {
        // A cached true returns at once; otherwise the scan stops at the first session with data.
        if (dataAvailable) return true;

        int i = 0;
        int length = sessions.size();
        while (i < length) {
            if (((SampleSeries) sessions.get(i)).hasData()) {
                dataAvailable = true;
                return true;
            }
            i += 1;
        }

        return false;
    }

    @Override
    public SampleSeries getSeries(int index) {
        rwLock.readLock().lock();
        try {
            return (SampleSeries) sessions.get(index);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public void addSeries(@NotNull SampleSeries newSession) {
        rwLock.writeLock().lock();
        try {
            sessions.add(newSession);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @NotNull
    @Override
    public ArrayList getSeriesBetween(long start, long stop) {
        // Equal start and stop are allowed and select the session or sessions around that single
        // time.
        if (stop < start) {
            throw new IllegalArgumentException("start should be less than or equal to stop");
        }

        if (!hasData()) {
            return new ArrayList();
        } else {
            rwLock.readLock().lock();

            try {
                int startIndex = findSessionIndex(start);
                int stopIndex = findSessionIndex(stop);
                if (startIndex < 0 || stopIndex < 0) {
                    return new ArrayList();
                }

                // Keeps both indices inside the list before they are used with get.
                if (startIndex >= sessions.size()) {
                    startIndex = sessions.size() - 1;
                }

                if (stopIndex >= sessions.size()) {
                    stopIndex = sessions.size() - 1;
                }


                SampleSeries series = getSeries(startIndex);
                // If start falls before the chosen session's first sample, as in a gap, the
                // previous session is included too. With the sessions above, start 15 and stop 25
                // select sessions 0 and 1.
                if ( series.getTimestampAt(0) > start && startIndex > 0) {
                    startIndex--;
                }

                // Both ends are inclusive, so equal indices give one session.
                int count = stopIndex - startIndex + 1;
                ArrayList sessionList = new ArrayList();
                for (int i = 0; i < count; ++i) {
                    sessionList.add(sessions.get(startIndex + i));
                }

                return sessionList;
            } finally {
                rwLock.readLock().unlock();
            }
        }
    }

    @Override
    public int getCount() {
        rwLock.readLock().lock();
        try {
            return sessions.size();
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @NotNull
    protected final ArrayList getSessionList() {
        return this.sessions;
    }

    @NotNull
    protected final ReentrantReadWriteLock getLock() {
        return this.rwLock;
    }

    @NotNull
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    @NotNull
    private ArrayList sessions;

    public SessionList() {
        this.sessions = new ArrayList();
    }
}
