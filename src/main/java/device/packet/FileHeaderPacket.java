/*
 * Reads the device info packet from a ChecksummedPacket or builds it from values. serialize writes
 * the three version bytes and the name in the order they are read, then rewinds to position 0 and
 * writes the checksum.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;
import kotlin.text.Charsets;

/**
 * File header / device info packet (0x5A), the recorder's first packet: its firmware version
 * major.minor.patch and its name. Payload: three version bytes, then the zero-terminated name.
 */
public class FileHeaderPacket extends DevicePacket {
    public final int major;
    public final int minor;
    public final int patch;
    public final String name;

    public FileHeaderPacket(ChecksummedPacket fileHeaderBuffer) throws IOException {
        super(90, fileHeaderBuffer.payloadLength);
        // Four bytes is the shortest payload: the three version bytes and the terminator of an
        // empty name.
        if (payloadSize < 4) {
            throw new IOException("File header packet too short: " + payloadSize + " bytes");
        }
        major = fileHeaderBuffer.readUnsignedByte();
        minor = fileHeaderBuffer.readUnsignedByte();
        patch = fileHeaderBuffer.readUnsignedByte();
        // The name may use the payload left after the three version bytes; for example, 10 bytes
        // of a 13-byte payload. Version 1, 2, 0 reads as 1.2.0.
        name = fileHeaderBuffer.readCString(payloadSize - 3);
    }

    public FileHeaderPacket(int major, int minor, int patch, String name) {
        super(90, 4 + ByteUtils.encodedLength(name, Charsets.US_ASCII));
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.name = name;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeByte((byte) major);
        w.writeByte((byte) minor);
        w.writeByte((byte) patch);
        w.writeString(name, Charsets.US_ASCII);
        w.setPosition(0);
        writeChecksum(w);
        return w.getData();
    }
}
