/*
 * Base for every device packet. For input, parse checks a checksummed buffer, dispatches on its
 * type code to the matching subclass constructor, and verifies that the constructor consumed
 * exactly the declared payload. For output, subclasses call newWriter to get a buffer with the
 * header fields filled, write their payload, then call writeChecksum to fill in the payload and
 * header checksums. That order matters because the checksums are computed from the finished bytes.
 * Type codes map to readable names through two parallel tables.
 */
package device.packet;

import nortavan.protocol.ChecksummedPacket;
import nortavan.protocol.PacketBuffer;
import java.io.IOException;
import java.util.Locale;
import logging.Logger;

public abstract class DevicePacket {
    /**
     * Parallel with packetTypeNames: the name at each index belongs to the code at the same index,
     * so both tables must be edited together.
     */
    public static final int[] packetTypeCodes = new int[]{
            0x5A,
            0xA5,
            0xFF,
            0xFE,
            0xFD,
            0xFC,
            0xFB,
            0xFA,
            0xF9,
            0xF8,
            0xF7,
            0xF6,
            0xF5,
            0xF4,
            0xF3,
            0xF2,
            0xF1,
            0xF0,
            0xEF,
            0xEE,
            0xED,
    };
    private static final String[] packetTypeNames = new String[]{
            "REC_PACKET_ID_FILEHEADER",
            "REC_PACKET_ID_KEYFRAME",
            "REC_PACKET_ID_CHANNELDATA",
            "REC_PACKET_ID_CHANNELINFO",
            "REC_PACKET_ID_CONNECTED",
            "REC_PACKET_ID_DISCONNECTED",
            "REC_PACKET_ID_TIMESTAMP",
            "REC_PACKET_ID_CHANNEL_QUALITY",
            "REC_PACKET_ID_STUDY_QUALITY",
            "REC_PACKET_ID_EVENT",
            "REC_PACKET_ID_RECORDID",
            "REC_PACKET_ID_FILE",
            "REC_PACKET_ID_COMMAND",
            "REC_PACKET_ID_COMMAND_RESULT",
            "REC_PACKET_ID_DEVICESTATE",
            "REC_PACKET_ID_SERIALPORTINFO",
            "REC_PACKET_ID_LOGINPROMPT",
            "REC_PACKET_ID_PASSWORDCHALLENGE",
            "REC_PACKET_ID_PINCHALLENGE",
            "REC_PACKET_ID_BINARYLARGEOBJECT",
            "REC_PACKET_ID_CHANNELREFERENCES",
    };
    private final int packetType;
    protected final int payloadSize;
    /**
     * Set by parse after construction to the number of bytes the constructor consumed; stays 0 for
     * packets built in memory.
     */
    protected long readBytes = 0;

    protected DevicePacket(int packetType, int payloadSize) {
        this.packetType = packetType;
        this.payloadSize = payloadSize;
    }

