package device.packet;

import nortavan.protocol.ChecksummedPacket;

/**
 * Record id (0xF7) packet. The app does not use its content, so the payload is skipped.
 */
public class RecordIdPacket extends DevicePacket {

    public RecordIdPacket(ChecksummedPacket packetBuffer) {
        super(247, packetBuffer.payloadLength);
        packetBuffer.skip(payloadSize);
    }
}
