/*
 * Reports the device's status: a 4-byte state word, the device clock, hardware revision, recording
 * count, recording start time, mode, a 26-byte name field and battery level. Parsing and serialize
 * use the same fixed order, 4 + 8 + 1 + 1 + 8 + 1 + 26 + 1 = 50 bytes. That is the size the
 * in-memory constructor declares.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import kotlin.text.Charsets;

public class DeviceStatePacket extends DevicePacket {
    public final int state;
    public final long deviceTime;
    public final int hardwareRevision;
    public final int recordingCount;
    public final long recordingStart;
    public final int mode;
    public final String name;
    public final int batteryLevel;

    public DeviceStatePacket(ChecksummedPacket deviceStatePacket) {
        super(243, deviceStatePacket.payloadLength);
        state = ByteUtils.toInt(deviceStatePacket.readUnsignedInt());
        deviceTime = deviceStatePacket.readLong();
        hardwareRevision = deviceStatePacket.readUnsignedByte();
        recordingCount = deviceStatePacket.readUnsignedByte();
        recordingStart = deviceStatePacket.readLong();
        mode = deviceStatePacket.readUnsignedByte();
        // The name is a fixed 26-byte ASCII field; serialize writes it back through
        // toFixedLengthBytes at the same width, which keeps the battery byte at its fixed place.
        name = deviceStatePacket.readString(26, Charsets.US_ASCII);
        batteryLevel = deviceStatePacket.readUnsignedByte();
    }

    public DeviceStatePacket(int state, long deviceTime, int hwRev, int recordingCount, long recordingStart, int mode, String name, int batteryLevel) {
        super(243, 50);
        this.state = state;
        this.deviceTime = deviceTime;
        hardwareRevision = hwRev;
        this.recordingCount = recordingCount;
        this.recordingStart = recordingStart;
        this.mode = mode;
        this.name = name;
        this.batteryLevel = batteryLevel;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        // state is written as a 4-byte int, while parsing reads it as unsigned and converts it
        // with ByteUtils.toInt.
        w.writeInt(state);
        w.writeLong(deviceTime);
        w.writeByte(ByteUtils.toByte(hardwareRevision));
        w.writeByte(ByteUtils.toByte(recordingCount));
        w.writeLong(recordingStart);
        w.writeByte(ByteUtils.toByte(mode));
        w.writeBytes(ByteUtils.toFixedLengthBytes(name, Charsets.US_ASCII, 26));
        w.writeByte(ByteUtils.toByte(batteryLevel));
        w.setPosition(0);

        writeChecksum(w);
        return w.getData();
    }
}
