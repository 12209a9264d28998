package device.packet;

import app.device.ByteUtils;

/**
 * One channel entry of a channel quality packet: the channel id and its quality, one byte each.
 */
public class ChannelMapping {
    public final int channelId;
    public final int quality;

    public ChannelMapping(int channelId, int quality) {
        this.channelId = channelId;
        this.quality = quality;
    }

    public byte[] toBytes() {
        return new byte[]{ByteUtils.toByte(channelId), ByteUtils.toByte(quality)};
    }
}
