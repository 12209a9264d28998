/*
 * Same layout as PasswordChallengePacket but with type 239: it is parsed from a ChecksummedPacket
 * or built from bytes, and serialize writes it with its checksum.
 */
package device.packet;

import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;

/**
 * Pin challenge (0xEF): the 32 random bytes the app hashes into its response.
 */
public class PinChallengePacket extends DevicePacket {
    public final byte[] challenge;

    public PinChallengePacket(ChecksummedPacket challengeBuffer) throws IOException {
        super(239, challengeBuffer.payloadLength);
        challenge = new byte[payloadSize];
        challengeBuffer.readBytes(challenge, 0, payloadSize);
    }

    public PinChallengePacket(byte[] challenge) {
        // The payload size is the array's length, and the array is kept as given, not copied, so
        // later changes to it reach serialize.
        super(239, challenge.length);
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
