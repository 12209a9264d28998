/*
 * Carries a piece of a file as a 4-byte id, a 13-byte name field and the file bytes, parsed and
 * serialized in that order.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;
import kotlin.text.Charsets;

public class FilePacket extends DevicePacket {
    public final int fileId;
    public final String fileName;
    public final byte[] fileData;

    public FilePacket(ChecksummedPacket fileBuffer) throws IOException {
        super(246, fileBuffer.payloadLength);
        // 17 bytes cover the id and the name field, so a payload of exactly 17 bytes gives empty
        // fileData.
        if (payloadSize < 17) {
            throw new IOException("File packet too short: " + payloadSize + " bytes");
        }
        this.fileId = (int) fileBuffer.readUnsignedInt();
        this.fileName = fileBuffer.readCString(13);

        // the file name occupies a fixed 13 byte field
        fileBuffer.skip(13 - (fileName.length() + 1));
        int count = payloadSize - 17;
        this.fileData = new byte[count];
        fileBuffer.readBytes(fileData, 0, count);
    }

    public FilePacket(String fileName, int fileId, byte[] fileData) {
        super(246, 17 + fileData.length);
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileData = fileData;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeInt(fileId);
        w.writeBytes(ByteUtils.toFixedLengthBytes(fileName, Charsets.US_ASCII, 13));
        w.writeBytes(fileData);
        w.setPosition(0);
        writeChecksum(w);

        return w.getData();
    }
}
