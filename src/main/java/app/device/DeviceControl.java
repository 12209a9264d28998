package app.device;

/**
 * The service side of a recorder command connection: the command writer reports the
 * authentication steps and the clock sync to it and reads the service state from it.
 */
public interface DeviceControl extends StreamWriter {
    void configure(boolean authenticated, boolean needsPin, boolean pinSent);

    void setTimeOffset(long timeOffset);

    int getState();
}
