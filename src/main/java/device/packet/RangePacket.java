/*
 * Parses the timestamp packet from a ChecksummedPacket or builds it from values. serialize writes
 * the fields in the order they are read, then rewinds and writes the checksum.
 */
package device.packet;

import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;

/**
 * Timestamp packet (0xFB): the time of the next data of the channels firstChannel..lastChannel
 * (inclusive). Payload: 8-byte timestamp, first channel, last channel.
 */
public class RangePacket extends DevicePacket {
    private final long timestamp;
    public final int firstChannel;
    public final int lastChannel;

    public RangePacket(ChecksummedPacket rangeBuffer) throws IOException {
        super(251, rangeBuffer.payloadLength);
        // Ten bytes: an 8-byte timestamp and two channel bytes. A longer payload is accepted, but
        // only these ten bytes are read here.
        if (payloadSize < 10) {
            throw new IOException("Range packet too short: " + payloadSize + " bytes");
        }
        timestamp = rangeBuffer.readLong();
        firstChannel = rangeBuffer.readUnsignedByte();
        // The range is inclusive: first 3 and last 5 cover channels 3, 4 and 5, and a first
        // channel equal to the last names one channel.
        lastChannel = rangeBuffer.readUnsignedByte();
    }

    public RangePacket(long timestamp, int firstChannel, int lastChannel) {
        super(251, 10);
        this.timestamp = timestamp;
        this.firstChannel = firstChannel;
        this.lastChannel = lastChannel;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeLong(timestamp);
        w.writeByte((byte) firstChannel);
        w.writeByte((byte) lastChannel);
        w.setPosition(0);
        writeChecksum(w);
        return w.getData();
    }
}
