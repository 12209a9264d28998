package app.device;

/**
 * Which connection a serial reader serves: the recorder's command or data stream, the console, or
 * the console's ADC stream.
 */
public enum StreamType {
    NoxCmd,
    NoxData,
    NoxConsole,
    NoxC1Adc
}
