/*
 * Carries the password challenge both ways: it is parsed from a ChecksummedPacket or built from
 * bytes, and serialize writes it followed by its checksum.
 */
package device.packet;

import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;

/**
 * Password challenge (0xF0): the 32 random bytes the app hashes into its response.
 */
public class PasswordChallengePacket extends DevicePacket {
    public final byte[] challenge;

    public PasswordChallengePacket(ChecksummedPacket challengeBuffer) throws IOException {
        super(240, challengeBuffer.payloadLength);
        // The whole payload becomes the challenge and its length is not checked, so the size
        // follows the packet rather than being fixed at 32.
        challenge = new byte[payloadSize];
        challengeBuffer.readBytes(challenge, 0, payloadSize);
    }

    public PasswordChallengePacket(byte[] challenge) {
        super(240, challenge.length);
        this.challenge = challenge;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeBytes(challenge);
        w.setPosition(0);
        writeChecksum(w);
        return w.getData();
    }
}