    public static DevicePacket parse(ChecksummedPacket buffer) throws PacketException, IOException {
        // Precondition: the unread bytes must equal the declared payload length, otherwise a
        // RuntimeException is thrown before any parsing starts.
        if ((buffer.getLimit() - buffer.getPosition()) != buffer.payloadLength) {
            throw new RuntimeException("Count of unread packet bytes should be equal to paload size at this point");
        }

        buffer.setPosition(buffer.getStartPosition());

        DevicePacket packet;

        // Comparing the position before and after construction gives the number of bytes each
        // subclass actually read.
        long start = buffer.getPosition();
        switch (buffer.packetType) {
            case 0xF0: {
                packet = new PasswordChallengePacket(buffer);
                break;
            }
            case 0xF1: {
                packet = new LoginPromptPacket(buffer);
                break;
            }
            case 0xF2: {
                packet = new DeviceConfig(buffer);
                break;
            }
            case 0xF3: {
                packet = new DeviceStatePacket(buffer);
                break;
            }
            case 0xF4: {
                packet = new CommandResultPacket(buffer);
                break;
            }
            case 0xF5: {
                packet = new CommandPacket(buffer);
                break;
            }
            case 0xF6: {
                packet = new FilePacket(buffer);
                break;
            }
            case 0xF7: {
                packet = new RecordIdPacket(buffer);
                break;
            }
            case 0xF8: {
                packet = new EventPacket(buffer);
                break;
            }
            case 0xF9: {
                packet = new StudyQualityPacket(buffer);
                break;
            }
            case 0xFA: {
                packet = new ChannelQualityPacket(buffer);
                break;
            }
            case 0xFB: {
                packet = new RangePacket(buffer);
                break;
            }
            case 0xFC: {
                packet = new DisconnectedPacket(buffer);
                break;
            }
            case 0xFD: {
                packet = new ConnectedPacket(buffer);
                break;
            }
            case 0xFE: {
                packet = new ChannelInfoPacket(buffer);
                break;
            }
            case 0xFF: {
                packet = new ChannelDataPacket(buffer);
                break;
            }
            case 0x5A: {
                packet = new FileHeaderPacket(buffer);
                break;
            }
            case 0xA5: {
                packet = new KeyframePacket(buffer);
                break;
            }
            case 0xED: {
                packet = new ChannelReferencesPacket(buffer);
                break;
            }
            case 0xEE: {
                packet = new BinaryLargeObjectPacket(buffer);
                break;
            }
            case 0xEF: {
                packet = new PinChallengePacket(buffer);
                break;
            }
            // An unknown type code is logged and returns null rather than throwing, so callers
            // must handle null.
            default: {
                Logger.warn("WARNING: Unknown packet, type:  0x%02X", buffer.packetType);
                return null;
            }
        }

        long end = buffer.getPosition();
        packet.readBytes = end - start;
        // Throws PacketException when the constructor read fewer or more bytes than the payload
        // size. For example, a 4-byte command result payload read as three bytes leaves one byte
        // unread and fails here.
        packet.verifyReadLength();
        return packet;
    }

    /**
     * Linear search of the code table; a type code that is not in it yields the string "NULL".
     */
    public String getTypeName() {
        for (int i = 0; i < packetTypeCodes.length; ++i) {
            if (packetTypeCodes[i] == this.packetType) {
                return packetTypeNames[i];
            }
        }

        return "NULL";
    }

    public int getPacketType() {
        return packetType;
    }

    protected ChecksummedPacket newWriter() {
        // Layout: byte 0 holds the header checksum, bytes 1 and 2 the payload checksum, byte 3 the
        // type, and bytes 4 and 5 the payload size, followed by the payload. A 10-byte payload
        // therefore makes a 16-byte packet.
        int packetLength = payloadSize + 6;
        byte[] data = new byte[packetLength];
        ChecksummedPacket w = new ChecksummedPacket(new PacketBuffer(data, 0, packetLength), payloadSize, packetType);
        // The two skips leave bytes 0 to 2 empty for writeChecksum, and the writer ends at byte 6,
        // the first payload byte.
        w.skip(1);
        w.skip(2);
        w.writeByte((byte) packetType);
        // The short cast keeps only the low 16 bits of payloadSize.
        w.writeShort((short) payloadSize);

        return w;
    }

    protected void verifyReadLength() throws PacketException {
        if (readBytes != payloadSize) {
            throw new PacketException(String.format(Locale.US, "Read bytes (%d) and provided size (%d) did not match", readBytes, payloadSize));
        }
    }

    protected void writeChecksum(ChecksummedPacket w) {
        // This is computed before bytes 0 to 2 are written, so those bytes still hold what
        // newWriter left there, which is zeros in a fresh array.
        int payloadChecksum = w.checksum(0, payloadSize + 6);

        w.setPosition(1);
        w.writeShort((short) payloadChecksum);

        // re-read the header fields to compute the header checksum at position 0
        w.setPosition(1);
        int storedChecksum = w.readUnsignedShort();
        int type = w.readUnsignedByte();
        int storedSize = w.readUnsignedShort();

        int headerChecksum = PacketBuffer.headerChecksum(storedChecksum, type, storedSize);

        w.setPosition(0);
        // Only the low 8 bits of the header checksum fit in byte 0.
        w.writeByte((byte) (headerChecksum & 0xFF));
    }

    @Override
    public String toString() {
        return "DevicePacket{" +
                "packetType=" + packetType +
                ", readBytes=" + readBytes +
                ", payloadSize=" + payloadSize +
                '}';
    }

    public static class PacketException extends Exception {
        private static final long serialVersionUID = 8022977810855311613L;

        public PacketException(String message) {
            super(message);
        }
    }
}
