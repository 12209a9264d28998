/*
 * Validates and decodes a fixed 40-byte little-endian packet header from a byte array at a given
 * offset. The constructor checks the leading marker and a checksum over the remaining 36 bytes
 * before reading any field. It throws HeaderException on either mismatch. It then reads a long
 * timestamp and fourteen shorts, in layout order, into read-only fields.
 */
package app.sensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.Locale;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PacketHeader {
    public static final Companion COMPANION = new Companion(null);
    private final short crc;
    private final short channelCount;
    private final short flags;
    private final short gain;
    private final short length;
    private final short mode;
    private final short offset;
    private final short reserved;
    private final short revision;
    private final short sampleRate;
    private final short sequence;
    private final short status;
    private final short tail;
    private final long timestamp;
    private final short type;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Byte sum seeded with 161, truncated to 16 bits.
        public final int checksum(byte[] data, int offset, int count) {
            Intrinsics.checkNotNullParameter(data, "data");
            int sum = 161;
            for (int index = 0; index < count; index++) {
                sum += data[index + offset] & 255;
            }
            return sum & 65535;
        }
    }

    /**
     * Unchecked, since InvalidParameterException is a RuntimeException, so callers are not forced
     * to catch it.
     */
    public static final class HeaderException extends InvalidParameterException {
        public HeaderException(String msg) {
            super(msg);
            Intrinsics.checkNotNullParameter(msg, "msg");
        }
    }

    public PacketHeader(byte[] data, int offset) {
        Intrinsics.checkNotNullParameter(data, "data");
        // The buffer's position starts at offset. If fewer than 40 bytes remain after offset, wrap
        // throws IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, 40);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        short marker = buffer.getShort();
        short receivedChecksum = buffer.getShort();
        // The marker is checked first, so a misaligned buffer reports a bad marker rather than a
        // bad checksum.
        if (marker != -17698) {
            String message = String.format(Locale.US, "Got invalid marker: 0x%04X", Integer.valueOf(marker));
            Intrinsics.checkNotNullExpressionValue(message, "format(...)");
            throw new HeaderException(message);
        }
        // Covers bytes offset+4 to offset+39, everything after the marker and checksum.
        int expectedChecksum = COMPANION.checksum(data, offset + 4, 36);
        if (receivedChecksum != expectedChecksum) {
            String message = String.format(Locale.US, "Got invalid checksum: 0x%04X, expected 0x%04X", Integer.valueOf(receivedChecksum), Integer.valueOf(expectedChecksum));
            Intrinsics.checkNotNullExpressionValue(message, "format(...)");
            throw new HeaderException(message);
        }
        // Fields are read strictly in layout order. Reordering these reads shifts every later
        // value.
        this.timestamp = buffer.getLong();
        this.flags = buffer.getShort();
        this.sequence = buffer.getShort();
        this.type = buffer.getShort();
        this.length = buffer.getShort();
        this.channelCount = buffer.getShort();
        this.sampleRate = buffer.getShort();
        this.gain = buffer.getShort();
        this.offset = buffer.getShort();
        this.status = buffer.getShort();
        this.reserved = buffer.getShort();
        this.mode = buffer.getShort();
        this.crc = buffer.getShort();
        this.revision = buffer.getShort();
        this.tail = buffer.getShort();
    }

    public final short getCrc() {
        return this.crc;
    }

    public final short getRevision() {
        return this.revision;
    }

    public final short getTail() {
        return this.tail;
    }

    public final short getType() {
        return this.type;
    }

    public final short getLength() {
        return this.length;
    }

    public final short getChannelCount() {
        return this.channelCount;
    }

    public final short getSampleRate() {
        return this.sampleRate;
    }

    public final short getGain() {
        return this.gain;
    }

    public final short getOffset() {
        return this.offset;
    }

    public final short getStatus() {
        return this.status;
    }

    public final short getReserved() {
        return this.reserved;
    }

    public final short getMode() {
        return this.mode;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final short getSequence() {
        return this.sequence;
    }

    public final short getFlags() {
        return this.flags;
    }
}
