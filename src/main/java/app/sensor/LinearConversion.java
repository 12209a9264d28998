/*
 * Holds a scale and offset and maps a raw value to value * scale - offset; e.g. scale 20 and
 * offset 0 turn 2.5 into 50. Both values round-trip as two big-endian doubles in 16 bytes.
 */
package app.sensor;

import java.nio.ByteBuffer;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Represents the linear conversion function y = ax-b
 */
public final class LinearConversion {
    public static final Companion companion = new Companion(null);
    private final double scale;
    private final double offset;

    public LinearConversion(double scale, double offset) {
        this.scale = scale;
        this.offset = offset;
    }

    /**
     * Needs at least 16 bytes; reads scale and then offset, the order toBytes writes them.
     */
    public LinearConversion(final byte[] serialized) {
        ByteBuffer buf = ByteBuffer.wrap(serialized);
        this.scale = buf.getDouble();
        this.offset = buf.getDouble();
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public final double convert(double value) {
        return (value * this.scale) - this.offset;
    }

    public final byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.putDouble(this.scale);
        buf.putDouble(this.offset);
        byte[] array = buf.array();
        return array;
    }
}
