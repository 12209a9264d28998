/*
 * Builds a command with code 2 whose 2-byte payload is the two final ints, each reduced to one
 * byte by ByteUtils.toByte.
 */
package app.protocol;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;

public class PairCommand extends CommandPacket {

    public final int firstArg;
    public final int secondArg;

    public PairCommand(int first, int second) {
        // The payload length 2 matches the two writeByte calls below.
        super(2, 2);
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
