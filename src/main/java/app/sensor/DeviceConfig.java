/*
 * Converts a semicolon-separated device configuration string into a DeviceConfig and back.
 * Parser.parse reads fixed positions: device type, source, target and time-stamping mode, then six
 * command/delay pairs split into start-transfer and pull-data lists, then an extra field and a
 * timeout in milliseconds. Missing or unparsable optional fields fall back to defaults. toString
 * writes the same positional layout and pads absent commands so every field stays where parse
 * expects it. equalsConfig compares two configurations field by field.
 */
package app.sensor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import android.text.TextUtils;

import app.device.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DeviceConfig {
    public static final Parser PARSER = new Parser(null);
    private final String extra;
    public final String deviceType;
    /**
     * Can be changed through the setter, which cleans the value as the constructor does.
     */
    private String sourceId;
    private final long timeoutMs;
    /**
     * Both command lists hold only non-empty CommandItems, in configuration order.
     */
    private final List startTransferCmds;
    private final List pullDataCmds;
    private String targetId;
    private final SignalTypes.TimeStamping timeStamping;

    public static final class ConfigException extends Exception {
        public ConfigException(String message) {
            super(message);
        }
    }

    public static final class Parser {
        private Parser() {
        }

        public /* synthetic */ Parser(DefaultConstructorMarker marker) {
            this();
        }

        // Layout: type;source;target;timeStamping, then three start-transfer and three
        // pull-data "command;delay" pairs, then extra and timeout.
        public DeviceConfig parse(String configuration) throws ConfigException {
            Intrinsics.checkNotNullParameter(configuration, "configuration");
            // Empty parts between separators are kept, so "a;;b" gives three parts with an empty
            // middle one.
            String[] parts = TextUtils.split(configuration, ";");
            if (parts.length < 4) {
                String message = String.format(Locale.US, "Invalid SPP configuration item, length: %d", Integer.valueOf(parts.length));
                Intrinsics.checkNotNullExpressionValue(message, "format(...)");
                throw new ConfigException(message);
            }
            String type = ByteUtils.clean(parts[0]);
            String source = ByteUtils.clean(parts[1]);
            String target = ByteUtils.clean(parts[2]);
            // An unknown mode name falls back to Aggressive instead of failing the parse.
            SignalTypes.TimeStamping timeStamping = SignalTypes.TimeStamping.Aggressive;
            try {
                String timeStampingName = parts[3];
                Intrinsics.checkNotNullExpressionValue(timeStampingName, "get(...)");
                timeStamping = SignalTypes.TimeStamping.valueOf(timeStampingName);
            } catch (IllegalArgumentException ignored) {
            }
            ArrayList startCmds = new ArrayList();
            ArrayList pullCmds = new ArrayList();
            String extra = null;
            String command = null;
            // Default timeout, also used when part 17 is missing or not a number. toString leaves
            // it out when unchanged.
            long timeout = 10000;
            boolean hasCommand = false;
            long delay = 0;
            // Indices 4 to 17 are visited even when the string is shorter. Missing parts are read
            // as empty, so unset fields take their defaults.
            for (int i = 0; i < 14; i++) {
                int index = i + 4;
                String value = parts.length > index ? parts[index] : "";
                // Even indices 4 to 14 hold commands, and the odd index after each holds that
                // command's delay. The pair is completed at the odd index.
                switch (index) {
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                    case 12:
                    case 14:
                        command = ByteUtils.clean(value);
                        break;
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 13:
                    case 15:
                        try {
                            Intrinsics.checkNotNull(value);
                            // An empty or unparsable delay keeps the value 0.
                            delay = Long.parseLong(value);
                        } catch (NumberFormatException ignored) {
                        }
                        // Marks the command/delay pair as complete so it is turned into an item
                        // below.
                        hasCommand = true;
                        break;
                    case 16:
                        extra = value;
                        break;
                    case 17:
                        try {
                            Intrinsics.checkNotNull(value);
                            timeout = Long.parseLong(value);
                            break;
                        } catch (NumberFormatException ignored) {
                            break;
                        }
                }
                if (hasCommand) {
                    CommandItem commandItem = new CommandItem(command, delay);
                    if (!commandItem.isEmpty()) {
                        // Pairs completed at indices 5, 7 and 9 go to start-transfer, and those at
                        // 11, 13 and 15 go to pull-data.
                        if (index >= 10) {
                            pullCmds.add(commandItem);
                        } else {
                            startCmds.add(commandItem);
                        }
                    }
                    // Reset per pair, so a missing delay does not inherit the previous pair's
                    // value.
                    delay = 0;
                    hasCommand = false;
                }
            }
            Intrinsics.checkNotNull(type);
            return new DeviceConfig(type, source, target, timeStamping, startCmds, pullCmds, extra, timeout);
        }
    }

    public DeviceConfig(String deviceType, String sourceId, String targetId, SignalTypes.TimeStamping timeStamping, List startTransferCmds, List pullDataCmds, String extra, long timeoutMs) {
        Intrinsics.checkNotNullParameter(deviceType, "deviceType");
        Intrinsics.checkNotNullParameter(timeStamping, "timeStamping");
        Intrinsics.checkNotNullParameter(startTransferCmds, "startTransferCmds");
        Intrinsics.checkNotNullParameter(pullDataCmds, "pullDataCmds");
        this.deviceType = deviceType;
        this.timeStamping = timeStamping;
        this.sourceId = ByteUtils.clean(sourceId);
        this.targetId = ByteUtils.clean(targetId);
        // Empty items are dropped here as well, so configs built directly follow the same rule as
        // parsed ones.
        ArrayList filteredStart = new ArrayList();
        for (Object item : startTransferCmds) {
            if (!((CommandItem) item).isEmpty()) {
                filteredStart.add(item);
            }
        }
        this.startTransferCmds = filteredStart;
        ArrayList filteredPull = new ArrayList();
        for (Object item : pullDataCmds) {
            if (!((CommandItem) item).isEmpty()) {
                filteredPull.add(item);
            }
        }
        this.pullDataCmds = filteredPull;
        this.extra = ByteUtils.clean(extra);
        this.timeoutMs = timeoutMs;
    }

    public static final DeviceConfig parse(String configuration) throws ConfigException {
        return PARSER.parse(configuration);
    }

    public final String getSourceId() {
        return this.sourceId;
    }

    public final long getTimeoutMs() {
        return this.timeoutMs;
    }

    public final String getTargetId() {
        return this.targetId;
    }

    public final List getPullDataCmds() {
        return this.pullDataCmds;
    }

    public final List getStartTransferCmds() {
        return this.startTransferCmds;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final SignalTypes.TimeStamping getTimeStamping() {
        return this.timeStamping;
    }

    public final boolean equalsConfig(DeviceConfig other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // timeoutMs takes no part in the comparison.
        if (!TextUtils.equals(this.deviceType, other.deviceType) || !TextUtils.equals(this.sourceId, other.sourceId) || !TextUtils.equals(this.targetId, other.targetId) || this.timeStamping != other.timeStamping || this.startTransferCmds.size() != other.startTransferCmds.size()) {
            return false;
        }
        int size = this.startTransferCmds.size();
        for (int i = 0; i < size; i++) {
            // Compared by position, so the same items in a different order count as different.
            if (!((CommandItem) this.startTransferCmds.get(i)).equalsItem((CommandItem) other.startTransferCmds.get(i))) {
                return false;
            }
        }
        if (this.pullDataCmds.size() != other.pullDataCmds.size()) {
            return false;
        }
        int pullSize = this.pullDataCmds.size();
        for (int i = 0; i < pullSize; i++) {
            if (!((CommandItem) this.pullDataCmds.get(i)).equalsItem((CommandItem) other.pullDataCmds.get(i))) {
                return false;
            }
        }
        return TextUtils.equals(this.extra, other.extra);
    }

    public final void setSourceId(String sourceId) {
        this.sourceId = ByteUtils.clean(sourceId);
    }

    public final void setTargetId(String targetId) {
        this.targetId = ByteUtils.clean(targetId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(TextUtils.join(";", new String[]{this.deviceType, ByteUtils.display(this.sourceId), ByteUtils.display(this.targetId), this.timeStamping.toString()}));
        int i = 0;
        // Exactly three slots are written for each list, and items beyond the third are not
        // written. A missing slot is written as an empty CommandItem, which keeps later fields at
        // the positions parse reads.
        for (int startIndex = 0; startIndex < 3; startIndex++) {
            sb.append(";");
            sb.append(this.startTransferCmds.size() > startIndex ? ((CommandItem) this.startTransferCmds.get(startIndex)).describe() : new CommandItem(null, 0L).describe());
        }
        while (i < 3) {
            sb.append(";");
            sb.append((this.pullDataCmds.size() > i ? (CommandItem) this.pullDataCmds.get(i) : new CommandItem(null, 0L)).describe());
            i++;
        }
        Locale locale = Locale.US;
        String extraPart = String.format(locale, ";%s", ByteUtils.display(this.extra));
        Intrinsics.checkNotNullExpressionValue(extraPart, "format(...)");
        sb.append(extraPart);
        long timeout = this.timeoutMs;
        // A timeout equal to the 10000 default is written as an empty field, which parse reads
        // back as 10000.
        String timeoutPart = String.format(locale, ";%s", timeout != 10000 ? String.valueOf(timeout) : "");
        Intrinsics.checkNotNullExpressionValue(timeoutPart, "format(...)");
        sb.append(timeoutPart);
        String result = sb.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    public static final class CommandItem {
        private final long delay;
        private final String command;

        public CommandItem(String command, long delay) {
            this.delay = delay;
            this.command = ByteUtils.clean(command);
        }

        public final String describe() {
            Locale locale = Locale.US;
            String commandText = ByteUtils.display(this.command);
            long delayValue = this.delay;
            // A zero delay is written as an empty field, which parse reads back as 0.
            String result = String.format(locale, "%s;%s", commandText, delayValue == 0 ? "" : String.valueOf(delayValue));
            Intrinsics.checkNotNullExpressionValue(result, "format(...)");
            return result;
        }

        public final boolean equalsItem(CommandItem other) {
            Intrinsics.checkNotNullParameter(other, "other");
            return TextUtils.equals(this.command, other.command) && this.delay == other.delay;
        }

        public final boolean isEmpty() {
            // An item with a delay but no command still counts as non-empty and is kept.
            return TextUtils.isEmpty(this.command) && this.delay == 0;
        }
    }
}
