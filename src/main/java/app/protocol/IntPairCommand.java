/*
 * Builds a command with code 0 whose 2-byte payload is the two ints, each reduced to one byte by
 * ByteUtils.toByte.
 */
package app.protocol;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;

public class IntPairCommand extends CommandPacket {

    public int firstArg;
    public int secondArg;

    public IntPairCommand(int first, int second) {
        // The payload length 2 matches the two writeByte calls in getSerializedData.
        super(0, 2);
        this.firstArg = first;
        this.secondArg = second;
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket packet = super.beginSerialize(seq);
        packet.writeByte(ByteUtils.toByte(this.firstArg));
        packet.writeByte(ByteUtils.toByte(this.secondArg));
        packet.setPosition(0);
        writeChecksum(packet);
        return packet.getData();
    }
}
