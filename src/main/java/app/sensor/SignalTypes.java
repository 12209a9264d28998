/*
 * Holds the app's named SignalType constants and, as instances, either one recorder set-up or one
 * recording template. A set-up is read from SETUP.INI text through fromString and written back
 * through toIniString, which uses the same sections and date format, so template id, settings and
 * entries survive a round trip. Templates come from RECTEMP.GZ through parseList, which fills
 * name, template id, settings and signal configs. setTemplate and loadDefaults copy a template's
 * id and settings into a set-up. Settings and signal configs are insertion-ordered maps, so output
 * lists them in the order they were read or put.
 */
package app.sensor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import app.device.SensorListLoader;
import app.device.SignalConfig;
import app.device.SignalType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The signal types the app names in code (sensor positions, references, filters, scaling defaults
 * and sensor checks), and the device setup model.
 */
public final class SignalTypes {

    // EEG and EOG electrodes
    public static final SignalType eegSignalTypeE1 = new SignalType("EOG", "E1");
    public static final SignalType eegSignalTypeE2 = new SignalType("EOG", "E2");
    public static final SignalType eegSignalTypeFp1 = new SignalType("EEG", "Fp1");
    public static final SignalType eegSignalTypeFp2 = new SignalType("EEG", "Fp2");
    public static final SignalType eegSignalTypeF3 = new SignalType("EEG", "F3");
    public static final SignalType eegSignalTypeF4 = new SignalType("EEG", "F4");
    public static final SignalType eegSignalTypeFz = new SignalType("EEG", "Fz");
    public static final SignalType eegSignalTypeF7 = new SignalType("EEG", "F7");
    public static final SignalType eegSignalTypeF8 = new SignalType("EEG", "F8");
    public static final SignalType eegSignalTypeM1 = new SignalType("EEG", "M1");
    public static final SignalType eegSignalTypeM2 = new SignalType("EEG", "M2");
    public static final SignalType eegSignalTypeC3 = new SignalType("EEG", "C3");
    public static final SignalType eegSignalTypeC4 = new SignalType("EEG", "C4");
    public static final SignalType eegSignalTypeCz = new SignalType("EEG", "Cz");
    public static final SignalType eegSignalTypeT3 = new SignalType("EEG", "T3");
    public static final SignalType eegSignalTypeT4 = new SignalType("EEG", "T4");
    public static final SignalType eegSignalTypeP3 = new SignalType("EEG", "P3");
    public static final SignalType eegSignalTypeP4 = new SignalType("EEG", "P4");
    public static final SignalType eegSignalTypePz = new SignalType("EEG", "Pz");
    public static final SignalType eegSignalTypeT5 = new SignalType("EEG", "T5");
    public static final SignalType eegSignalTypeT6 = new SignalType("EEG", "T6");
    public static final SignalType eegSignalTypeO1 = new SignalType("EEG", "O1");
    public static final SignalType eegSignalTypeO2 = new SignalType("EEG", "O2");
    // Forehead electrodes of the SAS layout
    public static final SignalType eegSignalTypeUpperMiddle = new SignalType("EEG", "AFz");
    public static final SignalType eegSignalTypeUpperLeft = new SignalType("EEG", "AF3");
    public static final SignalType eegSignalTypeUpperRight = new SignalType("EEG", "AF4");
    public static final SignalType eegSignalTypeMiddleLeft = new SignalType("EEG", "AF7");
    public static final SignalType eegSignalTypeMiddleRight = new SignalType("EEG", "AF8");
    public static final SignalType eegSignalTypeLowerLeft = new SignalType("EEG", "F9");
    public static final SignalType eegSignalTypeLowerRight = new SignalType("EEG", "F10");
    public static final SignalType emgSignalTypeSubmental1 = new SignalType("EMG.Submental", "1");
    public static final SignalType emgSignalTypeSubmental2 = new SignalType("EMG.Submental", "2");
    public static final SignalType emgSignalTypeSubmentalF = new SignalType("EMG.Submental", "F");

