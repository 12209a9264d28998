/*
 * Reports the outcome of a command as three bytes: the command id, the key it was sent with, and a
 * detail code, parsed from or serialized to a 3-byte payload.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;

public class CommandResultPacket extends DevicePacket {
    public final int commandId;
    public final int key;
    public final int detail;

    public CommandResultPacket(ChecksummedPacket commandResultBuffer) {
        super(244, commandResultBuffer.payloadLength);
        // Payload size is not checked here; a payload longer than three bytes is rejected
        // afterwards by verifyReadLength in parse.
        commandId = commandResultBuffer.readUnsignedByte();
        key = commandResultBuffer.readUnsignedByte();
        detail = commandResultBuffer.readUnsignedByte();
    }

    public CommandResultPacket(int commandId, int key, int detail) {
        super(244, 3);
        this.commandId = commandId;
        this.key = key;
        this.detail = detail;
    }

    public byte[] serialize() {
        ChecksummedPacket w = super.newWriter();
        w.writeByte(ByteUtils.toByte(commandId));
        w.writeByte(ByteUtils.toByte(key));
        w.writeByte(ByteUtils.toByte(detail));
        w.setPosition(0);
        writeChecksum(w);

        return w.getData();
    }
}
