/*
 * Describes one channel's format and labelling: sample type, polarity, coupling, filtering, the
 * offset and scale fraction used to turn raw samples into physical values, the sample rate, and
 * four strings. On the wire, a 23-byte fixed header ends with the byte offsets of the strings, and
 * the ISO-8859-1 strings follow it. The static getMaxValue and getMinValue give each sample type's
 * range and feed ChannelDataPacket scaling. ChannelInfoBuilder fills a packet from an app-level
 * ChannelInfo with default scaling.
 */
package device.packet;

import app.device.ByteUtils;
import app.sensor.ChannelInfo;
import nortavan.protocol.ChecksummedPacket;
import kotlin.text.Charsets;

public class ChannelInfoPacket extends DevicePacket {
    private final int sampleRate;

    public final int channelId; // Channel id.
    public final int dataType;
    public final int polarity;
    public final int coupling;
    public final int filtering;
    public final long offset;
    public final long scaleDenom;
    public final long scaleNom;
    public final String unit;
    public final String label;
    public final String name;
    public final String signalType;

    public ChannelInfoPacket(ChecksummedPacket channelInfoBuffer) {
        super(254, channelInfoBuffer.payloadLength);
        int startPos = channelInfoBuffer.getPosition();

        channelId = channelInfoBuffer.readUnsignedByte();
        dataType = channelInfoBuffer.readUnsignedByte();
        polarity = channelInfoBuffer.readUnsignedByte();
        coupling = channelInfoBuffer.readUnsignedByte();
        offset = channelInfoBuffer.readUnsignedInt();
        scaleDenom = channelInfoBuffer.readUnsignedInt();
        scaleNom = channelInfoBuffer.readUnsignedInt();
        sampleRate = channelInfoBuffer.readUnsignedShort();
        filtering = channelInfoBuffer.readUnsignedByte();

        // The offsets are read in the order unit, name, label, signal type, which is the same
        // order serialize writes them.
        int unitOffset = channelInfoBuffer.readUnsignedByte();
        int nameOffset = channelInfoBuffer.readUnsignedByte();
        int labelOffset = channelInfoBuffer.readUnsignedByte();
        int signalTypeOffset = channelInfoBuffer.readUnsignedByte();

        // string offsets are relative to the end of the fixed header
        int pos = channelInfoBuffer.getPosition();
        channelInfoBuffer.skip(unitOffset);

        // pos - startPos is the 23 header bytes, so lengthLeft is the size of the string area; the
        // last string's span is whatever remains after its offset.
        int lengthLeft = payloadSize - (pos - startPos);
        // Each span is the gap to the next offset. setPosition re-anchors every read at pos plus
        // its own offset, so where one read stops does not move the next string. For example, unit
        // "mV", name "EEG", label "C3" and signal "X" give offsets 0, 3, 7 and 10 and a 35-byte
        // payload. That makes lengthLeft 12, so the signal type span is 2.
        unit = channelInfoBuffer.readCString(nameOffset - unitOffset);
        channelInfoBuffer.setPosition(pos + nameOffset);
        name = channelInfoBuffer.readCString(labelOffset - nameOffset);
        channelInfoBuffer.setPosition(pos + labelOffset);
        label = channelInfoBuffer.readCString(signalTypeOffset - labelOffset);
        channelInfoBuffer.setPosition(pos + signalTypeOffset);
        signalType = channelInfoBuffer.readCString(lengthLeft - signalTypeOffset);
    }

    public ChannelInfoPacket(int channelId, int dataType, int polarity, int coupling, long offset, long scaleDenom, long scaleNom, int samplingRate, int filtering, String unit, String name, String label, String signalType) {
        // The size is the 23-byte header, plus one terminator byte for each of the four strings,
        // plus their character counts. For characters ISO-8859-1 can hold, these counts equal the
        // encoded lengths that serialize uses for its offsets.
        super(254, 23 + unit.length() + 4 + name.length() + label.length() + signalType.length());
        this.channelId = channelId;
        this.dataType = dataType;
        this.polarity = polarity;
        this.coupling = coupling;
        this.offset = offset;
        this.scaleDenom = scaleDenom;
        this.scaleNom = scaleNom;
        this.sampleRate = samplingRate;
        this.filtering = filtering;
        this.unit = unit;
        this.name = name;
        this.label = label;
        this.signalType = signalType;
    }

    /**
     * Largest raw value per type code: 127 for 0 and 5, 32767 for 1, 8388607 for 2, and 2147483647
     * for 3. The unsigned types 6 to 9 give 255, 65535, 16777215 and 4294967295, and any other
     * code gives 0.
     */
    public static long getMaxValue(int dataType) {
        switch (dataType) {
            case 5:
            case 0: {
                return 127;
            }
            case 1: {
                return 32767;
            }
            case 2: {
                return (int) Math.pow(2, 23) - 1;
            }
            case 3: {
                return Integer.MAX_VALUE;
            }
            case 6: {
                return (int) Math.pow(2, 8) - 1;
            }
            case 7: {
                return (int) Math.pow(2, 16) - 1;
            }
            case 8: {
                return (int) Math.pow(2, 24) - 1;
            }
            case 9: {
                return (long) Math.pow(2, 32) - 1;
            }
        }

        return 0;
    }

