/*
 * Builds a command with code 19 and no payload: serialization starts the packet with the given
 * number, rewinds to position 0 and writes the checksum.
 */
package app.protocol;

import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;

public class CodeNineteenCommand extends CommandPacket {
    public CodeNineteenCommand() {
        super(19, 0);
    }

    @Override
    public byte[] getSerializedData(int i) {
        ChecksummedPacket checksummedPacket = super.beginSerialize(i);
        checksummedPacket.setPosition(0);
        writeChecksum(checksummedPacket);
        return checksummedPacket.getData();
    }
}
