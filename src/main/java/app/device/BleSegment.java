package app.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One AD structure of a BLE advertising record: a length byte, a type byte (255 is manufacturer
 * data, 9 the complete local name), then length - 1 data bytes.
 */
public final class BleSegment {
    public static final Companion Companion = new Companion();
    private final int type;
    private final byte[] data;

    public BleSegment(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public final int getType() {
        return this.type;
    }

    public final byte[] getData() {
        return this.data;
    }

    public static final class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Splits a whole scan record. A zero length ends it (the rest is padding); a structure that
         * runs past the end of the record throws.
         */
        public final List<BleSegment> parseAll(byte[] bytes) throws ParseException {
            List<BleSegment> segments = new ArrayList<>();
            int pos = 0;
            while (pos < bytes.length) {
                int length = bytes[pos] & 255;
                if (length == 0) {
                    break;
                }
                if (pos + 1 + length > bytes.length) {
                    throw new ParseException("Advertising structure at " + pos + " runs past the end of the record");
                }
                segments.add(new BleSegment(bytes[pos + 1] & 255, Arrays.copyOfRange(bytes, pos + 2, pos + 1 + length)));
                pos += 1 + length;
            }
            return segments;
        }
    }
}