    /**
     * Only the signed types 0 to 3 have a minimum below zero; every other code, including 5,
     * returns 0.
     */
    public static int getMinValue(int dataType) {
        switch (dataType) {
            case 1: {
                return -32768;
            }
            case 0: {
                return -128;
            }
            case 2: {
                return (int) -Math.pow(2, 23);
            }
            case 3: {
                return Integer.MIN_VALUE;
            }
        }

        return 0;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();

        w.writeByte((byte) channelId);
        w.writeByte((byte) dataType);
        w.writeByte((byte) polarity);
        w.writeByte((byte) coupling);
        // The int casts write the low 32 bits of each value, the width the parser reads back as
        // unsigned.
        w.writeInt((int) offset);
        w.writeInt((int) scaleDenom);
        w.writeInt((int) scaleNom);
        w.writeShort((short) sampleRate);
        w.writeByte((byte) filtering);

        String unit = this.unit;
        String name = this.name;
        String label = this.label;
        String signalType = this.signalType;

        // offsets of the zero-terminated strings following the header
        int no = ByteUtils.encodedLength(unit, Charsets.ISO_8859_1) + 1;
        int lo = no + ByteUtils.encodedLength(name, Charsets.ISO_8859_1) + 1;
        int so = lo + ByteUtils.encodedLength(label, Charsets.ISO_8859_1) + 1;

        // The unit offset is 0 because the unit comes first. Each offset is cast to one byte, so
        // an offset above 255 keeps only its low 8 bits.
        w.writeByte((byte) 0);
        w.writeByte((byte) no);
        w.writeByte((byte) lo);
        w.writeByte((byte) so);

        w.writeString(unit, Charsets.ISO_8859_1);
        w.writeString(name, Charsets.ISO_8859_1);
        w.writeString(label, Charsets.ISO_8859_1);
        w.writeString(signalType, Charsets.ISO_8859_1);

        w.setPosition(0);
        writeChecksum(w);
        return w.getData();

    }

    @Override
    public String toString() {
        return "DevicePacketChannelInfo{" +
                "sampleRate=" + sampleRate +
                ", channelId=" + channelId +
                ", dataType=" + dataType +
                ", polarity=" + polarity +
                ", coupling=" + coupling +
                ", filtering=" + filtering +
                ", offset=" + offset +
                ", scaleDenom=" + scaleDenom +
                ", scaleNom=" + scaleNom +
                ", unit='" + unit + '\'' +
                ", label='" + label + '\'' +
                ", name='" + name + '\'' +
                ", signalType='" + signalType + '\'' +
                '}';
    }

    /**
     * Builds a ChannelInfoPacket from a ChannelInfo and a data type. Coupling defaults to 0 and
     * the scale fraction to 1/1, and each has a setter. Offset and filtering stay 0 and name stays
     * empty, since nothing here sets them.
     */
    public static class ChannelInfoBuilder {
        private final ChannelInfo info;
        private final int dataType;
        private final int polarity;

        private int coupling = 0;
        private int offset = 0;
        private long scaleDenom = 1;
        private long scaleNom = 1;
        private int filtering = 0;
        private String name = "";

        public ChannelInfoBuilder(ChannelInfo info, int dataType) {
            this.info = info;
            this.dataType = dataType;
            int polarity;
            // Polarity code is 1 for Bipolar, 0 for Unipolar and 0xFF for any other value.
            switch (this.info.polarity){
                case Bipolar:
                    polarity = 1;
                    break;
                case Unipolar:
                    polarity = 0;
                    break;
                default:
                    polarity = 0xFF;
                    break;
            }
            this.polarity = polarity;
        }

        public ChannelInfoPacket build(){
            return new ChannelInfoPacket(info.channelId,
                    this.dataType,
                    this.polarity,
                    coupling,
                    offset,
                    scaleDenom,
                    scaleNom,
                    info.samplingRate,
                    filtering,
                    info.unit,
                    name,
                    info.label,
                    this.info.signalType.toString()
            );
        }

        public ChannelInfoBuilder withCoupling(int coupling) {
            this.coupling = coupling;
            return this;
        }

        public ChannelInfoBuilder withScaleDenom(long scaleDenom) {
            this.scaleDenom = scaleDenom;
            return this;
        }

        public ChannelInfoBuilder withScaleNom(long scaleNom) {
            this.scaleNom = scaleNom;
            return this;
        }
    }
}
