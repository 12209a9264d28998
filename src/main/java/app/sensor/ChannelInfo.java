/*
 * Describes one sensor channel and converts it between three forms: its id, sampling rate,
 * polarity, unit, code, label, signal type and physical value range. Companion.fromDpci builds it
 * from a device ChannelInfoPacket. The byte-array constructor and toBytes carry it through a flat
 * big-endian byte layout, and ChannelInfoBuilder assembles one field by field. The byte
 * constructor must read fields in exactly the order toBytes writes them, with polarity stored as
 * its enum ordinal and decoded through EntriesMappings. All fields are final, so an instance does
 * not change after construction.
 */
package app.sensor;

import java.nio.ByteBuffer;

import app.device.ByteUtils;
import app.device.SignalType;
import device.packet.ChannelInfoPacket;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelInfo {
    public final int channelId;
    public final String channelCode;
    public final String label;
    public final double physicalMinimum;
    public final double physicalMaximum;
    public final Channel.Polarity polarity;
    public final int samplingRate;
    public final SignalType signalType;
    public final String unit;
    public static final Companion companion = new Companion(null);

    public ChannelInfo(int channelId, int samplingRate, Channel.Polarity polarity, String unit, String channelCode, String label, SignalType signalType, double physicalMinimum, double physicalMaximum) {
        Intrinsics.checkNotNullParameter(polarity, "polarity");
        Intrinsics.checkNotNullParameter(unit, "unit");
        Intrinsics.checkNotNullParameter(channelCode, "channelCode");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(signalType, "signalType");
        this.channelId = channelId;
        this.samplingRate = samplingRate;
        this.polarity = polarity;
        this.unit = unit;
        this.channelCode = channelCode;
        this.label = label;
        this.signalType = signalType;
        this.physicalMinimum = physicalMinimum;
        this.physicalMaximum = physicalMaximum;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Maps a device packet to channel info. The packet's name becomes the channel code. The
         * physical minimum and maximum are the limits ChannelInfoPacket gives for the packet's
         * data type, not values carried in the packet itself.
         */
        public final ChannelInfo fromDpci(ChannelInfoPacket dpci, String label) {
            Channel.Polarity polarity;
            Intrinsics.checkNotNullParameter(dpci, "dpci");
            // Polarity codes: 0 gives Unipolar, 1 gives Bipolar, and any other number, such as 2
            // or -1, falls back to Undefined rather than failing.
            switch (dpci.polarity) {
                case 0:
                    polarity = Channel.Polarity.Unipolar;
                    break;
                case 1:
                    polarity = Channel.Polarity.Bipolar;
                    break;
                default:
                    polarity = Channel.Polarity.Undefined;
                    break;
            }
            int channelId = dpci.channelId;
            int samplingRate = dpci.getSampleRate();
            String str = dpci.unit;
            Intrinsics.checkNotNullExpressionValue(str, "unit");
            String str2 = dpci.name;
            Intrinsics.checkNotNullExpressionValue(str2, "name");
            // Without an explicit label the signal type is used as label
            if (label == null) {
                label = dpci.signalType;
            }
            Intrinsics.checkNotNull(label);
            String signalTypeName = dpci.signalType;
            Intrinsics.checkNotNullExpressionValue(signalTypeName, "signalType");
            // A signal type string that fromString does not recognise yields null, and the check
            // below then fails the whole conversion.
            SignalType signalType = SignalType.companion.fromString(signalTypeName);
            Intrinsics.checkNotNull(signalType);
            return new ChannelInfo(channelId, samplingRate, polarity, str, str2, label, signalType, ChannelInfoPacket.getMinValue(dpci.dataType), ChannelInfoPacket.getMaxValue(dpci.dataType));
        }
    }

    /**
     * Reads the layout written by toBytes in this order: three ints (id, rate, polarity ordinal),
     * four strings via ByteUtils.readString (unit, code, label, signal type), then minimum and
     * maximum as doubles. Input that ends early throws BufferUnderflowException, and a polarity
     * ordinal outside the enum's range throws from the list lookup.
     */
    public ChannelInfo(byte[] inBytes) {
        Intrinsics.checkNotNullParameter(inBytes, "inBytes");
        ByteBuffer wrapped = ByteBuffer.wrap(inBytes);
        this.channelId = wrapped.getInt();
        this.samplingRate = wrapped.getInt();
        this.polarity = (Channel.Polarity) EntriesMappings.entries.get(wrapped.getInt());
        ByteUtils byteUtils = ByteUtils.INSTANCE;
        Intrinsics.checkNotNull(wrapped);
        this.unit = byteUtils.readString(wrapped);
        this.channelCode = byteUtils.readString(wrapped);
        this.label = byteUtils.readString(wrapped);
        SignalType parse = SignalType.companion.fromString(byteUtils.readString(wrapped));
        Intrinsics.checkNotNull(parse);
        this.signalType = parse;
        this.physicalMinimum = wrapped.getDouble();
        this.physicalMaximum = wrapped.getDouble();
    }

    /**
     * Writes the fields in the order the byte constructor reads them, so changing one side alone
     * breaks decoding. ByteBuffer writes big-endian by default, which matches the order the
     * wrapped reader assumes.
     */
    public final byte[] toBytes() {
        ByteUtils byteUtils = ByteUtils.INSTANCE;
        byte[] bytesUnit = byteUtils.encodeString(this.unit);
        byte[] bytesCode = byteUtils.encodeString(this.channelCode);
        byte[] bytesName = byteUtils.encodeString(this.label);
        // The signal type is stored as its toString text and read back through
        // SignalType.companion.fromString, so it must accept that text.
        byte[] bytesSignalType = byteUtils.encodeString(this.signalType.toString());
        // Sizes the buffer as a fixed 32 bytes for the numeric fields plus the encoded length of
        // each of the four strings.
        ByteBuffer out = ByteBuffer.allocate(32 + bytesUnit.length + bytesCode.length + bytesName.length + bytesSignalType.length);
        out.putInt(this.channelId);
        out.putInt(this.samplingRate);
        // The ordinal ties the stored value to the declaration order of Channel.Polarity, so
        // reordering that enum changes how existing bytes decode.
        out.putInt(this.polarity.ordinal());
        out.put(bytesUnit);
        out.put(bytesCode);
        out.put(bytesName);
        out.put(bytesSignalType);
        out.putDouble(this.physicalMinimum);
        out.putDouble(this.physicalMaximum);
        byte[] array = out.array();
        Intrinsics.checkNotNullExpressionValue(array, "array(...)");
        return array;
    }

    @Override
    public String toString() {
        return "ChannelInfo{samplingRate=" + this.samplingRate + ", polarity=" + this.polarity + ", channelId=" + this.channelId + ", unit='" + this.unit + "', channelCode='" + this.channelCode + "', label='" + this.label + "', signalType=" + this.signalType + ", physicalMininum=" + this.physicalMinimum + ", physicalMaximum=" + this.physicalMaximum + "}";
    }

    /** Polarity values indexed by ordinal, used to decode serialized channel info. */
    public abstract static class EntriesMappings {
        public static final EnumEntries<Channel.Polarity> entries = EnumEntriesKt.enumEntries(Channel.Polarity.values());
    }

    /**
     * Starts from sampling rate 1, both physical limits 0.0 and polarity Undefined. Polarity and
     * channel code have no setters, so every built instance keeps their starting values. Each
     * setter returns the builder so calls can be chained before build.
     */
    public static final class ChannelInfoBuilder {
        private double physicalMinimum;
        private double physicalMaximum;
        private final int channelId;
        private final Channel.Polarity polarity;
        private final String unit;
        private final SignalType signalType;
        private int samplingRate = 1;
        private String channelCode;
        private String label;

        public ChannelInfoBuilder(int channelId, SignalType signalType, String unit) {
            Intrinsics.checkNotNullParameter(signalType, "signalType");
            Intrinsics.checkNotNullParameter(unit, "unit");
            this.channelId = channelId;
            this.signalType = signalType;
            this.unit = unit;
            this.polarity = Channel.Polarity.Undefined;
            this.channelCode = "";
            this.label = "";
        }

        /**
         * Each call creates a new ChannelInfo from the builder's current values, so the builder
         * can be changed afterwards and reused for further channels.
         */
        public final ChannelInfo build() {
            return new ChannelInfo(this.channelId, this.samplingRate, this.polarity, this.unit, this.channelCode, this.label, this.signalType, this.physicalMinimum, this.physicalMaximum);
        }

        public final ChannelInfoBuilder setLabel(String label) {
            Intrinsics.checkNotNullParameter(label, "label");
            this.label = label;
            return this;
        }

        public final ChannelInfoBuilder setPhysicalMaximum(double input) {
            this.physicalMaximum = input;
            return this;
        }

        public final ChannelInfoBuilder setPhysicalMinimum(double input) {
            this.physicalMinimum = input;
            return this;
        }

        public final ChannelInfoBuilder setSamplingRate(int input) {
            this.samplingRate = input;
            return this;
        }
    }
}
