/*
 * Holds a byte array with a read/write cursor and a limit. It reads and writes little-endian
 * integers, strings and raw bytes at the cursor and computes additive checksums. Every read and
 * write moves the cursor by the number of bytes it used. Only readBytes compares against the
 * limit, so with the other methods the caller must keep within the array.
 */
package nortavan.protocol;

import java.io.IOException;
import java.nio.charset.Charset;

public class PacketBuffer {
    private final byte[] data;
    private final int limit;
    private int position;

    public PacketBuffer(byte[] data, int position, int limit) {
        // The array is shared, not copied, so writes land in the caller's array.
        this.data = data;
        this.limit = limit;
        this.position = position;
    }

    public static int headerChecksum(int payloadChecksum, int packetType, int payloadSize) {
         // 8-bit header checksum over both bytes of payloadChecksum and payloadSize, the low byte of
         // packetType and 0x5A. Example: payloadChecksum=0x0102, packetType=0x03,
         // payloadSize=0x0004 gives 1+2+3+4+0x5A = 0x64.
         return (0xff)&((((payloadChecksum >> 8)&0xFF) + 0x5A + (payloadChecksum & 0xFF) + (packetType&0xFF) + ((payloadSize >> 8)&0xFF) + (payloadSize&0xFF)));
    }

    /**
     * Sums length bytes starting at initialPosition, then adds otherBytes and 0xA5, keeping the
     * low 16 bits.
     */
    private int computeChecksum(int initialPosition, int length, int otherBytes) {
        int sum = otherBytes + 0xA5;
        for (int i = 0; i < length; ++i) {
            // Masking makes each byte count as 0 to 255 rather than as a negative signed value.
            sum += this.data[initialPosition + i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    public int checksum(int position, int length) {
        // A plain sum of length bytes from an explicit position, plus 0xA5, with no length or type
        // added.
        return computeChecksum(position, length, 0);
    }

    /**
     * length is both the number of bytes summed from the current position and a value whose two
     * bytes are added. Example: length=2, type=0xF0 adds 0+2+0xF0 = 0xF2, then 0xA5 and the two
     * bytes.
     */
    public int positionChecksum(int length, int type) {
        return computeChecksum(getPosition(), length, (length >> 8) + (length & 0xFF) + type);
    }

    public int getPosition() {
        return position;
    }

    public byte[] getData() {
        return data;
    }

    public int getLimit() {
        return limit;
    }

    public int readBytes(byte[] buffer, int offset, int length) throws IOException {
        if (length + offset > buffer.length) {
            throw new IOException("length + offset exceeds buf length");
        }
        // Checked before copying, so on failure the position is unchanged.
        if (length > this.limit - this.position) {
            throw new IOException("length exceeds data length");
        }
        System.arraycopy(this.data, this.position, buffer, offset, length);
        this.position += length;
        return length;
    }

    public final String readString(int maxLength, Charset charset) {
        // Decodes exactly maxLength bytes and skips all of them, even where trimming removed
        // padding.
        String value = new String(this.data, this.position, maxLength, charset).trim();
        this.position += maxLength;
        return value;
    }

    public final String readCString(int maxLength) {
        boolean isComplete = false;
        int i = 0;
        StringBuilder sb = new StringBuilder();

        // Stops after maxLength bytes or at a 0 or 0xFF byte, which is consumed but not returned.
        // For example, 'A', 'B', 0 with maxLength 5 gives AB and moves the position by 3.
        while (!isComplete && i++ < maxLength) {
            byte b = this.data[this.position++];
            if (b != -1 && b != '\0') {
                sb.append((char)b);
            } else {
                isComplete = true;
            }
        }

        return sb.toString();
    }

    public final int readUnsignedByte() {
        int val = this.data[this.position] & 0xFF;
        ++this.position;
        return val;
    }

    public final long readUnsignedInt() {
        // Returned as a long so values above 0x7FFFFFFF stay positive; bytes 78 56 34 12 give
        // 0x12345678.
        long a = (this.data[this.position + 3] & 0xFFL) << 24;
        long b = (this.data[this.position + 2] & 0xFFL) << 16;
        long c = (this.data[this.position + 1] & 0xFFL) << 8;
        long d = this.data[this.position] & 0xFFL;
        this.position += 4;
        return a | b | c | d;
    }

    public final long readLong() {
        // Not masked, because shifting by 56 pushes the sign-extended bits out and leaves the top
        // byte as it is.
        long a = ((long)this.data[this.position + 7]) << 56;
        long b = (this.data[this.position + 6] & 0xFFL) << 48;
        long c = (this.data[this.position + 5] & 0xFFL) << 40;
        long d = (this.data[this.position + 4] & 0xFFL) << 32;
        long e = (this.data[this.position + 3] & 0xFFL) << 24;
        long f = (this.data[this.position + 2] & 0xFFL) << 16;
        long g = (this.data[this.position + 1] & 0xFFL) << 8;
        long h = this.data[this.position] & 0xFFL;
        this.position += 8;
        return a | b | c | d | e | f | g | h;
    }

    public final int readUnsignedShort() {
        // The second byte is the high one; bytes 34 12 give 0x1234.
        int high = (this.data[this.position + 1] & 0xFF) << 8;
        int low = this.data[this.position] & 0xFF;
        this.position += 2;
        return high | low;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void skip(int length) {
        // Moves the cursor by length with no check; a negative value moves it back.
        this.position += length;
    }

    public void writeByte(byte data) {
        this.data[this.position++] = data;
    }

    public void writeBytes(byte[] data) {
        System.arraycopy(data, 0, this.data, this.position, data.length);
        this.position += data.length;
    }

    public void writeInt(int data) {
        // Writes the least significant byte first: 0x12345678 is written as 78 56 34 12.
        this.data[this.position++] = (byte)(data & 0xFF);
        this.data[this.position++] = (byte)(data >> 8 & 0xFF);
        this.data[this.position++] = (byte)(data >> 16 & 0xFF);
        this.data[this.position++] = (byte)(data >> 24 & 0xFF);
    }

    public void writeLong(long data) {
        // Uses the same byte order as writeInt over eight bytes, matching readLong.
        this.data[this.position++] = (byte)(data & 0xFF);
        this.data[this.position++] = (byte)(data >> 8 & 0xFF);
        this.data[this.position++] = (byte)(data >> 16 & 0xFF);
        this.data[this.position++] = (byte)(data >> 24 & 0xFF);
        this.data[this.position++] = (byte)(data >> 32 & 0xFF);
        this.data[this.position++] = (byte)(data >> 40 & 0xFF);
        this.data[this.position++] = (byte)(data >> 48 & 0xFF);
        this.data[this.position++] = (byte)(data >> 56 & 0xFF);
    }

    public void writeShort(short data) {
        // The short is sign-extended before shifting, but masking keeps only the wanted byte.
        this.data[this.position++] = (byte)(data & 0xFF);
        this.data[this.position++] = (byte)(data >> 8 & 0xFF);
    }

    public void writeString(String data, Charset charset) {
        byte[] bytes = data.getBytes(charset);
        System.arraycopy(bytes, 0, this.data, this.position, bytes.length);
        this.position += bytes.length;
        // A 0 terminator follows the text, so the cursor moves by the encoded length plus one, and
        // readCString stops at that terminator.
        writeByte((byte)0);
    }
}
