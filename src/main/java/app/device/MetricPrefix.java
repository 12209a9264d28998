/*
 * Maps magnitudes onto nine SI prefixes, each holding a power of ten. Factory.forValue picks a
 * prefix from the base-10 logarithm of a raw value, and scaleDown and scaleUp then convert between
 * base units and prefixed units using that exponent. getSortedPrefixes orders the shared entries
 * list with ExponentComparator. getDisplayName and toString give a localized name from Android
 * string resources or a short symbol.
 */
package app.device;

import com.talrorex.mobile.R;
import android.content.Context;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Each prefix carries its power of ten. The constants are declared in ascending exponent order,
 * from -15 to 12.
 */
public enum MetricPrefix {
    Femto(-15),
    Nano(-9),
    Micro(-6),
    Milli(-3),
    None(0),
    Kilo(3),
    Mega(6),
    Giga(9),
    Tera(12);

    /**
     * Read by scaleDown and scaleUp, and by ExponentComparator through access$getExponent$p.
     */
    private final int exponent;

    private MetricPrefix(int exponent) {
        this.exponent = exponent;
    }

    /**
     * Built once from values() in declaration order; getPrefixes hands out this same instance.
     */
    private static final EnumEntries<MetricPrefix> prefixes = EnumEntriesKt.enumEntries(values());

    /**
     * Shared, stateless entry point; the marker passed to its public constructor is ignored, so
     * null is accepted.
     */
    public static final Factory factory = new Factory(null);

    public static final class Factory {

        private Factory() {
        }

        /**
         * The marker argument is unused; this only delegates to the private constructor.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /** Picks the prefix matching the order of magnitude of the given value. */
        public final MetricPrefix forValue(double value) {
            // Zero has no logarithm, so it is treated as exponent 0 and maps to None; the sign is
            // dropped, so -2500 and 2500 choose the same prefix.
            double exponent = value == 0.0d ? 0.0d : Math.log10(Math.abs(value));
            // Each threshold is the lower bound of the next band. For example, 2500 gives log10 ≈
            // 3.40, which is below 6, so the result is Kilo; 0.0005 gives ≈ -3.30, which is below
            // -3, so the result is Micro. Anything under 1e-9 falls to Femto. NaN fails every
            // comparison and ends at Tera.
            return exponent < -9.0d ? MetricPrefix.Femto : exponent < -6.0d ? MetricPrefix.Nano : exponent < -3.0d ? MetricPrefix.Micro : exponent < 0.0d ? MetricPrefix.Milli : exponent < 3.0d ? MetricPrefix.None : exponent < 6.0d ? MetricPrefix.Kilo : exponent < 9.0d ? MetricPrefix.Mega : exponent < 12.0d ? MetricPrefix.Giga : MetricPrefix.Tera;
        }

        public final List<MetricPrefix> getSortedPrefixes() {
            // sortedWith returns a new list, so callers can change it without touching the shared
            // entries.
            return CollectionsKt.sortedWith(MetricPrefix.getPrefixes(), new ExponentComparator());
        }
    }

    /**
     * Static accessor that lets ExponentComparator read the private exponent.
     */
    public static final int access$getExponent$p(MetricPrefix $this) {
        return $this.exponent;
    }

    public static EnumEntries<MetricPrefix> getPrefixes() {
        return prefixes;
    }

    /** Converts a base value into this prefix's unit, rounded to one decimal. */
    public final double scaleDown(double value) {
        // Divides by 10^exponent, then rounds at the tenths digit with Math.round. For Kilo, 2345
        // becomes 2.345, then 23.45, rounds to 23, and returns 2.3.
        return ((double) Math.round((value / Math.pow(10.0d, this.exponent)) * 10)) / 10.0d;
    }

    public final double scaleUp(double value) {
        // Inverse of scaleDown, with no rounding: for Kilo, 2.3 becomes 2300 (subject to
        // floating-point error).
        return value * Math.pow(10.0d, this.exponent);
    }

    public final String getDisplayName(Context ctx) {
        // Throws if ctx is null, before any resource lookup.
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        MetricPrefix metricPrefix = this;
        if (metricPrefix == Femto) {
            String string = ctx.getString(R.string.metric_prefix_femto);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        } else if (metricPrefix == Nano) {
            String string2 = ctx.getString(R.string.metric_prefix_nano);
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            return string2;
        } else if (metricPrefix == Micro) {
            String string3 = ctx.getString(R.string.metric_prefix_micro);
            Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
            return string3;
        } else if (metricPrefix == Milli) {
            String string4 = ctx.getString(R.string.metric_prefix_milli);
            Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
            return string4;
        } else if (metricPrefix == None) {
            String string5 = ctx.getString(R.string.metric_prefix_none);
            Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
            return string5;
        } else if (metricPrefix == Kilo) {
            String string6 = ctx.getString(R.string.metric_prefix_kilo);
            Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
            return string6;
        } else if (metricPrefix == Mega) {
            String string7 = ctx.getString(R.string.metric_prefix_mega);
            Intrinsics.checkNotNullExpressionValue(string7, "getString(...)");
            return string7;
        } else if (metricPrefix == Giga) {
            String string8 = ctx.getString(R.string.metric_prefix_giga);
            Intrinsics.checkNotNullExpressionValue(string8, "getString(...)");
            return string8;
        } else if (metricPrefix == Tera) {
            String string9 = ctx.getString(R.string.metric_prefix_tera);
            Intrinsics.checkNotNullExpressionValue(string9, "getString(...)");
            return string9;
        } else {
            // No prefix reaches this branch, because each of the nine constants is matched above.
            throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public String toString() {
        MetricPrefix metricPrefix = this;
        if (metricPrefix == Femto) {
            return "f";
        } else if (metricPrefix == Nano) {
            return "n";
        } else if (metricPrefix == Micro) {
            // Greek small mu, the micro symbol.
            return "\u03bc";
        } else if (metricPrefix == Milli) {
            return "m";
        } else if (metricPrefix == None) {
            // None has an empty symbol, so a unit written after it appears unchanged.
            return "";
        } else if (metricPrefix == Kilo) {
            return "k";
        } else if (metricPrefix == Mega) {
            return "M";
        } else if (metricPrefix == Giga) {
            return "G";
        } else if (metricPrefix == Tera) {
            return "T";
        } else {
            // No prefix reaches this branch either; each constant returns above.
            throw new NoWhenBranchMatchedException();
        }
    }
}
