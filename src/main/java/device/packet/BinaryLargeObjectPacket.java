/*
 * Carries an opaque byte blob stamped with a 64-bit time value, either parsed from a checksummed
 * buffer or built in memory and serialized back with the same layout: an 8-byte timestamp followed
 * by the data bytes.
 */
package device.packet;

import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;

public class BinaryLargeObjectPacket extends DevicePacket {
    public final long timestamp;
    public final byte[] data;

    public BinaryLargeObjectPacket(ChecksummedPacket binaryBuffer) throws IOException {
        super(238, binaryBuffer.payloadLength);
        if (this.payloadSize < 8) {
            throw new IOException("Binary large object packet too short: " + this.payloadSize + " bytes");
        }
        timestamp = binaryBuffer.readLong();

        // Everything after the 8-byte timestamp is data, so a 20-byte payload yields 12 data
        // bytes.
        int count = this.payloadSize - 8;
        data = new byte[count];
        binaryBuffer.readBytes(data, 0, count);
    }

    public BinaryLargeObjectPacket(long timestamp, byte[] data) {
        super(238, 8 + data.length);
        this.timestamp = timestamp;
        this.data = data;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeLong(timestamp);
        w.writeBytes(data);
        w.setPosition(0);
        writeChecksum(w);

        return w.getData();
    }
}
