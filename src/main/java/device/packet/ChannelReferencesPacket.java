/*
 * Reads channel-to-reference assignments as consecutive byte pairs, a channel id and then a
 * reference id; the class only parses and has no serialize method.
 */
package device.packet;

import nortavan.protocol.ChecksummedPacket;

public class ChannelReferencesPacket extends DevicePacket {
    public final ChannelReference[] channelReferences;

    public ChannelReferencesPacket(ChecksummedPacket channelReferencesBuffer) {
        super(237, channelReferencesBuffer.payloadLength);
        // The entry count is half the payload. With an odd payload size the last byte stays
        // unread, so verifyReadLength in parse rejects the packet.
        this.channelReferences = new ChannelReference[payloadSize / 2];
        for (int i = 0; i < channelReferences.length; ++i) {
            channelReferences[i] = new ChannelReference(channelReferencesBuffer.readUnsignedByte(), channelReferencesBuffer.readUnsignedByte());
        }
    }

    public static class ChannelReference {
        private final int channelId;
        private final int referenceId;

        public ChannelReference(int channelId, int referenceId) {
            this.channelId = channelId;
            this.referenceId = referenceId;
        }
    }
}
