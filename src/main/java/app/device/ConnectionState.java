package app.device;

/**
 * Connection state of one Bluetooth stream, as its reader reports it.
 */
public enum ConnectionState {
    Connecting,
    Connected,
    Disconnected
}
