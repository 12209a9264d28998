package device.packet;

import nortavan.protocol.ChecksummedPacket;

/**
 * Keyframe (0xA5) packet. The app does not use its content, so the payload is skipped.
 */
public class KeyframePacket extends DevicePacket {

    public KeyframePacket(ChecksummedPacket packetBuffer) {
        super(165, packetBuffer.payloadLength);
        packetBuffer.skip(payloadSize);
    }
}
