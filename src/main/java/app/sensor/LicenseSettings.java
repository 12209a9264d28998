/*
 * Records which console features and analog channels a license enables, as seventeen boolean
 * flags: usb, bluetooth, serial, pressure, light and channels 1 to 12. Companion.fromJson reads
 * every flag from a license JSON object. equals and hashCode compare the same seventeen flags in
 * the same order, so two settings with matching flags behave as the same key in hash-based
 * collections. The fields are final and have no setters, so an instance does not change after
 * construction.
 */
package app.sensor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseSettings {
    public static final Companion companion = new Companion(null);
    private final boolean bluetooth;
    private final boolean ch1;
    private final boolean ch10;
    private final boolean ch11;
    private final boolean ch12;
    private final boolean ch2;
    private final boolean ch3;
    private final boolean ch4;
    private final boolean ch5;
    private final boolean ch6;
    private final boolean ch7;
    private final boolean ch8;
    private final boolean ch9;
    private final boolean light;
    private final boolean pressure;
    private final boolean serial;
    private final boolean usb;

    public final boolean getUsb() {
        return this.usb;
    }

    public final boolean getBluetooth() {
        return this.bluetooth;
    }

    public final boolean getSerial() {
        return this.serial;
    }

    public final boolean getPressure() {
        return this.pressure;
    }

    public final boolean getLight() {
        return this.light;
    }

    public final boolean getCh1() {
        return this.ch1;
    }

    public final boolean getCh2() {
        return this.ch2;
    }

    public final boolean getCh3() {
        return this.ch3;
    }

    public final boolean getCh4() {
        return this.ch4;
    }

    public final boolean getCh5() {
        return this.ch5;
    }

    public final boolean getCh6() {
        return this.ch6;
    }

    public final boolean getCh7() {
        return this.ch7;
    }

    public final boolean getCh8() {
        return this.ch8;
    }

    public final boolean getCh9() {
        return this.ch9;
    }

    public final boolean getCh10() {
        return this.ch10;
    }

    public final boolean getCh11() {
        return this.ch11;
    }

    public final boolean getCh12() {
        return this.ch12;
    }

    @Override
    public String toString() {
        return "C1LicenseSettings(usb=" + this.usb + ", bluetooth=" + this.bluetooth + ", serial=" + this.serial + ", pressure=" + this.pressure + ", light=" + this.light + ", ch1=" + this.ch1 + ", ch2=" + this.ch2 + ", ch3=" + this.ch3 + ", ch4=" + this.ch4 + ", ch5=" + this.ch5 + ", ch6=" + this.ch6 + ", ch7=" + this.ch7 + ", ch8=" + this.ch8 + ", ch9=" + this.ch9 + ", ch10=" + this.ch10 + ", ch11=" + this.ch11 + ", ch12=" + this.ch12 + ")";
    }

    @Override
    public int hashCode() {
        // Folds the flags in declaration order with the multiplier 31, using 1231 for true and
        // 1237 for false. Example for the first two flags: usb true and bluetooth false give 1231
        // * 31 + 1237 = 39398 before the next flag is folded in. Int overflow further along the
        // chain wraps silently, but the result stays deterministic.
        int hashCode = Boolean.hashCode(this.usb) * 31;
        return ((((((((((((((((((((((((((((((hashCode + Boolean.hashCode(this.bluetooth)) * 31) + Boolean.hashCode(this.serial)) * 31) + Boolean.hashCode(this.pressure)) * 31) + Boolean.hashCode(this.light)) * 31) + Boolean.hashCode(this.ch1)) * 31) + Boolean.hashCode(this.ch2)) * 31) + Boolean.hashCode(this.ch3)) * 31) + Boolean.hashCode(this.ch4)) * 31) + Boolean.hashCode(this.ch5)) * 31) + Boolean.hashCode(this.ch6)) * 31) + Boolean.hashCode(this.ch7)) * 31) + Boolean.hashCode(this.ch8)) * 31) + Boolean.hashCode(this.ch9)) * 31) + Boolean.hashCode(this.ch10)) * 31) + Boolean.hashCode(this.ch11)) * 31) + Boolean.hashCode(this.ch12);
    }

    @Override
    public boolean equals(Object other) {
        LicenseSettings lv;
        if (this == other) {
            return true;
        }
        // Two settings are equal only when all seventeen flags match, which keeps equal objects
        // giving equal hash codes.
        return (other instanceof LicenseSettings) && (lv = (LicenseSettings) other) != null && this.usb == lv.usb && this.bluetooth == lv.bluetooth && this.serial == lv.serial && this.pressure == lv.pressure && this.light == lv.light && this.ch1 == lv.ch1 && this.ch2 == lv.ch2 && this.ch3 == lv.ch3 && this.ch4 == lv.ch4 && this.ch5 == lv.ch5 && this.ch6 == lv.ch6 && this.ch7 == lv.ch7 && this.ch8 == lv.ch8 && this.ch9 == lv.ch9 && this.ch10 == lv.ch10 && this.ch11 == lv.ch11 && this.ch12 == lv.ch12;
    }

    /**
     * Takes the flags in the same order fromJson reads them. Swapping two boolean arguments still
     * compiles, so every caller must keep this exact order.
     */
    public LicenseSettings(boolean usb, boolean bluetooth, boolean serial, boolean pressure, boolean light, boolean ch1, boolean ch2, boolean ch3, boolean ch4, boolean ch5, boolean ch6, boolean ch7, boolean ch8, boolean ch9, boolean ch10, boolean ch11, boolean ch12) {
        this.usb = usb;
        this.bluetooth = bluetooth;
        this.serial = serial;
        this.pressure = pressure;
        this.light = light;
        this.ch1 = ch1;
        this.ch2 = ch2;
        this.ch3 = ch3;
        this.ch4 = ch4;
        this.ch5 = ch5;
        this.ch6 = ch6;
        this.ch7 = ch7;
        this.ch8 = ch8;
        this.ch9 = ch9;
        this.ch10 = ch10;
        this.ch11 = ch11;
        this.ch12 = ch12;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Every one of the seventeen keys is required. getBoolean throws JSONException when a key
         * is missing or its value is neither a boolean nor the text true or false in any letter
         * case.
         */
        public final LicenseSettings fromJson(JSONObject jObject) throws JSONException {
            Intrinsics.checkNotNullParameter(jObject, "jsonLicense");
            boolean usb = jObject.getBoolean("usb");
            boolean bluetooth = jObject.getBoolean("bluetooth");
            boolean serial = jObject.getBoolean("serial");
            // The pressure and light flags come from keys prefixed adc_. The channel keys share
            // that prefix and use two-digit numbers, from adc_ch_01 to adc_ch_12.
            boolean pressure = jObject.getBoolean("adc_pressure");
            boolean light = jObject.getBoolean("adc_light");
            boolean ch1 = jObject.getBoolean("adc_ch_01");
            boolean ch2 = jObject.getBoolean("adc_ch_02");
            boolean ch3 = jObject.getBoolean("adc_ch_03");
            boolean ch4 = jObject.getBoolean("adc_ch_04");
            boolean ch5 = jObject.getBoolean("adc_ch_05");
            boolean ch6 = jObject.getBoolean("adc_ch_06");
            boolean ch7 = jObject.getBoolean("adc_ch_07");
            boolean ch8 = jObject.getBoolean("adc_ch_08");
            boolean ch9 = jObject.getBoolean("adc_ch_09");
            boolean ch10 = jObject.getBoolean("adc_ch_10");
            boolean ch11 = jObject.getBoolean("adc_ch_11");
            boolean ch12 = jObject.getBoolean("adc_ch_12");
            return new LicenseSettings(usb, bluetooth, serial, pressure, light, ch1, ch2, ch3, ch4, ch5, ch6, ch7, ch8, ch9, ch10, ch11, ch12);
        }
    }
}
