/*
 * Parse-only record of a device event: an 8-byte timestamp, one byte each for type, source and
 * code, then a message string.
 */
package device.packet;

import nortavan.protocol.ChecksummedPacket;

public class EventPacket extends DevicePacket {
    public final long timestamp;
    public final int eventType;
    public final int eventSource;
    public final int eventCode;
    public final String message;

    public EventPacket(ChecksummedPacket eventBuffer) {
        super(248, eventBuffer.payloadLength);
        timestamp = eventBuffer.readLong();
        eventType = eventBuffer.readUnsignedByte();
        eventSource = eventBuffer.readUnsignedByte();
        eventCode = eventBuffer.readUnsignedByte();
        // The message spans whatever follows the 11 fixed bytes.
        message = eventBuffer.readCString(payloadSize - 11);
    }
}
