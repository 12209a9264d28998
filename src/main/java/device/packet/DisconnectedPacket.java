/*
 * Marks a channel range as disconnected, mirroring the connected packet with first and last
 * channel ids of one byte each in a 2-byte payload. Type code 252 is 0xFC in parse.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;

public class DisconnectedPacket extends DevicePacket {
    public final int firstChannel;
    public final int lastChannel;

    public DisconnectedPacket(ChecksummedPacket disconnectedBuffer) {
        super(252, disconnectedBuffer.payloadLength);
        firstChannel = disconnectedBuffer.readUnsignedByte();
        lastChannel = disconnectedBuffer.readUnsignedByte();
    }

    public DisconnectedPacket(int firstChannel, int lastChannel) {
        super(252, 2);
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
