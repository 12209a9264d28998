package app.device;

import java.io.OutputStream;

/**
 * Told by each serial reader when its connection state changes, with the stream to write to while
 * connected (null otherwise).
 */
public interface StreamWriter {
    void onConnectionStateChanged(StreamType type, ConnectionState state, String address, int port, OutputStream outputStream);
}
