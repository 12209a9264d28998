package app.device;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * One signal of a recording template: its label (the "model" shown for the signal type), type,
 * sampling rate, unit and optional external power settings ({"On", "DC" or "AC", value}).
 */
public final class SignalConfig {
    public final String model;
    public final SignalType signalType;
    public final int samplingRate;
    public final String unit;
    public final String[] power;

    public SignalConfig(String model, SignalType signalType, int samplingRate, String unit, String[] power) {
        this.model = model;
        this.signalType = signalType;
        this.samplingRate = samplingRate;
        this.unit = unit;
        this.power = power;
    }

    /** Default-arguments constructor: bit 16 of the mask leaves the power settings out. */
    public SignalConfig(String model, SignalType signalType, int samplingRate, String unit, String[] power, int mask, DefaultConstructorMarker marker) {
        this(model, signalType, samplingRate, unit, (mask & 16) != 0 ? null : power);
    }
}
