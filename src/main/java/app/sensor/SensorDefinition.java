/*
 * Parses a sensor description XML, plain or gzip-compressed, into immutable sensor definitions and
 * turns each one into signal configurations. parseCompressed decompresses its input and passes the
 * UTF-8 text to parseSensorXml. That method walks pull-parser events and keeps the open tags on a
 * stack. It collects the text of elements inside a Sensor element into a map, and builds a
 * definition when that Sensor closes directly under the root. toChannelInfo then produces the
 * SignalConfig for the sensor itself, and createImpedanceChannel produces one for its impedance
 * channel.
 */
package app.sensor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.SignalConfig;
import app.device.SignalType;
import app.device.ByteUtils;
import com.talrorex.mobile.R;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import logging.Logger;

/**
 * Holds a sensor definition parsed from the sensor XML description
 */
public final class SensorDefinition {

    public static final Companion companion = new Companion(null);

    private final String label;
    private final SignalType signalType;
    private final String unit;
    /**
     * The three rate fields hold -1 when the XML value is missing or not an integer.
     */
    private final int defaultSamplingRate;
    private final int minimumSamplingRate;
    private final int samplingRate;
    private final boolean isBipolar;
    private final boolean impedanceCheck;
    /**
     * 0.0 when the value is absent or unparseable; the type below may be null.
     */
    private final double externalPowerValue;
    private final String externalPowerType;
    private final boolean isDc;
    private final boolean isAuxiliary;

    private SensorDefinition(SignalType signalType, String label, String unit, int defaultSamplingRate, int minimumSamplingRate, int samplingRate, boolean isBipolar, boolean impedanceCheck, double externalPowerValue, String externalPowerType, boolean isDc, boolean isAuxiliary) {
        this.signalType = signalType;
        this.label = label;
        this.unit = unit;
        this.defaultSamplingRate = defaultSamplingRate;
        this.minimumSamplingRate = minimumSamplingRate;
        this.samplingRate = samplingRate;
        this.isBipolar = isBipolar;
        this.impedanceCheck = impedanceCheck;
        this.externalPowerValue = externalPowerValue;
        this.externalPowerType = externalPowerType;
        this.isDc = isDc;
        this.isAuxiliary = isAuxiliary;
    }

