/*
 * Lists per-channel quality entries as ChannelMapping pairs. The payload is one count byte
 * followed by two bytes per entry; parsing reads them into pairs, and serialize writes each entry
 * back through its toBytes.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;

public class ChannelQualityPacket extends DevicePacket {
    public final ChannelMapping[] channelQualities;

    public ChannelQualityPacket(ChecksummedPacket channelQualityBuffer) {
        super(250, channelQualityBuffer.payloadLength);
        // The leading byte is the entry count, so a count of 0 gives an empty array and nothing
        // more is read.
        this.channelQualities = new ChannelMapping[channelQualityBuffer.readUnsignedByte()];
        for (int i = 0; i < channelQualities.length; ++i) {
            channelQualities[i] = new ChannelMapping(channelQualityBuffer.readUnsignedByte(), channelQualityBuffer.readUnsignedByte());
        }
    }

    public ChannelQualityPacket(ChannelMapping[] channelQualities) {

        super(250, 1 + 2 * channelQualities.length);
        this.channelQualities = channelQualities;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeByte(ByteUtils.toByte(channelQualities.length));
        for (ChannelMapping channelQuality : channelQualities) {
            w.writeBytes(channelQuality.toBytes());
        }
        w.setPosition(0);
        writeChecksum(w);
        return w.getData();
    }
}
