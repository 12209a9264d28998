package app.sensor;

import app.device.BleSegment;
import kotlin.text.Charsets;

/**
 * The A1s recorder's complete local name (AD type 9), "A1S_<nick>_<serial>", as it advertises it
 * beside its manufacturer data: the nick and the device serial that the pairing PIN is made from.
 */
public final class A1sSegmentStatus {
    public static final Companion Companion = new Companion();
    private final String deviceNickName;
    private final int deviceSerial;

    public A1sSegmentStatus(BleSegment segment) throws ParseException {
        String[] parts = new String(segment.getData(), Charsets.UTF_8).split("_");
        if (parts.length < 3) {
            throw new ParseException("A1s name has no serial");
        }
        this.deviceNickName = parts[1];
        try {
            this.deviceSerial = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            throw new ParseException("A1s serial is not a number: " + parts[2]);
        }
    }

    public final String getDeviceNickName() {
        return this.deviceNickName;
    }

    public final int getDeviceSerial() {
        return this.deviceSerial;
    }

    public static final class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean matches(BleSegment segment) {
            return segment.getType() == 9
                    && NoxDevice.helper.parseDeviceType(new String(segment.getData(), Charsets.UTF_8)) == NoxDevice.DeviceType2.A1s;
        }
    }
}
