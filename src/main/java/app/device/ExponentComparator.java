/*
 * Orders MetricPrefix values by their power of ten, ascending, reading the private exponent
 * through MetricPrefix's static accessor.
 */
package app.device;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ExponentComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(MetricPrefix.access$getExponent$p((MetricPrefix) a), MetricPrefix.access$getExponent$p((MetricPrefix) b));
    }
}
