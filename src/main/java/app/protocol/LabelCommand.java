/*
 * Builds a command with code 15 carrying a label padded to a fixed 26-byte US-ASCII field.
 */
package app.protocol;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;
import kotlin.text.Charsets;

public class LabelCommand extends CommandPacket {
    public String label;

    public LabelCommand(String str) {
        // The payload length 26 equals the padded width used when serializing.
        super(15, 26);
        this.label = str;
    }

    @Override
    public byte[] getSerializedData(int i) {
        ChecksummedPacket checksummedPacket = super.beginSerialize(i);
        checksummedPacket.writeBytes(ByteUtils.encodePadded(this.label, Charsets.US_ASCII, 26));
        checksummedPacket.setPosition(0);
        writeChecksum(checksummedPacket);
        return checksummedPacket.getData();
    }
}
