/*
 * Holds one BLE device's configuration, read from and written back to a semicolon-separated
 * string. The static parse hands the text to the single shared Parser. The Parser splits the text,
 * requires at least five fields with an integer in the fifth, and keeps up to two trailing channel
 * names. toString joins the fields with ";" again, so a parsed config written out and parsed back
 * compares equal under sameAs. sameAs compares every field and the channel names in order, not
 * object identity.
 */
package app.sensor;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;

public final class BleDeviceConfig {

    /**
     * The Parser constructor is private, so this is the only Parser instance and all parsing goes
     * through it.
     */
    public static final Parser parser = new Parser();

    public final String deviceBda;

    public final String deviceType;

    public final String deviceName;
    /**
     * The fifth field of the config string, converted with Integer.parseInt when parsed.
     */
    private final int index;
    private final String deviceSerial;
    /**
     * Channel names in field order; Parser fills it with zero to two strings, and toString skips
     * any null entries.
     */
    private final ArrayList channelNames;

    public BleDeviceConfig(String deviceName, String deviceType, String deviceBDA, String deviceSerial, int index, ArrayList channelNames) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.deviceBda = deviceBDA;
        this.deviceSerial = deviceSerial;
        this.index = index;
        this.channelNames = channelNames;
    }

    public static final BleDeviceConfig parse(String data) throws ConfigFormatException {
        return parser.parse(data);
    }

    /**
     * TextUtils.equals counts two nulls as equal. Channel names must match in count and position,
     * so ["A","B"] and ["B","A"] are different configs.
     */
    public final boolean sameAs(@NotNull BleDeviceConfig other) {
        if (!(TextUtils.equals(this.deviceName, other.deviceName) &&
                TextUtils.equals(this.deviceType, other.deviceType) &&
                TextUtils.equals(this.deviceBda, other.deviceBda) &&
                TextUtils.equals(this.deviceSerial, other.deviceSerial))) {
            return false;
        } else if (this.index != other.index) {
            return false;
        } else if (this.channelNames.size() != other.channelNames.size()) {
            return false;
        } else {
            int i = 0;

            for (int size = this.channelNames.size(); i < size; ++i) {
                if (!TextUtils.equals((CharSequence) this.channelNames.get(i), (CharSequence) other.channelNames.get(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.deviceName);
        sb.append(";");
        sb.append(this.deviceType);
        sb.append(";");
        sb.append(this.deviceBda);
        sb.append(";");
        sb.append(this.deviceSerial);
        sb.append(";");
        // The index is always written, even with no channel names, so the output always has at
        // least five fields and passes the Parser's size check.
        sb.append(this.index);
        Iterator iterator = this.channelNames.iterator();
        while (iterator.hasNext()) {
            String channelName = (String) iterator.next();
            // A null name leaves no field at all, so re-parsing gives a shorter channel list than
            // this object holds.
            if (channelName == null) continue;
            sb.append(";");
            sb.append(channelName);
        }
        String string = sb.toString();
        return string;
    }

    /**
     * Checked exception the Parser throws when there are fewer than five fields or the fifth is
     * not an integer; the message includes the whole input.
     */
    public static final class ConfigFormatException extends Exception {
        public ConfigFormatException(@NotNull String msg) {
            super(msg);
        }
    }

    public static final class Parser {
        private Parser() {
        }

        // Format: name;type;bda;serial;index followed by at most two channel names
        @NotNull
        public final BleDeviceConfig parse(@NotNull String data) throws ConfigFormatException {
            int index;
            // Kotlin split with limit 0 keeps empty fields, so "n;t;b;s;3;" gives six parts, the
            // sixth an empty channel name.
            List split = StringsKt.split(data, new String[]{";"}, false, 0);
            // Fewer than five parts means the index field is missing, so nothing can be built.
            if (split.size() < 5) {
                throw new BleDeviceConfig.ConfigFormatException("Ill formed BLE config string: " + data);
            } else {
                try {
                    String indexText = (String) split.get(4);
                    // Fields are not trimmed, so " 3" fails here just as "x" or "" does.
                    index = Integer.parseInt(indexText);
                } catch (NumberFormatException e) {
                    throw new BleDeviceConfig.ConfigFormatException("Ill formed BLE config string: " + data);
                }

                // Takes fields 5 and 6 at most. With 5 parts the range is 5..5 and empty; with 9
                // parts the last two are dropped. The subList view is copied into a new ArrayList
                // before it is stored.
                List channelNames = split.subList(5, Integer.min(split.size(), 7));
                String deviceName = (String) split.get(0);
                String deviceType = (String) split.get(1);
                String deviceBDA = (String) split.get(2);
                String deviceSerial = (String) split.get(3);
                return new BleDeviceConfig(deviceName, deviceType, deviceBDA, deviceSerial, index, new ArrayList(channelNames));
            }
        }

    }
}
