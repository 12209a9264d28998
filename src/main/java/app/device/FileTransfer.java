package app.device;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.signal.FileTransferCache;
import app.signal.FileTransferCache.FileState.TransitState;

/**
 * Waits on the main thread for files queued through FileTransferCache.uploadFile. The callback
 * gets each file's outgoing state once none is Requested any more, or after TIMEOUT_MS with the
 * states as they are then.
 */
public final class FileTransfer {
    private static final long POLL_INTERVAL_MS = 100L;
    private static final long TIMEOUT_MS = 30000L;

    private final String[] filenames;
    private final Callback callback;
    private final boolean saved;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::check;
    private long deadline;
    private boolean cancelled;

    public interface Callback {
        void onTransferStarted(String[] filenames);

        /** saved is the flag given to the constructor. */
        void onTransferFinished(String[] filenames, TransitState[] transitStates, boolean saved);
    }

    public FileTransfer(String[] filenames, Callback callback, boolean saved) {
        this.filenames = filenames;
        this.callback = callback;
        this.saved = saved;
    }

    public final void start() {
        this.deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
        this.callback.onTransferStarted(this.filenames);
        this.handler.post(this.poll);
    }

    /** No callback follows a cancel. */
    public final void cancel() {
        this.cancelled = true;
        this.handler.removeCallbacks(this.poll);
    }

    private void check() {
        if (this.cancelled) {
            return;
        }
        TransitState[] states = new TransitState[this.filenames.length];
        boolean waiting = false;
        for (int i = 0; i < this.filenames.length; i++) {
            states[i] = FileTransferCache.instance.getOutgoingState(this.filenames[i]).getState();
            waiting |= states[i] == TransitState.Requested;
        }
        if (waiting && SystemClock.uptimeMillis() < this.deadline) {
            this.handler.postDelayed(this.poll, POLL_INTERVAL_MS);
            return;
        }
        this.callback.onTransferFinished(this.filenames, states, this.saved);
    }
}
