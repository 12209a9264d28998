package app.sensor;

import device.packet.ChannelDataPacket;
import device.packet.ChannelInfoPacket;

/**
 * Turns the raw RIP band channels (abdomen and thorax) into respiratory effort channels: the raw
 * samples are signed 32-bit values, scaled to full scale and run through an AdaptiveFilter, which
 * keeps one value in 8. A band counts as active once raw data for it has arrived since reset().
 */
public final class ImpedanceSettings {
    public static final ImpedanceSettings instance = new ImpedanceSettings();
    /** Raw RIP sample format (ChannelInfoPacket data type 3: signed 32-bit). */
    private static final int RAW_DATA_TYPE = 3;
    /** Rate of the effort signal: the raw 200 Hz after the filter's decimation by 8. */
    private static final int EFFORT_SAMPLING_RATE = 25;
    private Band abdomen;
    private Band thorax;

    private ImpedanceSettings() {
    }

    /** A repeated channel info for the same channel keeps the band, so its data stays joined. */
    public final ChannelInfo createAbdomenChannelInfo(int channelId) {
        if (abdomen == null || abdomen.info.channelId != channelId) {
            abdomen = new Band(channelId, SignalTypes.RIP_ABDOMEN);
        }
        return abdomen.info;
    }

    public final ChannelInfo createThoraxChannelInfo(int channelId) {
        if (thorax == null || thorax.info.channelId != channelId) {
            thorax = new Band(channelId, SignalTypes.RIP_THORAX);
        }
        return thorax.info;
    }

    /** The same object for every packet of the band, so callers can tell its packets by identity. */
    public final ChannelInfoPacket getAbdomenPacketInfo() {
        return abdomen != null ? abdomen.packetInfo : null;
    }

    public final ChannelInfoPacket getThoraxPacketInfo() {
        return thorax != null ? thorax.packetInfo : null;
    }

    /** Null until the abdomen channel info has been created. */
    public final ChannelDataPacket toAbdomenPacket(byte[] rawData) {
        return abdomen != null ? abdomen.toPacket(rawData) : null;
    }

    public final ChannelDataPacket toThoraxPacket(byte[] rawData) {
        return thorax != null ? thorax.toPacket(rawData) : null;
    }

    public final double[] convertAbdomen(double[] samples) {
        return abdomen.filter.filter(samples);
    }

    public final double[] convertThorax(double[] samples) {
        return thorax.filter.filter(samples);
    }

    public final boolean isAbdomBandActive() {
        return abdomen != null && abdomen.active;
    }

    public final boolean isThoraxBandActive() {
        return thorax != null && thorax.active;
    }

    /** Forgets both bands; they come back with the next raw RIP channel info. */
    public final void reset() {
        abdomen = null;
        thorax = null;
    }

    private static final class Band {
        private final ChannelInfo info;
        private final ChannelInfoPacket packetInfo;
        private final AdaptiveFilter filter = AdaptiveFilter.COMPANION.create();
        /** Byte offset of the next packet, so consecutive packets join without a gap. */
        private long byteOffset;
        private boolean active;

        private Band(int channelId, app.device.SignalType signalType) {
            info = new ChannelInfo.ChannelInfoBuilder(channelId, signalType, "V")
                    .setSamplingRate(EFFORT_SAMPLING_RATE)
                    .setLabel(signalType.getSubType())
                    .setPhysicalMinimum(-0.001)
                    .setPhysicalMaximum(0.001)
                    .build();
            packetInfo = new ChannelInfoPacket.ChannelInfoBuilder(info, RAW_DATA_TYPE).build();
        }

        private ChannelDataPacket toPacket(byte[] rawData) {
            ChannelDataPacket packet = new ChannelDataPacket(byteOffset, info.channelId, rawData);
            byteOffset += rawData.length;
            active = true;
            return packet;
        }
    }
}
