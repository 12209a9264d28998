/*
 * Series list for a referential signal that mirrors the main signal's session list. Each main
 * session is wrapped lazily in a ReferenceSignalSession. The overridden reads (start and end time,
 * hasData, getSeries, getSeriesBetween, getCount) each sync first, so newly recorded main sessions
 * appear before the superclass answers from its own list. addSeries throws, so callers cannot
 * insert sessions that would break the position-by-position match with the main list.
 */
package app.sensor;

import java.util.ArrayList;

public final class ReferenceSignalSessions extends SessionList {

    private final Channel mainSignal;

    private final Channel referenceSignal;

    public ReferenceSignalSessions(Channel mainSignal, Channel referenceSignal) {
        super();
        this.mainSignal = mainSignal;
        this.referenceSignal = referenceSignal;
    }

    // Wraps any sessions of the main signal that have no referential counterpart yet.
    private final void syncReferenceSessions() {
        ArrayList<SampleSeries> newSessionList = null;
        int firstIndex = 0;
        // The wrappers are built under the read lock only. The write lock is taken afterwards just
        // to append them, so building them does not block other readers.
        getLock().readLock().lock();
        try {
            int myLast = getSessionList().size();
            firstIndex = myLast;
            int last = this.mainSignal.getSamples().getCount();
            // Main sessions not yet wrapped; zero or a negative count means nothing needs adding.
            int rest = last - myLast;
            if (rest > 0) {
                ArrayList<SampleSeries> newSessions = new ArrayList<>();
                for (int i = 0; i < rest; i++) {
                    SampleSeries series = this.mainSignal.getSamples().getSeries(myLast + i);
                    Channel reference = this.referenceSignal;
                    newSessions.add(new ReferenceSignalSession(series, reference));
                }
                newSessionList = newSessions;
            }

        } finally {
            getLock().readLock().unlock();
        }

        if (newSessionList != null) {
            getLock().writeLock().lock();
            try {
                // Another reader may have appended some of these positions in the meantime.
                int done = Math.max(getSessionList().size() - firstIndex, 0);
                // For example, with firstIndex 3 and two prepared wrappers, a list that has
                // already grown to 4 gives done 1, so only the second wrapper is appended.
                if (done < newSessionList.size()) {
                    getSessionList().addAll(newSessionList.subList(done, newSessionList.size()));
                }
            } finally {
                getLock().writeLock().unlock();
            }
        }
    }

    @Override
    public long getStartTime() {
        syncReferenceSessions();
        return super.getStartTime();
    }

    @Override
    public long getEndTime() {
        syncReferenceSessions();
        return super.getEndTime();
    }

    @Override
    public boolean hasData() {
        syncReferenceSessions();
        return super.hasData();
    }

    @Override
    public SampleSeries getSeries(int n) {
        syncReferenceSessions();
        return super.getSeries(n);
    }

    @Override
    public void addSeries(SampleSeries session) {
        throw new RuntimeException("Sessions should newer be added to referential signals");
    }

    @Override
    public ArrayList getSeriesBetween(long startTime, long endTime) {
        syncReferenceSessions();
        return super.getSeriesBetween(startTime, endTime);
    }

    @Override
    public int getCount() {
        syncReferenceSessions();
        return super.getCount();
    }
}
