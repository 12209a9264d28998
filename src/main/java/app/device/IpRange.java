package app.device;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * An IPv4 address with its subnet mask, both in dotted form. Addresses are handled as 32-bit
 * numbers, so adding an offset to a network address gives the address that many hosts further on.
 */
public final class IpRange {
    public static final Companion Companion = new Companion();
    private final String address;
    private final String mask;

    public IpRange(String address, String mask) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(mask, "mask");
        this.address = address;
        this.mask = mask;
    }

    /** The subnet's first address, address AND mask: 192.168.1.20/255.255.255.0 gives 192.168.1.0. */
    public final String getNetworkAddress() {
        return Companion.numberToAddress(Companion.addressToNumber(this.address) & Companion.addressToNumber(this.mask));
    }

    public static final class Companion {
        private Companion() {
        }

        /** "a.b.c.d" to a·2²⁴ + b·2¹⁶ + c·2⁸ + d as a 32-bit int (negative from 128.0.0.0 on). */
        public final int addressToNumber(String address) {
            Intrinsics.checkNotNullParameter(address, "address");
            int number = 0;
            for (String part : address.trim().split("\\.")) {
                number = (number << 8) | Integer.parseInt(part);
            }
            return number;
        }

        public final String numberToAddress(int number) {
            return String.format(Locale.US, "%d.%d.%d.%d", (number >>> 24) & 0xFF, (number >>> 16) & 0xFF, (number >>> 8) & 0xFF, number & 0xFF);
        }
    }
}
