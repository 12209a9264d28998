/*
 * Announces a connected channel range by its first and last channel ids, one byte each, in a fixed
 * 2-byte payload. Type code 253 is 0xFD, the code parse maps to this class.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;

public class ConnectedPacket extends DevicePacket {
    public final int firstChannel;
    public final int lastChannel;

    public ConnectedPacket(ChecksummedPacket connectedBuffer) {
        super(253, connectedBuffer.payloadLength);
        firstChannel = connectedBuffer.readUnsignedByte();
        lastChannel = connectedBuffer.readUnsignedByte();
    }

    public ConnectedPacket(int firstChannel, int lastChannel) {
        super(253, 2);
        this.firstChannel = firstChannel;
        this.lastChannel = lastChannel;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeByte(ByteUtils.toByte(firstChannel));
        w.writeByte(ByteUtils.toByte(lastChannel));
        w.setPosition(0);

        writeChecksum(w);
        return w.getData();
    }
}
