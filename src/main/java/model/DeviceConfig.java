package model;

import app.device.SignalType;

/**
 * Recorder-side signal configuration the session screens check against.
 */
public final class DeviceConfig {
    /** The recorder's microphone channel; a session warns once when it is being recorded. */
    public static final SignalType AUDIO_SIGNAL_TYPE = new SignalType("Audio");

    private DeviceConfig() {
    }
}
