/*
 * Builds a command with code 14 whose 1-byte payload is the int value reduced to a byte by
 * ByteUtils.toByte.
 */
package app.protocol;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;

public class ValueCommand extends CommandPacket {

    public final int value;

    public ValueCommand(int value) {
        // Payload length 1 matches the single writeByte below.
        super(14, 1);
        this.value = value;
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket packet = super.beginSerialize(seq);
        packet.writeByte(ByteUtils.toByte(this.value));
        packet.setPosition(0);
        writeChecksum(packet);
        return packet.getData();
    }

}
