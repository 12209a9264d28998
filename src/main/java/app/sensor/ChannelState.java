/*
 * Pairs a channel's ChannelInfo with its ChannelInfoPacket and keeps a running elapsed count. The
 * count starts at zero and grows by a fixed increment on each advance call. The channel id is
 * copied from the ChannelInfo at construction.
 */
package app.sensor;

import kotlin.jvm.internal.Intrinsics;
import device.packet.ChannelInfoPacket;

public final class ChannelState {
    private final int channelId;
    private final ChannelInfo channelInfo;
    private final ChannelInfoPacket packetChannelInfo;
    private final long increment;
    private long elapsed;

    public ChannelState(ChannelInfo channelInfo, ChannelInfoPacket packetChannelInfo, long increment) {
        Intrinsics.checkNotNullParameter(channelInfo, "channelInfo");
        Intrinsics.checkNotNullParameter(packetChannelInfo, "packetChannelInfo");
        this.channelInfo = channelInfo;
        this.packetChannelInfo = packetChannelInfo;
        this.increment = increment;
        this.channelId = channelInfo.channelId;
    }

    public final int getChannelId() {
        return this.channelId;
    }

    public final ChannelInfo getChannelInfo() {
        return this.channelInfo;
    }

    public final ChannelInfoPacket getChannelInfoPacket() {
        return this.packetChannelInfo;
    }

    public final long getElapsed() {
        return this.elapsed;
    }

    /**
     * With increment 250, three calls give elapsed 750.
     */
    public final void advance() {
        this.elapsed += this.increment;
    }
}
