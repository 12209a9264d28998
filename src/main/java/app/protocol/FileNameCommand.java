/*
 * Builds a command with code 5 that carries a file name in a fixed 13-byte US-ASCII field.
 */
package app.protocol;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;
import kotlin.text.Charsets;

public class FileNameCommand extends CommandPacket {

    public String fileName;

    public FileNameCommand(String str) {
        super(5, 13);
        // A 12-character name such as "REPORT01.BIN" is accepted; the 13-byte field then still has
        // one byte past the name.
        if (str.length() > 12) {
            throw new RuntimeException(String.format("File name length should never exceed %d chars", 12));
        }
        this.fileName = str;
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket packet = super.beginSerialize(seq);
        packet.writeBytes(ByteUtils.encodePadded(this.fileName, Charsets.US_ASCII, 13));
        packet.setPosition(0);
        writeChecksum(packet);
        return packet.getData();
    }
}
