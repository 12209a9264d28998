/*
 * Converts lengths and weights between the metric and imperial systems and formats them as
 * localized strings, through one shared instance created in the static initializer. The format
 * methods take metric input and call the convert methods when imperial output is asked for. Unit
 * systems are the strings "metric" and "imperial"; an unrecognized system gives 0.0 from a
 * conversion whose systems differ, an empty string from the symbol and name lookups, and null from
 * the formatters and getSystemName.
 */
package app.device;

import com.talrorex.mobile.R;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class UnitConverter {

    public final double convertLength(double value, String convertFrom, String convertTo) {
        Intrinsics.checkNotNullParameter(convertFrom, "convertFrom");
        Intrinsics.checkNotNullParameter(convertTo, "convertTo");
        // Only the source system is checked, so any differing target is treated as the other
        // system; 1.8 m from metric becomes 70.866 in.
        if (!Intrinsics.areEqual(convertFrom, convertTo)) {
            if (Intrinsics.areEqual("metric", convertFrom)) {
                value *= 39.3701;
            } else if (Intrinsics.areEqual("imperial", convertFrom)) {
                value /= 39.3701;
            } else {
                // An unknown source system returns 0.0 instead of the input.
                value = 0.0;
            }
        }

        return value;
    }

    public final double convertWeight(double value, String convertFrom, String convertTo) {
        Intrinsics.checkNotNullParameter(convertFrom, "convertFrom");
        Intrinsics.checkNotNullParameter(convertTo, "convertTo");
        if (!Intrinsics.areEqual(convertFrom, convertTo)) {
            if (Intrinsics.areEqual("metric", convertFrom)) {
                // 70 kg becomes 154.32 lb; the imperial branch divides by the same factor.
                value *= 2.20462;
            } else if (Intrinsics.areEqual("imperial", convertFrom)) {
                value /= 2.20462;
            } else {
                value = 0.0;
            }
        }

        return value;
    }

    public final String getLengthUnitSymbol(Context ctx, String unitType) {
        String result;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(unitType, "unitType");
        if (Intrinsics.areEqual("metric", unitType)) {
            result = ctx.getString(R.string.unit_length_symbol_metric);
            Intrinsics.checkNotNull(result);
        } else if (Intrinsics.areEqual("imperial", unitType)) {
            result = ctx.getString(R.string.unit_length_symbol_imperial);
            Intrinsics.checkNotNull(result);
        } else {
            result = "";
        }

        return result;
    }

    public final String getLengthUnitName(Context ctx, String unitType) {
        String result;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(unitType, "unitType");
        if (Intrinsics.areEqual("metric", unitType)) {
            result = ctx.getString(R.string.unit_length_name_metric);
            Intrinsics.checkNotNull(result);
        } else if (Intrinsics.areEqual("imperial", unitType)) {
            result = ctx.getString(R.string.unit_length_name_imperial);
            Intrinsics.checkNotNull(result);
        } else {
            result = "";
        }

        return result;
    }

    public final String formatLength(Context ctx, double value, String unitType) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(unitType, "unitType");
        if (Intrinsics.areEqual("metric", unitType)) {
            // Metric input is taken in metres and shown in whole centimetres, so 1.8 becomes 180.
            return ctx.getString(R.string.unit_length_format_metric, (int) Math.round(value * 100.0));
        } else {
            // Imperial output rounds the converted inches: 1.8 m gives 70.866, shown as 71.
            return Intrinsics.areEqual("imperial", unitType) ? ctx.getString(R.string.unit_length_format_imperial, (int) Math.round(this.convertLength(value, "metric", "imperial"))) : null;
        }
    }

    public final String formatWeight(Context ctx, double value, String unitType) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(unitType, "unitType");
        if (Intrinsics.areEqual("metric", unitType)) {
            // Metric weight rounds to whole units, so 70.4 shows as 70; imperial converts first,
            // so 70 shows as 154.
            return ctx.getString(R.string.unit_weight_format_metric, (int) Math.round(value));
        } else {
            return Intrinsics.areEqual("imperial", unitType) ? ctx.getString(R.string.unit_weight_format_imperial, (int) Math.round(this.convertWeight(value, "metric", "imperial"))) : null;
        }
    }

    public final String getSystemName(Context ctx, String type) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(type, "type");
        if (Intrinsics.areEqual(type, "metric")) {
            return ctx.getString(R.string.pref_measurementsystem_metric_summary);
        } else {
            return Intrinsics.areEqual(type, "imperial") ? ctx.getString(R.string.pref_measurementsystem_imperial_summary) : null;
        }
    }

    /**
     * Private so that callers share instance.
     */
    private UnitConverter() {

    }

    static {
        UnitConverter converter = new UnitConverter();
        instance = converter;
    }

    public static final UnitConverter instance;

}
