/*
 * Builds a command with code 8 whose payload is exactly 32 bytes, plus a static helper that
 * produces such bytes. sha256Triple returns a SHA-256 digest, which is always 32 bytes, so its
 * result passes the constructor's check; getSerializedData writes the stored bytes after
 * beginSerialize, rewinds to position 0 and then calls writeChecksum.
 */
package app.protocol;

import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import kotlin.text.Charsets;

public class ChallengeResponseCommand extends CommandPacket {

    public final byte[] response;

    public ChallengeResponseCommand(byte[] response) {
        super(8, 32);
        // Any other length, such as a 16-byte array, throws, so the written payload always matches
        // the 32 given to super.
        if (response.length != 32) {
            throw new RuntimeException(String.format("challenge response should have length: %d but is %d", 32, response.length));
        }
        this.response = response;
    }

    // SHA-256 over the three inputs concatenated in order.
    public static byte[] sha256Triple(byte[] mac, String usernameString, byte[] challenge) {
        try {
            // UTF-8 may use several bytes per character, so the buffer is sized from the encoded
            // bytes, not usernameString.length().
            byte[] usernameBytes = usernameString.getBytes(Charsets.UTF_8);
            byte[] backing = new byte[mac.length + usernameBytes.length + challenge.length];
            System.arraycopy(mac, 0, backing, 0, mac.length);
            System.arraycopy(usernameBytes, 0, backing, mac.length, usernameBytes.length);
            System.arraycopy(challenge, 0, backing, mac.length + usernameBytes.length, challenge.length);
            MessageDigest md128 = MessageDigest.getInstance("SHA-256");
            md128.update(backing);
            return md128.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket packet = super.beginSerialize(seq);
        packet.writeBytes(this.response);
        packet.setPosition(0);
        writeChecksum(packet);
        return packet.getData();
    }
}
