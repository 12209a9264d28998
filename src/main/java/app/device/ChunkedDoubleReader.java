package app.device;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Growable store of doubles kept in fixed-size chunks, read through a position like a stream.
 * Indices are absolute: they keep counting from the first value ever appended, also after
 * discardBefore has dropped the oldest values. getStart is the first index still held, getEnd one
 * past the last.
 */
public final class ChunkedDoubleReader {
    private static final int CHUNK_SIZE = 4096;
    private final ArrayList chunks = new ArrayList();
    /** Absolute index of the first value of chunks.get(0). */
    private int chunkBase;
    private int start;
    private int end;
    private int position;

    public final void append(double[] values) {
        for (double value : values) {
            int offset = end - chunkBase;
            if (offset / CHUNK_SIZE >= chunks.size()) {
                chunks.add(new double[CHUNK_SIZE]);
            }
            ((double[]) chunks.get(offset / CHUNK_SIZE))[offset % CHUNK_SIZE] = value;
            end++;
        }
    }

    /** Drops the values before index; chunks holding only dropped values are freed. */
    public final void discardBefore(int index) {
        start = Math.max(start, Math.min(index, end));
        while (chunks.size() > 1 && start - chunkBase >= CHUNK_SIZE) {
            chunks.remove(0);
            chunkBase += CHUNK_SIZE;
        }
        position = Math.max(position, start);
    }

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }

    public final int getPosition() {
        return position;
    }

    /** Moves the read position, kept within getStart()..getEnd(). */
    public final void seek(int index) {
        position = Math.max(start, Math.min(index, end));
    }

    public final int available() {
        return end - position;
    }

    public final double readDouble() throws IOException {
        if (position >= end) {
            throw new EOFException();
        }
        int offset = position - chunkBase;
        position++;
        return ((double[]) chunks.get(offset / CHUNK_SIZE))[offset % CHUNK_SIZE];
    }

    /** Reads up to length values into buffer from offset on; returns how many were read (0 at the end). */
    public final int read(double[] buffer, int offset, int length) throws IOException {
        int count = Math.min(length, available());
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = readDouble();
        }
        return Math.max(count, 0);
    }
}
