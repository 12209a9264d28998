package device.packet;

import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;

public class BinaryLargeObjectPacket extends DevicePacket {
    public final long objectId;
    public final byte[] data;

    public BinaryLargeObjectPacket(ChecksummedPacket binaryBuffer) throws IOException {
        super(238, binaryBuffer.payloadLength);
        if (this.payloadSize < 8) {
            throw new IOException("Binary large object packet too short: " + this.payloadSize + " bytes");
        }
        objectId = binaryBuffer.readLong();

        int count = this.payloadSize - 8;
        data = new byte[count];
        binaryBuffer.readBytes(data, 0, count);
    }

    public BinaryLargeObjectPacket(long objectId, byte[] data) {
        super(238, 8 + data.length);
        this.objectId = objectId;
        this.data = data;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeLong(objectId);
        w.writeBytes(data);
        w.setPosition(0);
        writeChecksum(w);

        return w.getData();
    }
}
