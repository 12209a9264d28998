package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;

public class ConnectedPacket extends DevicePacket {
    public final int versionMajor;
    public final int versionMinor;

    public ConnectedPacket(ChecksummedPacket connectedBuffer) {
        super(253, connectedBuffer.payloadLength);
        versionMajor = connectedBuffer.readUnsignedByte();
        versionMinor = connectedBuffer.readUnsignedByte();
    }

    public ConnectedPacket(int versionMajor, int versionMinor) {
        super(253, 2);
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeByte(ByteUtils.toByte(versionMajor));
        w.writeByte(ByteUtils.toByte(versionMinor));
        w.setPosition(0);

        writeChecksum(w);
        return w.getData();
    }
}
