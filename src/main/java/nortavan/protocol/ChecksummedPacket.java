/*
 * Wraps a packet buffer together with its payload length and type, so the payload checksum can be
 * recomputed.
 */
package nortavan.protocol;

public final class ChecksummedPacket extends PacketBuffer {
    public final int payloadLength;
    private final int startPosition;
    public final int packetType;

    public ChecksummedPacket(PacketBuffer rawData, int payloadLength, int packetType) {
        super(rawData.getData(), rawData.getPosition(), rawData.getLimit());
        this.payloadLength = payloadLength;
        this.packetType = packetType;
        this.startPosition = rawData.getPosition();
    }

    public final int calculateChecksum() {
        // Reads from the current position, which can differ from startPosition once the buffer has
        // been read.
        return super.positionChecksum(this.payloadLength, this.packetType);
    }

    public final int getStartPosition() {
        return this.startPosition;
    }
}
