/*
 * Pairs a channel descriptor with a linear scale/offset conversion, and can write the pair to
 * bytes and rebuild it from them. The companion builds channel lists. Pressure comes first on
 * index 0, then light on index 1, then any channels read from a JSON configuration whose keys
 * follow the "C1ADC%02d" pattern for indices 2 to 13. The byte form is the ChannelInfo bytes
 * followed by exactly 16 conversion bytes, so reading it back depends on that fixed 16-byte tail.
 */
package app.sensor;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.SignalType;
import com.talrorex.mobile.R;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Represents an adc channel
 */
public final class AdcChannel {

    public static final Companion companion = new Companion(null);
    /** The id of the pressure channel */
    private static final String pressureId;
    /** The id of the light channel */
    private static final String lightId;

    private final ChannelInfo channelInfo;
    private final LinearConversion conversion;

    public AdcChannel(ChannelInfo channelInfo, LinearConversion conversion) {
        this.channelInfo = channelInfo;
        this.conversion = conversion;
    }

    /**
     * Expects the layout written by toBytes: everything except the last 16 bytes is channel info,
     * and the last 16 are the conversion. Input shorter than 16 bytes gives a negative array size
     * and throws NegativeArraySizeException.
     */
    public AdcChannel(byte[] serialized) {
        ByteBuffer buf = ByteBuffer.wrap(serialized);
        byte[] bArr = new byte[serialized.length - 16];
        buf.get(bArr);
        this.channelInfo = new ChannelInfo(bArr);
        byte[] bArr2 = new byte[16];
        buf.get(bArr2);
        this.conversion = new LinearConversion(bArr2);
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /** Parses the descriptors of all available ADC sensors given the adc configuration */
        public final ArrayList parseChannels(JSONObject adcConfig) {
            final ArrayList output = new ArrayList();
            // Loop index i maps to channel number i + 2, so parsed channels never share numbers 0
            // and 1 with pressure and light; e.g. i = 0 looks up key "C1ADC02" and i = 11 looks up
            // "C1ADC13".
            for (int i = 0; i < 12; i++) {
                Object[] objArr = {Integer.valueOf(i + 2)};
                Locale locale = Locale.US;
                String format = String.format(locale, "C1ADC%02d", Arrays.copyOf(objArr, objArr.length));
                // Absent keys are skipped silently. An entry with a missing field or an unknown
                // signal type is logged and skipped, and the loop goes on to the next key.
                try {
                    if (adcConfig.has(format)) {
                        JSONObject channelObj = adcConfig.getJSONObject(format);
                        String label = channelObj.getString("label");
                        double offset = channelObj.getDouble("offset");
                        double scale = channelObj.getDouble("scale");
                        SignalType.SignalTypeCompanion signalTypeCompanion = SignalType.companion;
                        String string = channelObj.getString("signaltype");
                        SignalType signalType = signalTypeCompanion.fromString(string);
                        String unit = channelObj.getString("unit");
                        Objects.requireNonNull(signalType);
                        // Sample rate is fixed at 250 and polarity at unipolar. The range is plus
                        // and minus 5 times scale, plus offset; e.g. scale 2 and offset 1 give a
                        // minimum of -9 and a maximum of 11.
                        ChannelInfo channelInfo = new ChannelInfo(i + 2, 250, Channel.Polarity.Unipolar, unit, format, label, signalType, (-5.0d) * scale + offset, (5.0d * scale) + offset);
                        output.add(new AdcChannel(channelInfo, new LinearConversion(scale, offset)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SignalType.SignalTypeException e2) {
                    e2.printStackTrace();
                }
            }
            return output;
        }

        /** Creates all the ADC channels including the default ones */
        public final ArrayList createChannels(Context ctx, JSONObject adcMetadata) {
            // The fixed channels are added first, so pressure is always at position 0 and light at
            // position 1. Parsed channels follow in ascending key order.
            ArrayList parsed = parseChannels(adcMetadata);
            ArrayList output = new ArrayList();
            output.add(createPressureChannel(ctx));
            output.add(createLightChannel(ctx));
            output.addAll(parsed);
            return output;
        }

        public final AdcChannel createLightChannel(Context ctx) {
            SignalType signalType = new SignalType("NoxC1Adc", "Light", null, 4, null);
            // Light uses index 1, no unit, a range of 0 to 10, and a conversion with scale 2 and
            // offset 0.
            ChannelInfo channelInfo = new ChannelInfo(1, 250, Channel.Polarity.Undefined, "", AdcChannel.getLightId(), ctx.getString(R.string.light_channel_name), signalType, 0.0d, 10.0d);
            return new AdcChannel(channelInfo, new LinearConversion(2, 0));
        }

        public final AdcChannel createPressureChannel(Context ctx) {
            SignalType signalType = new SignalType("NoxC1Adc", "Pressure", null, 4, null);
            // Pressure uses index 0, unit cmH2O, a range of -100 to 100, and a conversion with
            // scale 20 and offset 0.
            ChannelInfo channelInfo = new ChannelInfo(0, 250, Channel.Polarity.Undefined, "cmH2O", AdcChannel.getPressureId(), ctx.getString(R.string.pressure_channel_name), signalType, -100.0d, 100.0d);
            return new AdcChannel(channelInfo, new LinearConversion(20, 0));
        }
    }

    public static final String getLightId() {
        return lightId;
    }

    public static final String getPressureId() {
        return pressureId;
    }

    public final LinearConversion getConversion() {
        return this.conversion;
    }

    public final ChannelInfo getChannelInfo() {
        return this.channelInfo;
    }

    /**
     * Output length is the channel info length plus 16, laid out the way the byte[] constructor
     * reads it back.
     */
    public final byte[] toBytes() {
        byte[] chBytes = this.channelInfo.toBytes();
        byte[] convBytes = this.conversion.toBytes();
        ByteBuffer buf = ByteBuffer.allocate(chBytes.length + convBytes.length);
        buf.put(chBytes);
        buf.put(convBytes);
        byte[] array = buf.array();
        return array;
    }
    static {
        // Builds the fixed ids with the same pattern as parsed channels, giving "C1ADC00" for
        // pressure and "C1ADC01" for light, so they never match a parsed key (02 to 13).
        Locale locale = Locale.US;
        Object[] objArr = new Object[1];
        objArr[0] = 0;
        String format = String.format(locale, "C1ADC%02d", Arrays.copyOf(objArr, objArr.length));
        pressureId = format;
        Object[] objArr2 = new Object[]{1};
        String format2 = String.format(locale, "C1ADC%02d", Arrays.copyOf(objArr2, objArr2.length));
        lightId = format2;
    }
}
