/*
 * Parses and builds the serial port info packet. The constructor that takes a ChecksummedPacket
 * reads the fields in order, and the value constructor sizes the payload from the fields.
 * serialize writes the same fields in the same order, rewinds to position 0 and writes the
 * checksum. Fields written with a (byte) cast and read back as unsigned bytes round-trip only for
 * 0..255; for example, 300 comes back as 44.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;
import kotlin.text.Charsets;

/**
 * Serial port info packet (0xF2): the sensor on one serial channel. Payload: channel id, data
 * type, then the zero-terminated name, device type and sensor type.
 */
public class DeviceConfig extends DevicePacket {
    public final String name;
    public final int channelId;
    public final int dataType;
    public final String deviceType;
    public final String sensorType;

    public DeviceConfig(ChecksummedPacket portInfoBuffer) throws IOException {
        super(242, portInfoBuffer.payloadLength);
        // Five bytes is the shortest payload: the two one-byte fields plus the terminators of
        // three empty strings.
        if (payloadSize < 5) {
            throw new IOException("Serial port info packet too short: " + payloadSize + " bytes");
        }
        int start = portInfoBuffer.getPosition();
        channelId = portInfoBuffer.readUnsignedByte();
        dataType = portInfoBuffer.readUnsignedByte();
        // Each string may use only what is left of the payload. With a 20-byte payload the name
        // may take 18 bytes after the two leading bytes, and each later limit shrinks by what the
        // earlier strings took.
        name = portInfoBuffer.readCString(payloadSize - (portInfoBuffer.getPosition() - start));
        deviceType = portInfoBuffer.readCString(payloadSize - (portInfoBuffer.getPosition() - start));
        sensorType = portInfoBuffer.readCString(payloadSize - (portInfoBuffer.getPosition() - start));
    }

    public DeviceConfig(String name, int channelId, int dataType, String deviceType, String sensorType) {
        super(242, 5 + ByteUtils.encodedLength(name, Charsets.US_ASCII) + ByteUtils.encodedLength(deviceType, Charsets.US_ASCII) + ByteUtils.encodedLength(sensorType, Charsets.US_ASCII));
        this.name = name;
        this.channelId = channelId;
        this.dataType = dataType;
        this.deviceType = deviceType;
        this.sensorType = sensorType;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeByte((byte) channelId);
        w.writeByte((byte) dataType);
        w.writeString(name, Charsets.US_ASCII);
        w.writeString(deviceType, Charsets.US_ASCII);
        w.writeString(sensorType, Charsets.US_ASCII);
        w.setPosition(0);
        writeChecksum(w);
        return w.getData();
    }
}
