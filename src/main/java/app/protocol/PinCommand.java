/*
 * Builds a command carrying a pin string in a fixed 65-byte field, matching the payload size given
 * to super.
 */
package app.protocol;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Command code 16. The pin is padded to 65 bytes using Charsets.UTF_8, unlike the name fields, which use
 * Charsets.US_ASCII.
 */
public final class PinCommand extends CommandPacket {
    /**
     * Assigned only in the constructor within this class.
     */
    private String pin;
    /**
     * Companion has no fields or methods, so defaultInstance carries no state.
     */
    public static final Companion defaultInstance = new Companion(null);

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker o) {
            this();
        }
    }

    public PinCommand(String pin) {
        super(16, 65);
        // A null pin throws here, before the field is set.
        Intrinsics.checkNotNullParameter(pin, "pin");
        this.pin = pin;
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket cpk = super.beginSerialize(seq);
        // The pin's UTF-8 byte count, not its character count, meets the 65-byte width; "é" takes
        // 2 bytes.
        cpk.writeBytes(ByteUtils.encodePadded(this.pin, Charsets.UTF_8, 65));
        cpk.setPosition(0);
        writeChecksum(cpk);
        byte[] result = cpk.getData();
        // A null result from getData throws instead of being returned.
        Intrinsics.checkNotNullExpressionValue(result, "getRawData(...)");
        return result;
    }
}