    // References of the derived signals: even EEG electrodes use M1, odd ones M2
    public static final SignalType evenReferenceSignalType = eegSignalTypeM1;
    /**
     * The aliases share the object, not just the values: oddReferenceSignalType == eegSignalTypeM2
     * holds, so an identity comparison matches either name.
     */
    public static final SignalType oddReferenceSignalType = eegSignalTypeM2;
    public static final SignalType eegReferenceSignalType = eegSignalTypeUpperMiddle;
    public static final SignalType eogReferenceSignalType = new SignalType("EOG", "Ref");
    public static final SignalType ecgReferenceSignalType = new SignalType("ECG", "RA");
    public static final SignalType submentalReferenceSignalType = emgSignalTypeSubmentalF;
    public static final SignalType submentalChannelOneReferenceSignalType = emgSignalTypeSubmental2;

    // Body sensors
    public static final SignalType ABDOMEN = new SignalType("Resp.Movement", "Abdomen");
    public static final SignalType ABDOMEN_ALT = new SignalType("Resp.Inductance", "Abdomen");
    public static final SignalType THORAX = new SignalType("Resp.Movement", "Thorax");
    public static final SignalType THORAX_ALT = new SignalType("Resp.Inductance", "Thorax");
    public static final SignalType CANNULA = new SignalType("Resp.Pressure");
    public static final SignalType PHONE_CANNULA = new SignalType("Resp.Pressure", "Raw");
    public static final SignalType MASK = new SignalType("Resp.Pressure", "Mask");
    public static final SignalType PHONE_MASK = new SignalType("Resp.Pressure", "MaskRaw");
    public static final SignalType CANNULA_AND_MASK = new SignalType("Resp.Pressure", "CannulaMask");
    public static final SignalType SOUND = new SignalType("Snore.Envelope", "Audio");
    public static final SignalType LEFT_LEG = new SignalType("EMG.Tibialis", "Left");
    public static final SignalType RIGHT_LEG = new SignalType("EMG.Tibialis", "Right");
    public static final SignalType ECG = new SignalType("ECG");
    public static final SignalType ECG_ALT = new SignalType("ECG", "LF");
    public static final SignalType EMG_SUBMENTAL_LEFT = emgSignalTypeSubmental1;
    public static final SignalType EMG_SUBMENTAL_RIGHT = emgSignalTypeSubmental2;
    public static final SignalType EMG_SUBMENTAL_FRONT = emgSignalTypeSubmentalF;
    // Respiratory effort converted from the raw RIP bands (ImpedanceSettings)
    public static final SignalType RIP_ABDOMEN = ABDOMEN;
    /**
     * The converted effort channels carry the very objects ABDOMEN and THORAX, so whatever is
     * keyed by those types, such as the low-pass list below, applies to them as well.
     */
    public static final SignalType RIP_THORAX = THORAX;

    // Serial sensors
    public static final SignalType noninPulseSignalType = new SignalType("WristOx", "Pulse");
    public static final SignalType noninSpo2SignalType = new SignalType("WristOx", "SpO2");
    public static final SignalType respSenseEtco2SignalType = new SignalType("NoninRespSense", "EtCO2");
    public static final SignalType respSenseRespirationRateSignalType = new SignalType("NoninRespSense", "RespRate");
    public static final SignalType resmedAirSenseFlowSignalType = new SignalType("ResmedCpap", "Flow");
    public static final SignalType resmedAirSenseLeakSignalType = new SignalType("ResmedCpap", "Leak");
    public static final SignalType resmedAirSenseMaskPressureSignalType = new SignalType("ResmedCpap", "MaskPressure");
    public static final SignalType resmedS9FlowSignalType = new SignalType("ResmedCpap", "S9Flow");
    public static final SignalType resmedS9LeakSignalType = new SignalType("ResmedCpap", "S9Leak");
    public static final SignalType resmedS9MaskPressureSignalType = new SignalType("ResmedCpap", "S9MaskPressure");
    public static final SignalType resmedS9SnoreSignalType = new SignalType("ResmedCpap", "S9Snore");

