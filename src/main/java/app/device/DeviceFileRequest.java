package app.device;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.signal.FileTransferCache;
import app.signal.FileTransferCache.FileState.TransitState;

/**
 * Waits on the main thread for files asked for through FileTransferCache.requestFile. Once every
 * file is Done or Failed, onFilesReceived gets the cached contents (null for a file the recorder
 * does not hold). After TIMEOUT_MS, onFilesReceived gets what is there, null for the files still on
 * their way, or onFilesFailed when none arrived.
 */
public final class DeviceFileRequest {
    private static final long POLL_INTERVAL_MS = 100L;
    private static final long TIMEOUT_MS = 30000L;

    private final String[] filenames;
    private final FileListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::check;
    private long deadline;
    private boolean cancelled;

    public interface FileListener {
        default void onRequested(String[] filenames) {
        }

        void onFilesReceived(String[] filenames, byte[][] fileContents);

        default void onFilesFailed(String[] filenames) {
        }
    }

    public DeviceFileRequest(String[] filenames, FileListener listener) {
        this.filenames = filenames;
        this.listener = listener;
    }

    public final void start() {
        this.deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
        this.listener.onRequested(this.filenames);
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
        FileTransferCache cache = FileTransferCache.instance;
        boolean waiting = false;
        boolean anyDone = false;
        for (String name : this.filenames) {
            TransitState state = cache.getIncomingState(name).getState();
            if (state == TransitState.Done) {
                anyDone = true;
            } else if (state != TransitState.Failed) {
                waiting = true;
            }
        }
        if (waiting && SystemClock.uptimeMillis() < this.deadline) {
            this.handler.postDelayed(this.poll, POLL_INTERVAL_MS);
            return;
        }
        if (waiting && !anyDone) {
            this.listener.onFilesFailed(this.filenames);
            return;
        }
        byte[][] contents = new byte[this.filenames.length][];
        for (int i = 0; i < this.filenames.length; i++) {
            if (cache.getIncomingState(this.filenames[i]).getState() == TransitState.Done) {
                contents[i] = cache.readFile(this.filenames[i]);
            }
        }
        this.listener.onFilesReceived(this.filenames, contents);
    }
}
