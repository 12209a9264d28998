/*
 * Checks UnitConverter's length and weight conversion and formatting in metric and imperial,
 * including what an unknown system gives. It also checks MetricPrefix: picking a prefix for a
 * value, scaling, symbols, display names and the sorted prefix list.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.test.core.app.ApplicationProvider;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final UnitConverter units = UnitConverter.instance;

    @Test
    public void lengthsAndWeightsInEitherSystem() {
        assertEquals("175 cm", units.formatLength(context, 1.75, "metric"));
        // 1.75 m / 0.0254 ≈ 68.9 in, shown rounded to 69.
        assertEquals("69 in", units.formatLength(context, 1.75, "imperial"));
        assertEquals("70 kg", units.formatWeight(context, 70.0, "metric"));
        // 70 kg ≈ 154.3 lb, shown as 154.
        assertEquals("154 lb", units.formatWeight(context, 70.0, "imperial"));
        assertEquals(70.0, units.convertWeight(units.convertWeight(70.0, "metric", "imperial"), "imperial", "metric"), 1e-9);
        assertEquals(1.75, units.convertLength(1.75, "metric", "metric"), 0);
        // An unknown source system converts to 0, formats to null and has an empty symbol.
        assertEquals(0.0, units.convertLength(1.75, "other", "metric"), 0);
        assertNull(units.formatLength(context, 1.75, "other"));
        assertEquals("", units.getLengthUnitSymbol(context, "other"));
        assertEquals("in", units.getLengthUnitSymbol(context, "imperial"));
    }

    @Test
    public void metricPrefixes() {
        MetricPrefix.Factory prefixes = MetricPrefix.factory;
        // 0.0042 falls in the milli range, which would show as 4.2.
        assertEquals(MetricPrefix.Milli, prefixes.forValue(0.0042));
        // The sign is ignored when choosing: -1000 gets Kilo.
        assertEquals(MetricPrefix.Kilo, prefixes.forValue(-1000.0));
        assertEquals(MetricPrefix.None, prefixes.forValue(0.0));
        // Values outside the range clamp: 1e-10 gets the smallest prefix, Femto, and NaN gets the
        // largest, Tera.
        assertEquals(MetricPrefix.Femto, prefixes.forValue(1e-10));
        assertEquals(MetricPrefix.Tera, prefixes.forValue(Double.NaN));
        // Scaling down keeps one decimal: 1234 / 1000 = 1.234 becomes 1.2.
        assertEquals(1.2, MetricPrefix.Kilo.scaleDown(1234.0), 1e-12);
        assertEquals(1200.0, MetricPrefix.Kilo.scaleUp(1.2), 1e-9);
        // A prefix prints as its symbol, micro as μ, and None as nothing.
        assertEquals("\u03bcV", MetricPrefix.Micro + "V");
        assertEquals("V", MetricPrefix.None + "V");
        assertEquals("Mega", MetricPrefix.Mega.getDisplayName(context));
        assertEquals(MetricPrefix.Femto, prefixes.getSortedPrefixes().get(0));
        // The sorted list ascends from Femto at index 0 to Tera at index 8.
        assertEquals(MetricPrefix.Tera, prefixes.getSortedPrefixes().get(8));
    }
}
