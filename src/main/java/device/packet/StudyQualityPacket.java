package device.packet;

import nortavan.protocol.ChecksummedPacket;

/**
 * Study quality (0xF9) packet. The app does not use its content, so the payload is skipped.
 */
public class StudyQualityPacket extends DevicePacket {

    public StudyQualityPacket(ChecksummedPacket packetBuffer) {
        super(249, packetBuffer.payloadLength);
        packetBuffer.skip(payloadSize);
    }
}
