/*
 * Holds a subject's record as an insertion-ordered map from XML element name to text, loaded from
 * and written back to a flat SubjectInfo element. The constructor parses the given XML with a pull
 * parser through readSubjectInfo and skipElement, then adds a Species and a random SubjectGuid
 * when they are absent. Typed getters parse the stored strings on each call and fall back to -1,
 * an empty string, null or 0. Most setters remove the key before storing a normalized string.
 * toXml rebuilds a DOM from the map and serializes it, indented or not as chosen at construction.
 */
package app.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.talrorex.mobile.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SubjectInfo {
    /**
     * Shared, stateless helper used by toXml and by the static getLabels.
     */
    public static final XmlHelper helper = new XmlHelper(null);

    /**
     * The index order matches the getGender codes 0, 1 and 2, so getLabels(ctx).get(getGender())
     * gives the subject's label.
     */
    private static final int[] labelIds = {R.string.gender_unspecified, R.string.gender_male, R.string.gender_female};

    /**
     * Fixed pattern with a US locale, so stored dates do not depend on the device language; one
     * instance is shared by every SubjectInfo.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Because the map keeps insertion order, toXml writes elements in the order they were read or
     * added. Setters that remove a key first move it to the end.
     */
    private final LinkedHashMap<String, String> fields;
    /**
     * Chosen once at construction and read only by toXml.
     */
    private final boolean indented;

    public static final class XmlHelper {
        public XmlHelper(DefaultConstructorMarker marker) {
            this();
        }

        private XmlHelper() {
        }

        /**
         * Static bridge to the private appendElement.
         */
        public static final void addField(XmlHelper xmlHelper, Document document, Element rootElement, String key, String value, boolean condition) {
            xmlHelper.appendElement(document, rootElement, key, value, condition);
        }

        private final void appendElement(Document document, Element rootElement, String key, String value, boolean condition) {
            // When condition is false, nothing is appended; toXml always passes true.
            if (condition) {
                Element newElement = document.createElement(key);
                newElement.appendChild(document.createTextNode(value));
                rootElement.appendChild(newElement);
            }
        }

        public final List<String> getLabels(Context ctx) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            int[] labelIds = SubjectInfo.getLabelIds();
            // The result lists the strings in the same order as labelIds.
            ArrayList arrayList = new ArrayList(labelIds.length);
            for (int it : labelIds) {
                arrayList.add(ctx.getString(it));
            }
            return arrayList;
        }
    }

    public static final int[] getLabelIds() {
        return labelIds;
    }

    public static final List<String> getLabels(Context ctx) {
        return helper.getLabels(ctx);
    }

    /** Reads the text children of the SubjectInfo element into the field map, skipping nested elements. */
    private final void readSubjectInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Parsing must start on the SubjectInfo start tag, otherwise XmlPullParserException is
        // thrown.
        parser.require(XmlPullParser.START_TAG, null, "SubjectInfo");
        // The loop stops at the first END_TAG that next() reports here. Each child is consumed
        // through its own end tag inside the loop, so on well-formed input the stop is at
        // SubjectInfo's own end tag. Whitespace between children comes back as TEXT and is passed
        // over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // A text child is stored under the element name, and nextTag then moves to that
                // child's end tag. An empty element such as <Notes/> gives END_TAG here, so it
                // stores nothing. If the text was only whitespace before a nested element, that
                // whitespace is the value stored.
                if (parser.next() == XmlPullParser.TEXT) {
                    // If a name repeats, the later value replaces the earlier one but keeps the
                    // earlier position in the map.
                    this.fields.put(name, parser.getText());
                    parser.nextTag();
                }
                // A nested element, also one after indenting text, is skipped up to the child's
                // end tag.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    skipElement(parser);
                    // Consumes any further nested siblings up to the child's own end tag, so the
                    // outer loop's next() does not mistake that tag for the end of SubjectInfo.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skipElement(parser);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks depth from 1 and returns with the parser on the end tag that matches the current
     * start tag. For <B><C/></B>: C's start tag raises depth to 2, C's end lowers it to 1, and B's
     * end lowers it to 0.
     */
    private final void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            int nested = 1;
            while (nested != 0) {
                int eventType = parser.next();
                if (eventType != XmlPullParser.START_TAG) {
                    if (eventType == XmlPullParser.END_TAG) {
                        nested--;
                    }
                } else {
                    nested++;
                }
            }
            return;
        }
        // Precondition: the parser must be on a start tag when this is called; otherwise it throws
        // IllegalStateException.
        throw new IllegalStateException("Check failed.".toString());
    }

    public final double getBmi() {
        double height = getHeight();
        double weight = getWeight();
        // A missing or unparsable height or weight reads as -1, so this guard returns -1 in those
        // cases. Both values are used as stored: height 1.8 and weight 81 give 81 / 3.24 = 25.0.
        if (height > 0.0d && weight > 0.0d) {
            try {
                return weight / Math.pow(height, 2.0d);
            } catch (ArithmeticException ignore) {
            }
        }
        return -1.0d;
    }

    public final String getNotes() {
        String str = this.fields.get("Notes");
        return str == null ? "" : str;
    }

    public final Calendar getDateOfBirth() {
        // A missing date gives null, and so does text the shared format cannot parse.
        String dateOfBirth = this.fields.get("DateOfBirth");
        if (dateOfBirth == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = dateFormat.parse(dateOfBirth);
            Intrinsics.checkNotNull(date);
            // The parsed value is midnight in the default time zone, set on a new Calendar.
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    public final String getFullName() {
        String first = this.fields.get("FirstName");
        String middle = this.fields.get("MiddleName");
        String last = this.fields.get("LastName");
        ArrayList arrayList = new ArrayList();
        if (first != null) {
            arrayList.add(first);
        }
        if (middle != null) {
            arrayList.add(middle);
        }
        if (last != null) {
            arrayList.add(last);
        }
        // Missing parts are skipped, so a record holding only LastName "Doe" gives "Doe", and a
        // record with no name gives "".
        String join = TextUtils.join(" ", arrayList);
        Intrinsics.checkNotNullExpressionValue(join, "join(...)");
        return join;
    }

    public final int getGender() {
        String gender = this.fields.get("Gender");
        // Any other value, including an absent one, gives 0; the codes line up with labelIds.
        if (Intrinsics.areEqual(gender, "Male")) {
            return 1;
        }
        if (Intrinsics.areEqual(gender, "Female")) {
            return 2;
        }
        return 0;
    }

    public final double getHeight() {
        String height = this.fields.get("Height");
        if (height == null) {
            return -1.0d;
        }
        try {
            // setHeight stores text written by String.valueOf(double), so a stored 1.75 reads back
            // as 1.75.
            return Double.parseDouble(height);
        } catch (NumberFormatException e) {
            return -1.0d;
        }
    }

    public final String getId() {
        String id = this.fields.get("ID");
        return id == null ? "" : id;
    }

    public final double getWeight() {
        String weight = this.fields.get("Weight");
        if (weight == null) {
            return -1.0d;
        }
        try {
            return Double.parseDouble(weight);
        } catch (NumberFormatException e) {
            return -1.0d;
        }
    }

    /**
     * Map equality ignores insertion order and the indentation flag but includes SubjectGuid, so
     * two records that each generated their own GUID never match.
     */
    public final boolean hasSameFields(SubjectInfo pcOther) {
        Intrinsics.checkNotNullParameter(pcOther, "pcOther");
        return Intrinsics.areEqual(this.fields, pcOther.fields);
    }

    public final String toXml() {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try {
            Document doc2 = docFactory.newDocumentBuilder().newDocument();
            Element root = doc2.createElement("SubjectInfo");
            // These namespace declarations are set as plain attributes on the root.
            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            doc2.appendChild(root);
            Iterator<String> it = this.fields.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = this.fields.get(key);
                // Each entry becomes a child element holding its text, in map order.
                XmlHelper.addField(helper, doc2, root, key, value, true);
            }
            TransformerFactory factory = TransformerFactory.newInstance();
            Properties output = new Properties();
            // Uses the indentation choice made at construction.
            output.setProperty(OutputKeys.INDENT, this.indented ? "yes" : "no");
            output.setProperty("method", "xml");
            // The output has no leading XML declaration.
            output.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            output.setProperty("version", "1.0");
            output.setProperty("encoding", "UTF-8");
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperties(output);
            DOMSource source = new DOMSource(root);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            transformer.transform(source, new StreamResult(outStream));
            return outStream.toString();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e2) {
            e2.printStackTrace();
        } catch (TransformerException e3) {
            e3.printStackTrace();
        }
        // Any configuration or transform failure prints the stack trace and returns null, so
        // callers must handle null.
        return null;
    }

    public final void setDateOfBirth(Calendar cal) {
        // Removing first means a null calendar clears the date; a new value lands at the end of
        // the map.
        this.fields.remove("DateOfBirth");
        if (cal == null) {
            return;
        }
        // Only the calendar's date in the default time zone is kept, for example "1990-04-12".
        this.fields.put("DateOfBirth", dateFormat.format(new Date(cal.getTimeInMillis())));
    }

    /** Accepts either "Last, First Middle" or "First Middle Last". */
    public final void setFullName(String fullName) {
        Intrinsics.checkNotNullParameter(fullName, "fullName");
        this.fields.remove("FirstName");
        this.fields.remove("MiddleName");
        this.fields.remove("LastName");
        if (!TextUtils.isEmpty(fullName)) {
            // For comma form, "Doe, John Paul" splits into "Doe" and " John Paul", giving LastName
            // "Doe", FirstName "John" and MiddleName "Paul". The last name is stored untrimmed.
            // Text after a second comma is ignored, and a trailing comma stores an empty
            // FirstName.
            if (StringsKt.contains(fullName, ",", false)) {
                List<String> tokens = StringsKt.split(fullName, new String[]{","}, false, 0);
                if (!tokens.isEmpty()) {
                    this.fields.put("LastName", tokens.get(0));
                }
                if (tokens.size() > 1) {
                    List<String> names = Arrays.asList(StringsKt.trim(tokens.get(1)).toString().split(" +"));
                    if (!names.isEmpty()) {
                        this.fields.put("FirstName", names.get(0));
                    }
                    if (names.size() > 1) {
                        this.fields.put("MiddleName", TextUtils.join(" ", names.subList(1, names.size())));
                    }
                }
            } else {
                // For space form, "John Paul Doe" gives LastName "Doe", FirstName "John" and
                // MiddleName "Paul". A single word fills only LastName, and whitespace-only input
                // stores an empty LastName.
                List<String> parts = Arrays.asList(StringsKt.trim(fullName).toString().split(" +"));
                if (!parts.isEmpty()) {
                    this.fields.put("LastName", parts.get(parts.size() - 1));
                }
                if (parts.size() > 1) {
                    this.fields.put("FirstName", parts.get(0));
                }
                if (parts.size() > 2) {
                    this.fields.put("MiddleName", TextUtils.join(" ", parts.subList(1, parts.size() - 1)));
                }
            }
        }
    }

    public final void setGender(int gender) {
        this.fields.remove("Gender");
        // Any code other than 1 or 2 clears Gender, which then reads back as 0.
        String value = gender != 1 ? gender != 2 ? null : "Female" : "Male";
        if (value != null) {
            this.fields.put("Gender", value);
        }
    }

    public final void setHeight(double height) {
        // Unlike most setters, this does not remove the key first, so an existing Height keeps its
        // place in the map.
        this.fields.put("Height", String.valueOf(height));
    }

    public final void setId(String id) {
        this.fields.remove("ID");
        if (id != null) {
            this.fields.put("ID", id);
        }
    }

    public final void setNotes(String comment) {
        Intrinsics.checkNotNullParameter(comment, "comment");
        this.fields.remove("Notes");
        // An empty comment clears Notes rather than storing "".
        if (!TextUtils.isEmpty(comment)) {
            this.fields.put("Notes", comment);
        }
    }

    public final void setWeight(double weight) {
        this.fields.put("Weight", String.valueOf(weight));
    }

    public SubjectInfo(String syncFile, boolean indented) throws IOException, XmlPullParserException {
        this.indented = indented;
        this.fields = new LinkedHashMap<>();
        // A null syncFile starts from an empty map. Otherwise the text is encoded as UTF-8 and the
        // parser is given the same encoding. Namespace processing is off, and nextTag moves to the
        // first element, which readSubjectInfo requires to be SubjectInfo.
        if (syncFile != null) {
            XmlPullParser parser = Xml.newPullParser();
            Charset charset = Charsets.UTF_8;
            byte[] bytes = syncFile.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(bytes), "UTF8");
            parser.nextTag();
            Intrinsics.checkNotNull(parser);
            readSubjectInfo(parser);
        }
        // Defaults are added after parsing, so parsed values take precedence; each record without
        // a SubjectGuid gets a new random one.
        if (!this.fields.containsKey("Species")) {
            this.fields.put("Species", "Human");
        }
        if (!this.fields.containsKey("SubjectGuid")) {
            this.fields.put("SubjectGuid", UUID.randomUUID().toString());
        }
    }

    public SubjectInfo(String syncFile) throws IOException, XmlPullParserException {
        this(syncFile, false);
    }

    public SubjectInfo() throws IOException, XmlPullParserException {
        this(null, false);
    }

    /** Default-arguments constructor: bit 0 of the mask defaults the XML, bit 1 the indentation. */
    public SubjectInfo(String syncFile, boolean indented, int mask, DefaultConstructorMarker marker) throws IOException, XmlPullParserException {
        // For example, mask 3 ignores both arguments and matches the no-argument constructor,
        // while mask 2 keeps syncFile and forces indentation off.
        this((mask & 1) != 0 ? null : syncFile, (mask & 2) != 0 ? false : indented);
    }
}
