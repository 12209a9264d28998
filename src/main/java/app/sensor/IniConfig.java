/*
 * Splits the text on newlines and trims each line. A bracketed header opens a new section, and
 * each later "key=value" line is stored in the most recently opened section. The lookup methods
 * then read from the resulting map.
 */
package app.sensor;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Parses INI-style text into section name → key → value maps: DEVICE.INI's DigitalBoard/Firmware
 * and DeviceInfo/SerialNumber, and the sections of SETUP.INI for SignalTypes.
 */
public final class IniConfig {
    private final Map sections;

    public IniConfig(String config) {
        Intrinsics.checkNotNullParameter(config, "config");
        this.sections = new HashMap();
        String[] lines = TextUtils.split(config, "\n");
        // find() matches anywhere in the line, so "x [A] y" also opens section A; a header needs
        // at least one word character between the brackets.
        Pattern sectionPattern = Pattern.compile("\\[([\\w\\d]+)\\]");
        Iterator iterator = ArrayIteratorKt.iterator(lines);
        Map map = null;
        while (iterator.hasNext()) {
            String str = (String) iterator.next();
            Intrinsics.checkNotNull(str);
            String trimmedLine = StringsKt.trim(str).toString();
            Matcher matcher = sectionPattern.matcher(trimmedLine);
            if (matcher.find()) {
                // The insertion-ordered map keeps keys in file order; a repeated header replaces
                // the earlier section with an empty one.
                HashMap map2 = new LinkedHashMap();
                String group = matcher.group(1);
                Intrinsics.checkNotNull(group);
                this.sections.put(group, map2);
                map = map2;
            } else if (!TextUtils.isEmpty(trimmedLine)) {
                String[] kv = TextUtils.split(trimmedLine, "=");
                // Lines with no "=" or more than one "=" are dropped, since "a=b=c" splits into
                // three parts; pairs that come before the first header are dropped because map is
                // still null. Keys and values keep any spaces around "=".
                if (kv.length == 2 && map != null) {
                    map.put(kv[0], kv[1]);
                }
            }
        }
    }

    /** The key-value pairs of a section in file order, or null when there is no such section. */
    public final Map getSection(String name) {
        return (Map) this.sections.get(name);
    }

    /**
     * Returns null when either the section or the key is absent.
     */
    public final String getFirmwareVersion() {
        Map map = (Map) this.sections.get("DigitalBoard");
        if (map != null) {
            return (String) map.get("Firmware");
        }
        return null;
    }

    public final String getSerialNumber() {
        Map map = (Map) this.sections.get("DeviceInfo");
        if (map != null) {
            return (String) map.get("SerialNumber");
        }
        return null;
    }
}
