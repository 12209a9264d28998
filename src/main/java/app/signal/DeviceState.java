package app.signal;

/**
 * Where a device state packet came from.
 */
public final class DeviceState {
    private DeviceState() {
    }

    /** The recorder's two streams: the command stream and the data stream. */
    public static enum Source {
        Command,
        Data;
    }
}
