/*
 * Builds a command with code 11 whose payload is the given bytes written unchanged, sized from
 * data.length.
 */
package app.protocol;

import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;

public class RawDataCommand extends CommandPacket {

    public byte[] data;

    public RawDataCommand(byte[] data) {
        // An empty array gives a zero-length payload.
        super(11, data.length);
        this.data = data;
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket packet = super.beginSerialize(seq);
        packet.writeBytes(this.data);
        packet.setPosition(0);
        writeChecksum(packet);
        return packet.getData();
    }
}