    // Types that get only the 4 Hz low-pass filter
    public static final SignalType firstLowPassSignalType = new SignalType("Gravity.X");
    public static final SignalType secondLowPassSignalType = new SignalType("Gravity.Y");
    public static final SignalType thirdLowPassSignalType = new SignalType("Gravity.Z");
    /**
     * The same object as ABDOMEN and RIP_ABDOMEN, so raw movement and converted effort both get
     * this filter.
     */
    public static final SignalType fourthLowPassSignalType = ABDOMEN;
    public static final SignalType fifthLowPassSignalType = THORAX;

    // Scaling defaults
    public static final SignalType INCLINATION = respSenseRespirationRateSignalType;
    public static final SignalType NORMALIZED = new SignalType("Activity");
    public static final SignalType HEART_RATE = noninPulseSignalType;
    public static final SignalType SPO2 = noninSpo2SignalType;
    public static final SignalType LEFT_RIGHT = CANNULA;
    public static final SignalType TEMPERATURE = new SignalType("Temperature");
    public static final SignalType PRESSURE = respSenseEtco2SignalType;
    public static final SignalType ANGLE = resmedAirSenseFlowSignalType;
    public static final SignalType WIDE_ANGLE = resmedAirSenseLeakSignalType;
    public static final SignalType SLOW = resmedAirSenseMaskPressureSignalType;
    public static final SignalType SHORT_RANGE = resmedS9SnoreSignalType;
    public static final SignalType ALT_ANGLE = resmedS9FlowSignalType;
    public static final SignalType ALT_WIDE_ANGLE = resmedS9LeakSignalType;
    public static final SignalType ALT_SLOW = resmedS9MaskPressureSignalType;

    // Sensor checks: types judged by how much they vary instead of by impedance
    public static final SignalType FINE_VARIATION_SIGNAL = new SignalType("Resp.FlowTemp");
    public static final SignalType VARIATION_SIGNAL_FIRST = CANNULA;
    public static final SignalType VARIATION_SIGNAL_SECOND = MASK;
    public static final SignalType VARIATION_SIGNAL_THIRD = CANNULA_AND_MASK;

    // Left out of the trace list (the ECG electrodes, which show as the derived ECG) and of the
    // signal quality list (activity); the common one (raw audio) is left out of both.
    public static final SignalType FIRST_OTHER_EXCLUDED_TYPE = ECG_ALT;
    public static final SignalType SECOND_OTHER_EXCLUDED_TYPE = ecgReferenceSignalType;
    public static final SignalType THIRD_OTHER_EXCLUDED_TYPE = PHONE_CANNULA;
    public static final SignalType STANDARD_EXCLUDED_TYPE = NORMALIZED;
    /**
     * Taken from DeviceConfig's audio type rather than defined here.
     */
    public static final SignalType COMMON_EXCLUDED_TYPE = model.DeviceConfig.AUDIO_SIGNAL_TYPE;

    /**
     * How a serial device's readings are time-stamped (the fourth field of a device configuration).
     */
    public static enum TimeStamping {
        /**
         * The only value, so every serial device configuration gets the same stamping.
         */
        Aggressive;
    }

