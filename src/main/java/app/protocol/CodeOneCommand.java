/*
 * Builds a command with code 1 and no payload: serialization starts the packet, rewinds to
 * position 0 and writes the checksum.
 */
package app.protocol;

import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;

public class CodeOneCommand extends CommandPacket {

    public CodeOneCommand() {
        super(1, 0);
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket packet = super.beginSerialize(seq);
        packet.setPosition(0);
        writeChecksum(packet);
        return packet.getData();
    }
}
