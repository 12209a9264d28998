/*
 * Collects stateless helpers used across the app: little-endian integer reads and writes over byte
 * arrays, ring-buffer unwrapping and decimation of sample arrays, fixed-length and length-prefixed
 * string encodings, reads and writes of the "settings", "device.auth" and "device.conn"
 * SharedPreferences files, and display text for dates, durations, command ids and Bluetooth
 * constants. Preference values live only in those shared files, so a value saved under a key is
 * read back by the matching getter under the same key and file. Several methods are thin aliases
 * that forward their arguments unchanged to another helper.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: little-endian byte access for the device protocols, strings in fixed-length and
 * length-prefixed fields, the "settings" preferences, the per-device console secret, and the
 * formatting the screens use.
 */
public final class ByteUtils {
    /**
     * The singleton through which toHex, the one instance method, is called; instance refers to
     * the same object.
     */
    public static final ByteUtils INSTANCE = new ByteUtils();
    public static final ByteUtils instance = INSTANCE;

    /**
     * Private so INSTANCE stays the only object.
     */
    private ByteUtils() {
    }

    /** The session screen a connection leads to. */
    public enum SessionTarget {
        A1,
        A1S,
        A1ViaC1,
        Console
    }

    // ---- bytes (little-endian: the byte at offset is the least significant) ----

    public static byte toByte(int value) {
        // Keeps only the low 8 bits: toByte(0x1FF) is -1.
        return (byte) value;
    }

    public static int toInt(long value) {
        // Keeps the low 32 bits, so values past Integer.MAX_VALUE wrap to negative.
        return (int) value;
    }

    public static int toUnsigned(byte value) {
        // Masks off sign extension: the byte -1 gives 255.
        return value & 0xFF;
    }

    public static int toUnsignedInt(byte value) {
        return toUnsigned(value);
    }

    /** The remainder of value / modulus, never negative: positiveMod(-2, 6) is 4. */
    public static int positiveMod(int value, int modulus) {
        // Java's % keeps the sign of value, so a negative remainder is shifted up by one modulus.
        int result = value % modulus;
        return result < 0 ? result + modulus : result;
    }

    public static int wrap(int value, int modulus) {
        return positiveMod(value, modulus);
    }

    public static int readUInt8(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int readUInt16(byte[] data, int offset) {
        // The byte at offset is the low byte: bytes 0x34, 0x12 give 0x1234.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    public static int readUInt24(byte[] data, int offset) {
        // The third byte becomes bits 16 to 23, so the result is 0 to 16777215.
        return readUInt16(data, offset) | (data[offset + 2] & 0xFF) << 16;
    }

    public static long readUInt32(byte[] data, int offset) {
        // Widening to long and masking 32 bits removes the sign: bytes FF FF FF FF give 4294967295
        // rather than -1.
        return readInt32(data, offset) & 0xFFFFFFFFL;
    }

    public static int readInt8(byte[] data, int offset) {
        // Returns the signed byte, -128 to 127.
        return data[offset];
    }

    public static int readInt16(byte[] data, int offset) {
        // The cast to short sign-extends from bit 15: 0xFFFE becomes -2.
        return (short) readUInt16(data, offset);
    }

    public static int readInt24(byte[] data, int offset) {
        // Shifting left 8 and then arithmetically right 8 copies bit 23 into the top byte:
        // 0xFFFFFF gives -1, 0x7FFFFF stays 8388607.
        return readUInt24(data, offset) << 8 >> 8;
    }

    public static int readInt32(byte[] data, int offset) {
        // The top byte is used signed, so after the shift by 24 its sign sets the result's sign;
        // the lower three bytes come in unsigned.
        return readUInt24(data, offset) | data[offset + 3] << 24;
    }

    public static long readLong(byte[] data, int offset) {
        // The low word must be unsigned or its sign would spill into bits 32 to 63; the high word
        // is shifted up, so its sign sets the long's sign.
        return readUInt32(data, offset) | (long) readInt32(data, offset + 4) << 32;
    }

    public static void writeUInt8(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    public static void writeUInt32(byte[] data, int offset, int value) {
        // Low byte first, the order readInt32 reads back; each cast drops the higher bits.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    public static byte[] toShortBytes(int value) {
        // Two little-endian bytes with bits above 15 dropped: 0x12345 gives 0x45, 0x23.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * Copies a ring buffer into order, oldest byte first. position is the count of bytes written
     * so far, so the oldest byte sits at position mod the ring length.
     */
    public static byte[] unwrapRing(byte[] ring, int position) {
        byte[] out = new byte[ring.length];
        // Example: a 4-byte ring after 6 writes starts at 6 mod 4 = 2, so out holds ring[2],
        // ring[3], ring[0], ring[1].
        int start = positiveMod(position, ring.length);
        for (int i = 0; i < ring.length; i++) {
            out[i] = ring[(start + i) % ring.length];
        }
        return out;
    }

    /** Keeps every factor-th sample, starting with the first. */
    public static double[] decimate(double[] samples, int factor) {
        // Rounds up so a partial last group still yields its first sample: 10 samples with factor
        // 3 give 4, taken from indexes 0, 3, 6 and 9.
        double[] out = new double[(samples.length + factor - 1) / factor];
        for (int i = 0; i < out.length; i++) {
            out[i] = samples[i * factor];
        }
        return out;
    }

    public String toHex(int value) {
        // At least two uppercase hex digits: 10 gives 0x0A, 300 gives 0x12C.
        return String.format(Locale.US, "0x%02X", value);
    }

    // ---- strings ----

    /**
     * The encoded text in a field of exactly length bytes: zero-padded, or cut when longer.
     */
    public static byte[] toFixedLengthBytes(String text, Charset charset, int length) {
        // The cut counts bytes, not characters, so a multi-byte character can be split at the
        // field's end.
        byte[] bytes = text.getBytes(charset);
        byte[] out = new byte[length];
        // out starts all zero, so bytes past the text stay zero; a text that fills the field
        // exactly gets no zero terminator.
        System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, length));
        return out;
    }

    public static byte[] encodePadded(String text, Charset charset, int length) {
        return toFixedLengthBytes(text, charset, length);
    }

    /** Reads a fixed-length field up to its first zero byte. */
    public static String readString(byte[] data, Charset charset, int offset, int length) {
        int end = offset;
        // Stops at the first zero or after length bytes, whichever comes first, so a field with no
        // zero yields all length bytes.
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, charset);
    }