    // SETUP.INI / RECTEMP model (device files)
    /*
     * SETUP.INI (the recorder's set-up) is INI text read through IniConfig:
     *   [Setup]     TemplateId=<id of the recording template>
     *   [Settings]  one key=value per setting, e.g. BatteryType=NiMH, SAS=1
     *   [Entry1] .. [EntryN]  Start=yyyy-MM-dd HH:mm:ss (absent when not planned),
     *               State=Pending|Running|Done
     * RECTEMP.GZ (the recording templates) is gzip-compressed XML:
     *   <RecordingTemplates><RecordingTemplate><Name/><TemplateID/>
     *   <Properties> (nested) <Item><Key/><Value/></Item>... </Properties>
     *   <Channels><Channel><Type/><Label/><SamplingRate/><Unit/></Channel>...</Channels>
     *   </RecordingTemplate>...</RecordingTemplates>, other elements skipped.
     * A template's properties are the settings a set-up takes over from it.
     */
    private static final String ENTRY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Written as TemplateId under [Setup]; when null, toIniString leaves the key out.
     */
    private String templateId;
    /**
     * Set only from a template's Name element; fromString never reads one, so a set-up read from
     * INI text has null here.
     */
    private String name;
    /**
     * Set only through bindDevice; neither parser fills it.
     */
    private String deviceId;
    /**
     * Insertion order decides the order of the [Settings] lines that toIniString writes.
     */
    private final LinkedHashMap<String, String> settings = new LinkedHashMap<>();
    /**
     * Keyed by the signal type's string form, so a later Channel of the same type replaces the
     * earlier config but keeps its place in the order.
     */
    private final LinkedHashMap<String, SignalConfig> signalConfigs = new LinkedHashMap<>();
    /**
     * Starts as an empty array, so toIniString and getEntries work on a fresh instance without a
     * null check.
     */
    private Entry[] entries = new Entry[0];

    /**
     * Starts with no template id, settings, signals or entries; ctx is not kept.
     */
    public SignalTypes(Context ctx) {
    }

    /** Thrown for a template without Name or a signal whose type or rate does not parse. */
    public static final class SensorParseException extends Exception {
        public SensorParseException(String message) {
            super(message);
        }
    }

    /** One planned or past recording of the set-up; calendar is null when none is planned. */
    public static final class Entry {
        public final Calendar calendar;
        private final String state;

        public Entry(Calendar calendar, String state) {
            this.calendar = calendar;
            this.state = state;
        }

        public final boolean isPending() {
            return "Pending".equals(this.state);
        }

        public final boolean isRunning() {
            return "Running".equals(this.state);
        }
    }

    /** Returns null when the text has no [Setup] section. */
    public static SignalTypes fromString(Context ctx, String text) {
        IniConfig ini = new IniConfig(text);
        Map setup = ini.getSection("Setup");
        if (setup == null) {
            return null;
        }
        SignalTypes config = new SignalTypes(ctx);
        // A missing TemplateId gives null, which toIniString then leaves out.
        config.templateId = (String) setup.get("TemplateId");
        Map settings = ini.getSection("Settings");
        if (settings != null) {
            config.settings.putAll(settings);
        }
        ArrayList<Entry> entries = new ArrayList<>();
        // Entries are read from Entry1 on and stop at the first missing number: Entry1, Entry2 and
        // Entry4 give two entries.
        for (int i = 1; ini.getSection("Entry" + i) != null; i++) {
            Map entry = ini.getSection("Entry" + i);
            String start = (String) entry.get("Start");
            Calendar calendar = null;
            if (start != null) {
                try {
                    // Start carries no time zone; the format and the calendar both use the
                    // device's default zone, so toIniString writes the same text back.
                    calendar = Calendar.getInstance();
                    calendar.setTime(new SimpleDateFormat(ENTRY_DATE_FORMAT, Locale.US).parse(start));
                } catch (ParseException e) {
                    // An unreadable Start counts as no planned time instead of failing the whole
                    // set-up.
                    calendar = null;
                }
            }
            // A missing State stays null, and both isPending and isRunning are then false.
            entries.add(new Entry(calendar, (String) entry.get("State")));
        }
        config.entries = entries.toArray(new Entry[0]);
        return config;
    }

    /**
     * Same result as fromString.
     */
    public static SignalTypes load(Context ctx, String text) {
        return fromString(ctx, text);
    }

    /**
     * Same result as fromString, so serialized text is plain INI.
     */
    public static SignalTypes fromSerialized(Context ctx, String text) {
        return fromString(ctx, text);
    }

