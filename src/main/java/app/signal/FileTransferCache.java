/*
 * Keeps a private cache directory of transferred files and the transfer state of each file name,
 * in one map for incoming files and one for outgoing files. writeChunk appends incoming chunks to
 * a tmp_ file and, on an empty chunk, renames it to the final name and marks it Done. requestFile
 * marks a name Requested before asking the service client for it, and setFileTransferFailed
 * records errors. uploadFile splits outgoing data into numbered commands on a bounded queue
 * exposed by getChunkQueue, and setPutFileResult records the replies. File names are checked to
 * resolve inside the cache directory before a file is written, renamed or read.
 */
package app.signal;

import device.packet.DevicePacket;
import device.packet.FilePacket;

import app.protocol.AuthenticateCommand;
import app.serial.DeviceServiceClient;

import com.talrorex.mobile.NoxApplication;

import logging.Logger;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public final class FileTransferCache {

    /**
     * Shared instance; all state lives in static fields, so every caller sees the same maps, queue
     * and directory.
     */
    public static final FileTransferCache instance = new FileTransferCache();

    /**
     * Bounded to 65535 entries, so uploadFile's offer returns false instead of blocking once the
     * queue is full.
     */
    private static final LinkedBlockingQueue chunkQueue = new LinkedBlockingQueue<>(65535);
    /**
     * Keyed by file name; synchronizedMap makes single calls atomic, and the get-then-put updates
     * below also lock the map itself so the pair runs as one step.
     */
    private static final Map<String, FileState> incomingStates = Collections.synchronizedMap(new HashMap<>());
    /**
     * Written by uploadFile and setPutFileResult and read by getOutgoingState; it is separate from
     * the incoming map, so one name can have a different state in each.
     */
    private static final Map<String, FileState> outgoingStates = Collections.synchronizedMap(new HashMap<>());

    /**
     * Resolved once at class load through the application context; it relies on instance already
     * existing, which holds because static fields initialise in declaration order.
     */
    private static final File cacheDir = instance.getCacheDir(NoxApplication.Companion.getInstance());

    private FileTransferCache() { }

    /**
     * Forgets the incoming state of filename and deletes any cache entry whose name matches it
     * exactly, so a tmp_ file for that name is not matched. If listFiles returns null, only the
     * state is removed.
     */
    private final void flushFile(String filename) {
        File[] files = cacheDir.listFiles();
        Map<String, FileState> incomingFileStates = incomingStates;
        synchronized (incomingFileStates) {
            Logger.log.debug("[FILESTATE][flushFile] Removing %s from file states", filename);
            incomingFileStates.remove(filename);
        }
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(filename)) {
                    file.delete();
                }
            }
        }
    }

    private final File getCacheDir(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; Android creates the directory, under an app_ prefix,
        // when it is missing.
        File dir = context.getDir("cached_files", 0);
        return dir;
    }

    /**
     * Canonical paths resolve .. segments and links, so a name such as ../x fails the prefix test,
     * and the appended separator keeps a sibling directory whose name merely starts with the same
     * text from matching. An IOException while resolving counts as outside.
     */
    private static boolean isInCacheDir(File file) {
        try {
            String base = cacheDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames the written temporary file to filename and marks the incoming state Done, creating
     * the record if none exists. uploadFile also calls this, so an uploaded file gets an incoming
     * Done state as well. A name escaping the directory deletes the temporary file and records
     * nothing.
     */
    private final void moveTmpFile(File file, String filename) {
        File target = new File(cacheDir, filename);
        if (!isInCacheDir(target)) {
            Logger.log.error("Ignoring file name outside cache directory (%s).", new Object[]{filename});
            file.delete();
            return;
        }
        file.renameTo(target);
        Map<String, FileState> incomingFileStates = incomingStates;
        synchronized (incomingFileStates) {
            Logger.Companion logger = Logger.log;
            FileState info = incomingFileStates.get(filename);
            if (info == null) {
                info = new FileState(FileState.TransitState.Done);
            }
            info.setState(FileState.TransitState.Done);
            logger.debug("[FILESTATE][run] Putting %s incoming state to %s", filename, info.getState().toString());
            incomingFileStates.put(filename, info);
        }
    }

    public final void writeChunk(DevicePacket packet) {
        FileOutputStream fileOutputStream = null;
        FilePacket chunk = (FilePacket) packet;
        File f =  new File(cacheDir, String.format("tmp_%s", chunk.fileName));
        // Both paths are checked because the final name is used later by moveTmpFile when the end
        // marker arrives.
        if (!isInCacheDir(f) || !isInCacheDir(new File(cacheDir, chunk.fileName))) {
            Logger.log.error("Ignoring chunk for file name outside cache directory (%s).", new Object[]{chunk.fileName});
            return;
        }
        // Once a transfer has failed, its remaining chunks are ignored.
        if (getIncomingState(chunk.fileName).getState() == FileState.TransitState.Failed) {
            return;
        }

        try {
            // A fileId of 0 truncates the file, so chunk 0 restarts a transfer; every other id
            // appends in arrival order, with no check that ids are consecutive.
            fileOutputStream = new FileOutputStream(f,(chunk.fileId != 0));
            fileOutputStream.write(chunk.fileData);
            fileOutputStream.close();
            Logger.log.debug("Wrote chunk %d to '%s'", chunk.fileId, f.getAbsoluteFile());

            byte[] bytes = chunk.fileData;
            // an empty chunk marks the end of the transfer
            if (bytes.length == 0) {
                String name = chunk.fileName;
                // The plain file name is passed, not the tmp_ path, so the finished file becomes
                // readable through readFile under that name.
                moveTmpFile(f, name);
                Logger.log.debug("Moved tmp file to %s", f.getAbsoluteFile());
            }
        } catch (IOException e) {
            // Write errors are printed, the partial file is removed and the transfer is recorded
            // as Failed.
            e.printStackTrace();
            f.delete();
            setFileTransferFailed(chunk.fileName, -1);
        } finally {
            // On success the stream is already closed and closing again has no effect; this covers
            // the path where write threw.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * requireNonNull throws NullPointerException when the directory cannot be listed, before any
     * state is cleared. Clearing the chunk queue also drops upload chunks not yet taken from it.
     */
    public final void flushAll() {
        File[] files = cacheDir.listFiles();

        for (File file : Objects.requireNonNull(files)) {
            file.delete();
        }

        Logger.log.debug("[FILESTATE][flushAll] Clearing file states");
        Map<String, FileState> states = incomingStates;
        synchronized(states) {
            states.clear();
        }

        states = outgoingStates;
        synchronized(states) {
            states.clear();
        }

        this.chunkQueue.clear();
    }

    /**
     * Returns null for a name outside the cache directory or on any I/O error, including a missing
     * file, which FileInputStream reports as FileNotFoundException. The buffer is sized from the
     * length before reading, so if the file ends early the remaining bytes stay zero.
     * Synchronized, so reads run one at a time.
     */
    public final synchronized byte[] readFile(String fileName) {
        File file = new File(cacheDir, fileName);
        if (!isInCacheDir(file)) {
            return null;
        }
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            FileInputStream buf = new FileInputStream(file);

            try {
                // read until the buffer is full or the file ends early
                for (int read = 0, n; read < size && (n = buf.read(bytes, read, size - read)) >= 0; read += n) {
                }
            } finally {
                try {
                    buf.close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
            return null;
        }
        return bytes;
    }

    /**
     * The queue filled by uploadFile; its items are AuthenticateCommand chunks in the order they
     * were offered, each file ending with an empty chunk.
     */
    public final LinkedBlockingQueue getChunkQueue() {
        return chunkQueue;
    }

    /**
     * An unknown name yields a fresh NotStarted record that is not stored, so changing it does not
     * affect the map.
     */
    public final FileState getIncomingState(String filename) {
        FileState stateObj = incomingStates.get(filename);
        if (stateObj == null) {
            stateObj = new FileState(FileState.TransitState.NotStarted);
        }
        return stateObj;

    }

    /**
     * Same rule as getIncomingState, applied to the outgoing map.
     */
    public final FileState getOutgoingState(String filename) {
        FileState stateObj = outgoingStates.get(filename);
        if (stateObj == null) {
            stateObj = new FileState(FileState.TransitState.NotStarted);
        }
        return stateObj;
    }

    /**
     * Fetches only a name with no record or one that is Requested or NotStarted; Done and Failed
     * count as cache hits, so a failed name is not requested again until its state is removed, for
     * example by flushAll. flushFile drops any old copy and state before the state becomes
     * Requested and the client is asked.
     */
    public final void requestFile(DeviceServiceClient serviceMessageHandler, String filename) {
        Map<String, FileState> stateMap = incomingStates;
        FileState info = stateMap.get(filename);
        if (info == null || (info.getState() != FileState.TransitState.Done && info.getState() != FileState.TransitState.Failed)) {
            flushFile(filename);

            synchronized (stateMap) {
                Logger.Companion logger = Logger.log;
                FileState newInfo = new FileState(FileState.TransitState.Requested);
                logger.debug("[FILESTATE][requestFile] Putting %s state to %s", filename, newInfo.getState().toString());
                incomingStates.put(filename, newInfo);
            }
            serviceMessageHandler.requestFile(filename);
        } else {
            // file is already done or failed, nothing to request
            Logger.Companion logger = Logger.log;
            logger.debug("[FILESTATE][requestFile] Got file cache hit (%s, status: %s)", filename, info.getState());
        }
    }

    /**
     * Marks a name Failed with the given code, creating a record if none exists; writeChunk passes
     * -1 after a write error. Once Failed, writeChunk drops every later chunk for that name.
     */
    public final void setFileTransferFailed(String filename, int errorCode) {
        Map<String, FileState> fileStates = incomingStates;
        synchronized (fileStates) {
            FileState info = fileStates.get(filename);
            if (info == null) {
                info = new FileState(FileState.TransitState.Failed);
            }
            if (info.getState() == FileState.TransitState.Failed) {
                Logger.log.debug("[FILESTATE][setFileTransferFailed] Can't find record for %s", filename);
            }
            info.setState(FileState.TransitState.Failed);
            info.setErrorCode(errorCode);
            FileState updatedFileStates = info;
            Logger.log.debug("[FILESTATE][setFileTransferFailed] Putting %s state to %s", filename, updatedFileStates.getState().toString());
            fileStates.put(filename, updatedFileStates);
        }
    }

    /**
     * Code 0 with isFinal gives Done, code 0 otherwise gives Requested, and any other code gives
     * Failed. A Failed record is never changed again; for example replies 0 not final, then 5,
     * then 0 final end as Failed with code 5.
     */
    public final void setPutFileResult(String filename, int errorCode, boolean isFinal) {
        Map<String, FileState> stateMap = outgoingStates;
        synchronized (stateMap) {
            FileState info = stateMap.get(filename);

            if (info == null || info.getState() != FileState.TransitState.Failed) {
                if (info == null) {
                    info = new FileState(FileState.TransitState.Failed);
                }
                if (errorCode == 0) {
                    if (isFinal) {
                        info.setState(FileState.TransitState.Done);
                    } else {
                        info.setState(FileState.TransitState.Requested);
                    }
                } else {
                    info.setState(FileState.TransitState.Failed);
                }
                info.setErrorCode(errorCode);

                Logger.log.debug("[FILESTATE][setPutFileResult] Putting %s outgoing state to %s", filename, info.getState().toString());
                stateMap.put(filename, info);
            }
        }
    }

    /**
     * Splits data into chunks of at most AuthenticateCommand.maxChunkSize bytes, numbered from 0. For
     * example, 10 bytes with a chunk size of 4 give chunks 0, 1 and 2 of 4, 4 and 2 bytes, then an
     * empty chunk 3.
     */
    public final void uploadFile(byte[] data, String filename) {
        byte[] curChunk;

        Logger.log.verbose("FILE UPLOAD: %s with chunk length: %d", filename, AuthenticateCommand.maxChunkSize);
        Map<String, FileState> stateMap = outgoingStates;
        // Set to Requested before any chunk is queued; if queuing fails it stays Requested, since
        // only setPutFileResult changes it later.
        stateMap.put(filename, new FileState(FileState.TransitState.Requested));
        int ptr = 0;
        int i = 0;
        boolean added = true;
        for (; ptr < data.length; i++) {
            Logger.Companion logger = Logger.log;
            // The chunk length is the smaller of maxChunkSize and the bytes still left, so only
            // the last data chunk can be shorter.
            curChunk = new byte[(int)Math.min((double) AuthenticateCommand.maxChunkSize, (double)(data.length - ptr))];
            logger.verbose("curChunk size: %d", curChunk.length);
            System.arraycopy(data, ptr, curChunk, 0, curChunk.length);
            // offer does not wait, so a full queue ends the loop early and leaves the chunks
            // already queued in place.
            added = this.chunkQueue.offer(new AuthenticateCommand(i, filename, curChunk));
            if (!added) {
                break;
            }
            ptr += curChunk.length;
        }

        // an empty chunk marks the end of the file
        LinkedBlockingQueue queue = this.chunkQueue;
        curChunk = new byte[0];
        // The end marker takes the next index i and is not offered at all when an earlier offer
        // failed.
        added = added && queue.offer(new AuthenticateCommand(i, filename, curChunk));
        // When a chunk or the end marker cannot be queued, the file is not saved to the cache.
        if (!added) {
            Logger.log.error("No space left in outgoing file queue, discarding file (%s).", new Object[]{filename});
        } else {
            try {
                Random idGen = new Random();
                // The data is written under a random tmp_ name and renamed afterwards, so the
                // final name appears only after the write finished.
                File file = new File(this.cacheDir, String.format(Locale.US, "tmp_%d", idGen.nextInt()));
                FileOutputStream out = new FileOutputStream(file, false);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                Logger.log.debug("[FILESTATE][uploadFile] Saving outgoing file %s to cache", filename);
                this.moveTmpFile(file, filename);
            } catch (IOException e) {
                // Removes the cache file and incoming state under filename; the randomly named
                // temporary file does not match that name and is left as it is.
                this.flushFile(filename);
            }
        }
    }
    /**
     * Mutable transfer record; records stored in the maps are updated in place while the map's
     * lock is held. errorCode starts at -1 until a setter changes it.
     */
    public static final class FileState {
        private TransitState state;
        private int errorCode;

        public FileState(TransitState transitState) {
            this.state = transitState;
            this.errorCode = -1;
        }

        public final TransitState getState() {
            return this.state;
        }

        public final void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public final void setState(TransitState state) {
            this.state = state;
        }

        public enum TransitState {
            Requested,
            Done,
            Failed,
            NotStarted;
        }

    }

}
