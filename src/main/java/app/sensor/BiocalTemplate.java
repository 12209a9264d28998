/*
 * Turns a gzip-compressed or plain XML document of Procedures into named templates, each holding
 * the BiocalQuestion list built from its Step elements. It also selects device channels for a
 * question's signal groups. parseGzip inflates the bytes, decodes them as UTF-8 text and hands
 * them to parseXml. parseXml walks the document with a pull parser, tracks open tags on a stack
 * and fills one shared Builder from text nodes. filterSignals does not depend on parsing and maps
 * group names onto channels by their main signal type.
 */
package app.sensor;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.ByteUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class BiocalTemplate {
    public static final Companion COMPANION = new Companion(null);
    private final ArrayList biocalItems;
    private final String templateName;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Null input is reported as IOException. The stream is closed by try-with-resources
         * whether parsing succeeds or throws.
         */
        public final ArrayList parseGzip(byte[] bytes) throws IOException, XmlPullParserException {
            if (bytes == null) {
                throw new IOException("Input bytes were null");
            }
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                return parseXml(ByteUtils.readText(in, Charsets.UTF_8));
            }
        }

        // Known groups map to specific signal types; any other group matches a signal type by name.
        public final Channel[] filterSignals(Channel[] signals, String[] signalGroups) {
            Intrinsics.checkNotNullParameter(signals, "signals");
            Intrinsics.checkNotNullParameter(signalGroups, "signalGroups");
            // A set, so a channel matched by several groups appears once. The returned array
            // follows the set's iteration order, not the input order.
            HashSet matches = new HashSet();
            for (String group : signalGroups) {
                for (Channel channel : signals) {
                    String signalType = channel.getSignalType().mainType;
                    // Each named case ends with continue, so the name comparison below is reached
                    // only for other groups. For example, group "EMG.Tibialis" matches channels of
                    // exactly that type, while group "PLM" matches the same channels through its
                    // own case.
                    switch (group) {
                        case "EMG":
                            if (!Intrinsics.areEqual("EMG.Submental", signalType) && !Intrinsics.areEqual("EMG.Masseter", signalType)) {
                                continue;
                            } else {
                                matches.add(channel);
                                continue;
                            }
                        case "PLM":
                            if (Intrinsics.areEqual("EMG.Tibialis", signalType)) {
                                matches.add(channel);
                            }
                            continue;
                        case "RIP":
                            if (Intrinsics.areEqual("Resp.Movement", signalType)) {
                                matches.add(channel);
                                continue;
                            } else if (Intrinsics.areEqual("Resp.RIPRaw", signalType)) {
                                matches.add(channel);
                            }
                            continue;
                        case "Audio":
                            if (Intrinsics.areEqual("Snore.Envelope", signalType)) {
                                matches.add(channel);
                            }
                            continue;
                        case "Airflow":
                            if (!Intrinsics.areEqual("Resp.Pressure", signalType) && !Intrinsics.areEqual("ResmedCpap", signalType)) {
                                continue;
                            } else {
                                matches.add(channel);
                                continue;
                            }
                        default:
                            break;
                    }
                    if (Intrinsics.areEqual(signalType, group)) {
                        matches.add(channel);
                    }
                }
            }
            return (Channel[]) matches.toArray(new Channel[0]);
        }

        public final ArrayList parseXml(String xmlContents) throws XmlPullParserException {
            Intrinsics.checkNotNullParameter(xmlContents, "xmlContents");
            ArrayList templates = new ArrayList();
            ArrayList steps = new ArrayList();
            XmlPullParser parser = Xml.newPullParser();
            try {
                byte[] bytes = xmlContents.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                // With namespace processing off, getName returns tag names as written, including
                // any prefix.
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(new ByteArrayInputStream(bytes), "UTF-8");
                parser.nextTag();
                // Throws XmlPullParserException unless the first element is Procedures.
                parser.require(XmlPullParser.START_TAG, null, "Procedures");
                // Open tag names. The top entry names the element whose text is being read.
                Stack stack = new Stack();
                // Text of the latest Name element. It is not cleared when a Procedure ends, so a
                // later Procedure without its own Name reuses it.
                String name = null;
                int eventType = parser.getEventType();
                // One Builder serves every Step. It is reset at each Step start tag and read at
                // each Step end tag.
                BiocalQuestion.Builder builder = new BiocalQuestion.Builder();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    int currentEvent = parser.getEventType();
                    if (currentEvent != XmlPullParser.START_TAG) {
                        if (currentEvent != XmlPullParser.END_TAG) {
                            if (currentEvent == XmlPullParser.TEXT) {
                                // Text is assigned by its innermost open tag. Text under any other
                                // tag, such as whitespace inside Step, matches no case and is
                                // ignored.
                                String tag = (String) stack.peek();
                                if (tag != null) {
                                    switch (tag) {
                                        case "Action": {
                                            String text = parser.getText();
                                            Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
                                            builder.instructions(text);
                                            break;
                                        }
                                        case "ID":
                                            // UUID.fromString throws IllegalArgumentException on
                                            // malformed text. Nothing here catches it, so it ends
                                            // the whole parse.
                                            builder.uuid(UUID.fromString(parser.getText()));
                                            break;
                                        case "Channel": {
                                            String text = parser.getText();
                                            Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
                                            builder.addChannel(text);
                                            break;
                                        }
                                        case "Name":
                                            name = parser.getText();
                                            break;
                                        case "Result": {
                                            String text = parser.getText();
                                            Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
                                            builder.expectedResult(text);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            String closedTag = (String) stack.pop();
                            if (Intrinsics.areEqual(closedTag, "Procedure")) {
                                // A Procedure with no Name seen so far is dropped along with its
                                // steps.
                                if (name != null) {
                                    templates.add(new BiocalTemplate(name, steps));
                                }
                                // The template keeps the list object itself, so each Procedure
                                // gets a fresh list to keep its steps separate.
                                steps = new ArrayList();
                            } else if (Intrinsics.areEqual(closedTag, "Step")) {
                                // The question takes whatever fields the Step's children set since
                                // the reset. Missing ones keep the Builder defaults: null UUID,
                                // empty strings and no channels.
                                steps.add(builder.build());
                            }
                        }
                    } else {
                        // Pushed before the Step check, so the reset happens on Step's own start
                        // tag.
                        stack.push(parser.getName());
                        if (Intrinsics.areEqual(stack.peek(), "Step")) {
                            builder.reset();
                        }
                    }
                    // Moves to the next event, including the root END_TAG, which pops Procedures
                    // before END_DOCUMENT ends the loop.
                    eventType = parser.next();
                }
            } catch (IOException e) {
                // An I/O failure partway through returns the templates completed so far.
                e.printStackTrace();
            }
            return templates;
        }
    }

    public BiocalTemplate(String templateName, ArrayList biocalItems) {
        Intrinsics.checkNotNullParameter(templateName, "templateName");
        Intrinsics.checkNotNullParameter(biocalItems, "biocalItems");
        this.templateName = templateName;
        this.biocalItems = biocalItems;
    }

    public final ArrayList getBiocalItems() {
        return this.biocalItems;
    }

    public final String getTemplateName() {
        return this.templateName;
    }
}