    public static String decodeString(byte[] data, Charset charset) {
        // The whole array is treated as one field.
        return readString(data, charset, 0, data.length);
    }

    public static int encodedLength(String text, Charset charset) {
        // Counts encoded bytes, not characters: "é" is 2 in UTF-8.
        return text.getBytes(charset).length;
    }

    /** UTF-8 text after a 4-byte length, the form readString(ByteBuffer) reads back. */
    public static byte[] encodeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // putInt writes the length big-endian, ByteBuffer's default order, unlike the
        // little-endian helpers above.
        return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
    }

    public static String readString(ByteBuffer buffer) {
        // The next four bytes must be the length; a length beyond the remaining bytes makes get
        // throw BufferUnderflowException.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end. */
    public static String readText(InputStream stream, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KiB chunks; the stream is not closed here, so the caller still owns it.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decodes once at the end so multi-byte characters split across chunks are decoded whole.
        return new String(out.toByteArray(), charset);
    }

    public static String readString(InputStream stream, Charset charset) throws IOException {
        return readText(stream, charset);
    }

    /** An empty text counts as absent. */
    public static String clean(String text) {
        // Maps both null and "" to null, the reverse of display.
        return text == null || text.isEmpty() ? null : text;
    }

    public static String display(String text) {
        // Null becomes empty so it can be shown in a view.
        return text == null ? "" : text;
    }

    // ---- settings ----

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    /** False until set. */
    public static boolean getBooleanSetting(Context context, String key) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static boolean readBoolean(Context context, String key) {
        return getBooleanSetting(context, key);
    }

    /** For switches the settings screen shows on until changed ("disconnectwhenidle"). */
    public static boolean getBooleanPreference(Context context, String key) {
        // Same file and keys as getBooleanSetting, differing only in the default of true.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(key, true);
    }

    /** Debug mode is the app's debuggable flag. */
    public static boolean isDebugEnabled(Context context) {
        // Set for debuggable builds, so it is fixed by the build and not by any stored setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setSystemFlag(Context context, boolean value) {
        // Readable back with getBooleanSetting(context, "system_flag").
        putBoolean(context, "system_flag", value);
    }

    // ---- per-device console secret (pin or password hash), by Bluetooth address ----

    public static void saveCredentials(Context context, String secret, String address) {
        // The address is the key, so saving again for the same address replaces the earlier
        // secret.
        context.getSharedPreferences("device.auth", Context.MODE_PRIVATE).edit().putString(address, secret).apply();
    }

    public static void saveNick(Context context, String secret, String address) {
        // Forwards unchanged: secret first, then address.
        saveCredentials(context, secret, address);
    }

    /** Empty when nothing was stored for the address. */
    public static String deviceHash(Context context, String address) {
        return context.getSharedPreferences("device.auth", Context.MODE_PRIVATE).getString(address, "");
    }

    public static String getTokenForAddress(Context context, String address) {
        return deviceHash(context, address);
    }

    /** Remembers the address of the recorder last configured for ambulatory recording. */
    public static void markAmbulatory(Context context, String address) {
        // A single key, so each call overwrites the previously stored address.
        context.getSharedPreferences("device.conn", Context.MODE_PRIVATE).edit().putString("device.ambulatory", address).apply();
    }

    /** Told each service state the service publishes; nothing here reads it. */
    public static void updateState(int newState) {
    }

    // ---- formatting ----

    public static Calendar toCalendar(long timeMs) {
        // Starts from the default time zone and locale, then moves to timeMs.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        return calendar;
    }

    public static String formatDate(Context context, Calendar calendar) {
        // Follows the device's locale date format.
        return DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    public static String formatTime(Context context, Calendar calendar) {
        // Follows the user's 12- or 24-hour clock setting.
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    /** 24-hour time with seconds, e.g. "14:05:09". */
    public static String formatClockTime(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // The format takes the calendar's zone, so the text shows the calendar's own wall time
        // rather than the default zone's.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** Elapsed time as "MM:SS" or "H:MM:SS". */
    public static String formatDuration(Context context, int seconds) {
        // Example: 125 gives "02:05" and 3725 gives "1:02:05".
        return DateUtils.formatElapsedTime(seconds);
    }

    public static String formatLeaseTime(Context context, int seconds) {
        return formatDuration(context, seconds);
    }

    /** Milliseconds since a System.nanoTime() reading. */
    public static double millisSince(long startNanos) {
        // nanoTime differences are unaffected by changes to the wall clock; 2,500,000 ns gives
        // 2.5.
        return (System.nanoTime() - startNanos) / 1000000.0;
    }

    public static String commandName(int commandId) {
        // Ids without a name fall through to the hex form: 2 gives "0x02".
        switch (commandId) {
            case 0:
                return "REC_COMMAND_STARTSTREAM";
            case 1:
                return "REC_COMMAND_STOPSTREAM";
            case 3:
                return "REC_COMMAND_STARTRECORDING";
            case 4:
                return "REC_COMMAND_STOPRECORDING";
            case 5:
                return "REC_COMMAND_GETFILE";
            case 6:
                return "REC_COMMAND_PUTFILE";
            case 7:
                return "REC_COMMAND_LOGIN";
            case 8:
                return "REC_COMMAND_PASSWORD_RESPONSE";
            case 9:
                return "REC_COMMAND_PIN_RESPONSE";
            case 10:
                return "REC_COMMAND_TIMESYNC";
            case 11:
                return "REC_COMMAND_RAWDATA";
            case 14:
                return "REC_COMMAND_MODE";
            case 15:
                return "REC_COMMAND_FRIENDLYNAME";
            case 16:
                return "REC_COMMAND_PIN";
            case 19:
                return "REC_COMMAND_TIMESTAMP";
            default:
                return INSTANCE.toHex(commandId);
        }
    }

    public static String bondStateName(int bondState) {
        // Unknown values come back as their decimal number.
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                return String.valueOf(bondState);
        }
    }

    public static String adapterStateName(int adapterState) {
        // Unknown values come back as their decimal number.
        switch (adapterState) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            default:
                return String.valueOf(adapterState);
        }
    }

    public static String scanModeName(int scanMode) {
        // Unknown values come back as their decimal number.
        switch (scanMode) {
            case BluetoothAdapter.SCAN_MODE_NONE:
                return "SCAN_MODE_NONE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                return "SCAN_MODE_CONNECTABLE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
            default:
                return String.valueOf(scanMode);
        }
    }

    /**
     * A dotted IPv4 address in plain form ("192.168.001.010" gives "192.168.1.10"); null when the
     * text is no address, so no value is sent.
     */
    public static String parseIp(String text) {
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and is rejected,
        // where the default split would drop the empty part and accept it.
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // The length check runs before parseInt so long digit runs never reach it; the regex
            // rejects signs, which parseInt alone would accept.
            if (part.isEmpty() || part.length() > 3 || !part.matches("[0-9]+") || Integer.parseInt(part) > 255) {
                return null;
            }
            // parseInt drops leading zeros, and the dot goes before every part but the first.
            sb.append(sb.length() == 0 ? "" : ".").append(Integer.parseInt(part));
        }
        return sb.toString();
    }

    /**
     * The birth date at the start of a patient ID in day-month-year form (ddMMyy, e.g.
     * "0203851234"), or null when the ID starts with no valid date.
     */
    public static Calendar parseDate(String text) {
        // Fewer than six characters cannot hold ddMMyy.
        if (text.length() < 6) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy", Locale.US);
        // Non-lenient, so "310285" (31 February) is rejected instead of rolling over into March.
        format.setLenient(false);
        try {
            // Only the first six characters are parsed; a two-digit yy year is placed in
            // SimpleDateFormat's century window around the present.
            Date date = format.parse(text.substring(0, 6));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    // ---- screen and device ----

    public static int dpToPx(Context context, float dp) {
        // dp times the display density, rounded: 16 dp at density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** A screen at least 600 dp wide on its shorter side. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isBluetoothAvailable(Context context) {
        BluetoothManager manager = ContextCompat.getSystemService(context, BluetoothManager.class);
        // False when the service or its adapter is absent; it says nothing about whether Bluetooth
        // is switched on.
        return manager != null && manager.getAdapter() != null;
    }
}