    /**
     * Lets the companion's parser reach the private constructor; the marker argument is ignored
     * and passed as null.
     */
    public /* synthetic */ SensorDefinition(SignalType signalType, String label, String unit, int defaultSamplingRate, int minimumSamplingRate, int samplingRate, boolean isBipolar, boolean impedanceCheck, double externalPowerValue, String externalPowerType, boolean isDc, boolean isAuxiliary, DefaultConstructorMarker marker) {
        this(signalType, label, unit, defaultSamplingRate, minimumSamplingRate, samplingRate, isBipolar, impedanceCheck, externalPowerValue, externalPowerType, isDc, isAuxiliary);
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final ArrayList parseCompressed(byte[] compressedBytes) throws IOException, XmlPullParserException {
            // Null input is rejected as an IOException, and try-with-resources closes the gzip
            // stream once the whole text has been read.
            if (compressedBytes == null) {
                throw new IOException("Input bytes were null");
            }
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressedBytes))) {
                return parseSensorXml(ByteUtils.readText(in, Charsets.UTF_8));
            }
        }

        public final ArrayList parseSensorXml(final String xmlContents) throws XmlPullParserException {
            final ArrayList output = new ArrayList();
            final XmlPullParser parser = Xml.newPullParser();
            try {
                byte[] bytes = xmlContents.getBytes(Charsets.UTF_8);
                // With namespace processing off, tag names come back as written, so plain
                // comparisons against "Sensors" and "Sensor" work.
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(new ByteArrayInputStream(bytes), "UTF-8");
                // nextTag skips the prolog and whitespace up to the first start tag, so the loop's
                // first event is the root START_TAG and the root is pushed first.
                parser.nextTag();
                int eventType = parser.getEventType();
                Map<String, String> dataMap = null;
                Stack<String> currentTagStack = new Stack<>();
                try {
                    // If the root is not "Sensors", require throws XmlPullParserException; only
                    // IOException is caught here, so that exception propagates to the caller.
                    parser.require(XmlPullParser.START_TAG, null, "Sensors");
                } catch (IOException e2) {
                    Logger.log.error("XML parsing failed %s", e2.getMessage());
                }
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            currentTagStack.push(tagName);
                            if ("Sensor".equals(tagName)) {
                                // Opening a Sensor starts a fresh map and drops any values
                                // gathered for a previous Sensor that never completed.
                                dataMap = new HashMap<>();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String topOfStack = currentTagStack.pop();
                            // Every end tag must close the tag on top of the stack; otherwise
                            // parsing stops with a RuntimeException.
                            if (!Objects.equals(topOfStack, parser.getName())) {
                                throw new RuntimeException("end tag mismatch");
                            }
                            // A stack of size 1 after the pop means this Sensor was a direct child
                            // of the root; e.g. [Sensors, Sensor] pops to [Sensors]. A Sensor
                            // nested deeper closes without building anything.
                            if (currentTagStack.size() == 1 && "Sensor".equals(topOfStack)) {
                                SignalType signalType = null;
                                try {
                                    // A missing MainType or SubType is passed as null. If
                                    // construction fails, the error is logged and this sensor is
                                    // skipped.
                                    signalType = new SignalType(dataMap.get("MainType"), dataMap.get("SubType"), null, 4, null);
                                } catch (SignalType.SignalTypeException e) {
                                    Logger.log.error("Invalid signal type %s", e.getMessage());
                                }
                                if (signalType != null) {
                                    // Sentinel values used when a numeric field is missing or
                                    // unparseable; requireNonNull turns a missing key into an
                                    // exception that is caught below.
                                    int defaultSamplingRate = -1;
                                    int minimumSamplingRate = -1;
                                    int samplingRate = -1;
                                    double externalPowerValue = 0.0;
                                    try {
                                        defaultSamplingRate = Integer.parseInt(Objects.requireNonNull(dataMap.get("DefaultSamplingRate")));
                                    } catch (NumberFormatException | NullPointerException e) {
                                        // keeps the default value
                                    }
                                    try {
                                        minimumSamplingRate = Integer.parseInt(Objects.requireNonNull(dataMap.get("MinimumSamplingRate")));
                                    } catch (NumberFormatException | NullPointerException e) {
                                        // keeps the default value
                                    }
                                    try {
                                        // Reads the DefaultSamplingRate key again, so samplingRate
                                        // always equals defaultSamplingRate.
                                        samplingRate = Integer.parseInt(Objects.requireNonNull(dataMap.get("DefaultSamplingRate")));
                                    } catch (NumberFormatException | NullPointerException e) {
                                        // keeps the default value
                                    }
                                    try {
                                        externalPowerValue = Double.parseDouble(Objects.requireNonNull(dataMap.get("ExternalPowerValue")));
                                    } catch (NumberFormatException | NullPointerException e) {
                                        // keeps the default value
                                    }
                                    // Sensors without a Label element are dropped even when their
                                    // signal type is valid.
                                    if (dataMap.get("Label") != null) {
                                        String label = dataMap.get("Label");
                                        String unit = dataMap.get("Unit");
                                        if (unit == null) {
                                            unit = "";
                                        }
                                        String unitStr = unit;
                                        // Each flag is true only when its text is exactly "1"; any
                                        // other text, or a missing element, gives false.
                                        boolean isBipolar = TextUtils.equals(dataMap.get("IsBipolar"), "1");
                                        boolean impedanceCheck = TextUtils.equals(dataMap.get("ImpedanceCheck"), "1");
                                        String externalPowerType = dataMap.get("ExternalPowerType");
                                        boolean isDC = TextUtils.equals(dataMap.get("IsDC"), "1");
                                        boolean isAuxilary = TextUtils.equals(dataMap.get("IsAuxilary"), "1");
                                        output.add(new SensorDefinition(signalType, label, unitStr, defaultSamplingRate, minimumSamplingRate, samplingRate, isBipolar, impedanceCheck, externalPowerValue, externalPowerType, isDC, isAuxilary, null));
                                    }
                                }
                                // Clearing the map stops text that appears after this Sensor from
                                // being stored until the next Sensor opens.
                                dataMap = null;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Text belongs to the innermost open tag, whose name becomes the map
                            // key.
                            String topOfStack2 = currentTagStack.peek();
                            CharSequence value = parser.getText();
                            // trims leading and trailing whitespace and control characters
                            int startIndex = 0;
                            int endIndex = value.length() - 1;
                            boolean startFound = false;
                            while (startIndex <= endIndex) {
                                boolean match = value.charAt(!startFound ? startIndex : endIndex) <= ' ';
                                if (!startFound) {
                                    if (!match) {
                                        startFound = true;
                                    } else {
                                        startIndex++;
                                    }
                                } else if (!match) {
                                    break;
                                } else {
                                    endIndex--;
                                }
                            }
                            CharSequence trimmedValue = value.subSequence(startIndex, endIndex + 1).toString();
                            // Keeps text only while the second stack entry is Sensor, i.e. any
                            // depth inside a Sensor directly under the root. A repeated tag name
                            // overwrites the earlier value.
                            if (currentTagStack.size() > 1 && "Sensor".equals(currentTagStack.get(1)) && dataMap != null) {
                                dataMap.put(topOfStack2, trimmedValue.toString());
                            }
                            break;
                    }
                    try {
                        eventType = parser.next();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                // A well-formed document ends at depth 0. Any other depth means unclosed tags and
                // throws with the depth in the message.
                if (parser.getDepth() != 0) {
                    Locale locale = Locale.US;
                    Object[] objArr = {Integer.valueOf(parser.getDepth())};
                    String format = String.format(locale, "Invalid xml: Not all tags are closed (depth: %d)", Arrays.copyOf(objArr, objArr.length));
                    throw new RuntimeException(format);
                }
            } catch (IOException e4) {
                // An IOException from setting up or advancing the parser is only printed, and the
                // definitions collected so far are returned.
                e4.printStackTrace();
            }
            return output;
        }
    }

    public final String getLabel() {
        return this.label;
    }

    public final SignalType getSignalType() {
        return this.signalType;
    }

    public final boolean isImpedanceCheck() {
        return this.impedanceCheck;
    }

    public final SignalConfig toChannelInfo() {
        String[] strArr = null;
        // Adds an external power entry only for type "DC" or "AC" with a positive value; e.g. "DC"
        // and 5.0 give ["On", "DC", "5.0"]. Otherwise the array stays null.
        if (("DC".equals(this.externalPowerType) || "AC".equals(this.externalPowerType)) && this.externalPowerValue > 0.0d) {
            strArr = new String[]{"On", this.externalPowerType, String.valueOf(this.externalPowerValue)};
        }
        // Uses defaultSamplingRate as the channel rate, so a sensor without that element gets -1.
        return new SignalConfig(this.label, this.signalType, this.defaultSamplingRate, this.unit, strArr);
    }

    public final SignalConfig createImpedanceChannel(Context ctx) {
        // The display name comes from a string resource formatted with the sensor label.
        String string = ctx.getResources().getString(R.string.channel_impedance_name, this.label);
        SignalType.SignalTypeCompanion signalTypeCompanion = SignalType.companion;
        Locale locale = Locale.US;
        Object[] objArr = {this.signalType.toString()};
        // Prefixes the signal type's string form with "Imp."; if fromString returns null,
        // requireNonNull throws NullPointerException.
        String format = String.format(locale, "Imp.%s", Arrays.copyOf(objArr, objArr.length));
        SignalType impedanceType = signalTypeCompanion.fromString(format);
        Objects.requireNonNull(impedanceType);
        return new SignalConfig(string, impedanceType, 1, "Ohm", null, 16, null);
    }
}
