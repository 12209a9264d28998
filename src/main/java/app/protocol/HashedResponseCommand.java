/*
 * Builds a command with code 9 carrying a 32-byte response, plus a static helper that hashes a
 * salt followed by a UTF-8 pin with SHA-256. That digest is always 32 bytes, matching both the
 * constructor's check and the payload size given to super; serialization writes the response,
 * rewinds to 0 and calls writeChecksum.
 */
package app.protocol;

import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import kotlin.text.Charsets;

public class HashedResponseCommand extends CommandPacket {
    public final byte[] response;

    public HashedResponseCommand(byte[] bArr) {
        super(9, 32);
        // Any other length, such as 20 bytes, falls through to the exception.
        if (bArr.length == 32) {
            this.response = bArr;
            return;
        }
        throw new RuntimeException(String.format("challenge response should have length: %d but is %d", new Object[]{Integer.valueOf(32), Integer.valueOf(bArr.length)}));
    }

    // SHA-256 over salt followed by the encoded pin.
    public static byte[] sha256Pair(byte[] salt, String pin) {
        try {
            byte[] byteArr = pin.getBytes(Charsets.UTF_8);
            // A 16-byte salt and the pin "1234" (4 UTF-8 bytes) give a 20-byte input.
            byte[] arr = new byte[(salt.length + byteArr.length)];
            System.arraycopy(salt, 0, arr, 0, salt.length);
            System.arraycopy(byteArr, 0, arr, salt.length, byteArr.length);
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(arr);
            return instance.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public byte[] getSerializedData(int i) {
        ChecksummedPacket checksummedPacket = super.beginSerialize(i);
        checksummedPacket.writeBytes(this.response);
        checksummedPacket.setPosition(0);
        writeChecksum(checksummedPacket);
        return checksummedPacket.getData();
    }
}
