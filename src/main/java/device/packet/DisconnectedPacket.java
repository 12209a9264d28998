package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;

public class DisconnectedPacket extends DevicePacket {
    public final int reasonCode;
    public final int detail;

    public DisconnectedPacket(ChecksummedPacket disconnectedBuffer) {
        super(252, disconnectedBuffer.payloadLength);
        reasonCode = disconnectedBuffer.readUnsignedByte();
        detail = disconnectedBuffer.readUnsignedByte();
    }

    public DisconnectedPacket(int reasonCode, int detail) {
        super(252, 2);
        this.reasonCode = reasonCode;
        this.detail = detail;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeByte(ByteUtils.toByte(reasonCode));
        w.writeByte(ByteUtils.toByte(detail));
        w.setPosition(0);

        writeChecksum(w);
        return w.getData();
    }
}
