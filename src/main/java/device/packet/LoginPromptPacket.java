package device.packet;

import nortavan.protocol.ChecksummedPacket;

/**
 * Login prompt (0xF1): the recorder asks the app to log in. Any payload is skipped.
 */
public class LoginPromptPacket extends DevicePacket {

    public LoginPromptPacket(ChecksummedPacket loginPromptBuffer) {
        super(241, loginPromptBuffer.payloadLength);
        loginPromptBuffer.skip(payloadSize);
    }

    public LoginPromptPacket() {
        super(241, 0);
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.setPosition(0);
        writeChecksum(w);
        return w.getData();
    }
}
