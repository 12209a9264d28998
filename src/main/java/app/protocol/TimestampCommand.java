/*
 * Builds a command with code 10 whose 8-byte payload is one long written by writeLong.
 */
package app.protocol;

import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;

public class TimestampCommand extends CommandPacket {

    public long timestamp;

    public TimestampCommand(long ts) {
        // 8 bytes hold the full 64-bit long.
        super(10, 8);
        this.timestamp = ts;
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket packet = super.beginSerialize(seq);
        packet.writeLong(this.timestamp);
        packet.setPosition(0);
        writeChecksum(packet);
        return packet.getData();
    }
}
