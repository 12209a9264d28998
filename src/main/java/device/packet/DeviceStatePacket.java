package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import kotlin.text.Charsets;

public class DeviceStatePacket extends DevicePacket {
    public final int deviceType;
    public final long serialNumber;
    public final int hardwareRevision;
    public final int firmwareRevision;
    public final long timestamp;
    public final int flags;
    public final String name;
    public final int status;

    public DeviceStatePacket(ChecksummedPacket deviceStatePacket) {
        super(243, deviceStatePacket.payloadLength);
        deviceType = ByteUtils.toInt(deviceStatePacket.readUnsignedInt());
        serialNumber = deviceStatePacket.readLong();
        hardwareRevision = deviceStatePacket.readUnsignedByte();
        firmwareRevision = deviceStatePacket.readUnsignedByte();
        timestamp = deviceStatePacket.readLong();
        flags = deviceStatePacket.readUnsignedByte();
        name = deviceStatePacket.readString(26, Charsets.US_ASCII);
        status = deviceStatePacket.readUnsignedByte();
    }

    public DeviceStatePacket(int deviceType, long serialNumber, int hwRev, int fwRev, long ts, int flags, String name, int status) {
        super(243, 50);
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
        hardwareRevision = hwRev;
        firmwareRevision = fwRev;
        timestamp = ts;
        this.flags = flags;
        this.name = name;
        this.status = status;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeInt(deviceType);
        w.writeLong(serialNumber);
        w.writeByte(ByteUtils.toByte(hardwareRevision));
        w.writeByte(ByteUtils.toByte(firmwareRevision));
        w.writeLong(timestamp);
        w.writeByte(ByteUtils.toByte(flags));
        w.writeBytes(ByteUtils.toFixedLengthBytes(name, Charsets.US_ASCII, 26));
        w.writeByte(ByteUtils.toByte(status));
        w.setPosition(0);

        writeChecksum(w);
        return w.getData();
    }
}