    /**
     * [Setup] and [Settings] are always written, even when empty. Entries are numbered again from
     * 1 in array order, which matches the consecutive numbering fromString expects.
     */
    public final String toIniString() {
        StringBuilder sb = new StringBuilder("[Setup]\n");
        if (this.templateId != null) {
            sb.append("TemplateId=").append(this.templateId).append('\n');
        }
        sb.append("[Settings]\n");
        for (Map.Entry<String, String> setting : this.settings.entrySet()) {
            sb.append(setting.getKey()).append('=').append(setting.getValue()).append('\n');
        }
        for (int i = 0; i < this.entries.length; i++) {
            sb.append("[Entry").append(i + 1).append("]\n");
            if (this.entries[i].calendar != null) {
                // Uses the same pattern fromString parses, so seconds are kept and anything finer
                // is dropped.
                sb.append("Start=").append(new SimpleDateFormat(ENTRY_DATE_FORMAT, Locale.US).format(this.entries[i].calendar.getTime())).append('\n');
            }
            sb.append("State=").append(this.entries[i].state).append('\n');
        }
        return sb.toString();
    }

    public final String serialize() {
        return toIniString();
    }

    /** Reads RECTEMP.GZ into one SignalTypes per template, in file order. */
    public static ArrayList parseList(Context ctx, byte[] bytes) throws IOException, SensorParseException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, the tag checks below compare plain element names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // try-with-resources closes the gzip stream also when parsing throws.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            parser.setInput(in, "UTF-8");
            // nextTag skips whitespace before the root element and throws if text comes first.
            parser.nextTag();
            // A root other than RecordingTemplates throws XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, null, "RecordingTemplates");
            ArrayList list = new ArrayList();
            // nextTag returns END_TAG at the root's close, which ends the template loop.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "RecordingTemplate");
                SignalTypes template = new SignalTypes(ctx);
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Both go through readItems, which tells Item from Channel by its own tag, so
                    // an Item under Channels still becomes a setting.
                    if ("Properties".equals(tag) || "Channels".equals(tag)) {
                        template.readItems(parser);
                    } else if ("Name".equals(tag)) {
                        template.name = readText(parser);
                    } else if ("TemplateID".equals(tag)) {
                        template.templateId = readText(parser);
                    } else {
                        // Unknown elements are consumed whole, children included, so the loop
                        // stays on this template's direct children.
                        readText(parser);
                    }
                }
                // Only Name is required; a template without TemplateID is kept with a null id.
                if (template.name == null) {
                    throw new SensorParseException("Template without Name");
                }
                // One bad template throws, and the caller gets no list at all.
                list.add(template);
            }
            return list;
        }
    }

    /** The Items (settings) and Channels of a Properties or Channels element, at any depth. */
    private void readItems(XmlPullParser parser) throws IOException, SensorParseException, XmlPullParserException {
        // Any element other than Item or Channel is descended into, so nested Properties groups
        // flatten into one settings map, where a later Item with the same key overwrites the
        // earlier one.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            if (!"Item".equals(tag) && !"Channel".equals(tag)) {
                readItems(parser);
                continue;
            }
            HashMap<String, String> values = new HashMap<>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                // Each child becomes one map entry; when a child name repeats, its last value
                // wins.
                values.put(parser.getName(), readText(parser));
            }
            if ("Item".equals(tag)) {
                // An Item without Key or Value stores null there, which LinkedHashMap accepts.
                this.settings.put(values.get("Key"), values.get("Value"));
            } else {
                SignalConfig config = toSignalConfig(values);
                this.signalConfigs.put(config.signalType.toString(), config);
            }
        }
    }

    /** The text of the element at the parser, trimmed, and the parser on its end tag. */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        // depth starts at 1 for the open element and reaches 0 on its own end tag. Text of nested
        // children is joined, so <Name>a<b>c</b></Name> gives "ac".
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return text.toString().trim();
    }

    private static SignalConfig toSignalConfig(Map<String, String> values) throws SensorParseException {
        String type = values.get("Type");
        // Both a missing Type and one for which SignalType's fromString returns null end in the
        // exception below.
        SignalType signalType = type != null ? SignalType.companion.fromString(type) : null;
        if (signalType == null) {
            throw new SensorParseException("Invalid signal type: " + type);
        }
        int samplingRate;
        try {
            // Integer.parseInt also throws NumberFormatException on a missing value, so an absent
            // or fractional rate such as "25.0" fails here.
            samplingRate = Integer.parseInt(values.get("SamplingRate"));
        } catch (NumberFormatException e) {
            throw new SensorParseException("Invalid sampling rate for " + type);
        }
        String unit = values.get("Unit");
        String power = values.get("Power");
        // A missing Unit becomes "", and Power is split at commas, so "On,DC,5" gives {"On", "DC",
        // "5"}; Label may stay null.
        return new SignalConfig(values.get("Label"), signalType, samplingRate, unit != null ? unit : "", power != null ? TextUtils.split(power, ",") : null);
    }

    /** The display name of a connected sensor's type. */
    public static String getSensorName(Context ctx, String sensorType) {
        return SignalType.companion.getDisplayName(ctx, sensorType);
    }

    /** Takes over the template id and settings of the first real default template. */
    public final void loadDefaults(Context ctx) {
        // The first template with at least one signal wins; when none has any, the set-up is left
        // unchanged.
        for (Object candidate : SensorListLoader.INSTANCE.loadSensors(ctx, null)) {
            SignalTypes template = (SignalTypes) candidate;
            if (template.isReal()) {
                setTemplate(template);
                return;
            }
        }
    }

    /** The set-up records with this template: its id and settings; the entries stay. */
    public final void setTemplate(SignalTypes template) {
        // Name, deviceId and entries are left as they were.
        this.templateId = template.templateId;
        // setSettings clears first, so settings that the template lacks are gone afterwards.
        setSettings(template.settings);
    }

    /** Drops settings without a value, so the set-up carries no empty keys. */
    public final void normalize() {
        // Removing through the values view drops the whole mapping; TextUtils.isEmpty catches both
        // null and "".
        this.settings.values().removeIf(TextUtils::isEmpty);
    }

    /** Empties the set-up: no template, settings or entries. */
    public final void clear() {
        this.templateId = null;
        // Name and deviceId are left as they were.
        this.settings.clear();
        this.entries = new Entry[0];
    }

    public final Map<String, String> getSettings() {
        // This is the live map, so a caller's changes go straight into the set-up and into
        // toIniString.
        return this.settings;
    }

    public final void setSettings(Map<String, String> settings) {
        this.settings.clear();
        // Replaces rather than merges: keys absent from the argument are gone afterwards.
        this.settings.putAll(settings);
    }

    public final Entry[] getEntries() {
        // The array itself, not a copy, so changes to its slots change the set-up.
        return this.entries;
    }

    public final void setEntries(Entry[] entries) {
        this.entries = entries;
    }

    public final String getTemplateId() {
        return this.templateId;
    }

    public final String getBatteryType() {
        return this.settings.get("BatteryType");
    }

    public final boolean isSasEnabled() {
        // Only the exact text "1" counts; "true" or " 1" does not.
        return "1".equals(this.settings.get("SAS"));
    }

    public final String getName() {
        return this.name;
    }

    /** A template that records at least one signal. */
    public final boolean isReal() {
        // Signal configs come only from parseList, so a set-up read through fromString is never
        // real.
        return !this.signalConfigs.isEmpty();
    }

    /** A template that needs a removable device, which only a BLE recorder connects. */
    public final boolean isRemovable() {
        // True only after bindDevice with a non-null id.
        return this.deviceId != null;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final void bindDevice(Context ctx, String deviceId) {
        // ctx is not used.
        this.deviceId = deviceId;
    }

    public final Map<String, SignalConfig> getSignalConfigs() {
        // The live map, in template order.
        return this.signalConfigs;
    }
}
