/*
 * Checks the recorder's file formats as the app reads and writes them. SETUP.INI is parsed and
 * re-serialized through SignalTypes. RECTEMP.GZ templates and SENSORS.GZ sensor lists are parsed
 * from gzipped XML, with the built-in templates topping up a short list. Bad templates must throw,
 * DEVICE.INI fields are read from CRLF text, and BIOCAL.GZ procedures and the bundled default are
 * parsed. The gzip helper compresses test XML in memory so each parser gets the bytes a recorder
 * would supply.
 */
package app.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.device.ByteUtils;
import app.device.SensorListLoader;
import app.device.SignalConfig;

import com.talrorex.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SETUP.INI, RECTEMP.GZ, SENSORS.GZ, DEVICE.INI and BIOCAL.GZ as the app reads and writes them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFileFormatsTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    /**
     * Compresses text as UTF-8; the try block closes the stream, writing the gzip trailer, before
     * the bytes are taken.
     */
    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    public void setupIniRoundTrip() {
        String ini = "[Setup]\nTemplateId=psg\n[Settings]\nBatteryType=NiMH\nSAS=1\n"
                + "[Entry1]\nStart=2030-01-02 22:30:00\nState=Pending\n[Entry2]\nState=Running\n";
        SignalTypes setup = SignalTypes.fromString(ctx, ini);
        // Section order, keys and entries survive a parse and print unchanged.
        assertEquals(ini, setup.toIniString());
        assertEquals("psg", setup.getTemplateId());
        assertEquals("NiMH", setup.getBatteryType());
        assertTrue(setup.isSasEnabled());
        SignalTypes.Entry[] entries = setup.getEntries();
        assertEquals(2, entries.length);
        // Entry1's Start parses to a calendar at 22:30.
        assertEquals(22, entries[0].calendar.get(Calendar.HOUR_OF_DAY));
        assertTrue(entries[0].isPending() && !entries[0].isRunning());
        // An entry without Start has no calendar.
        assertNull(entries[1].calendar);
        assertTrue(entries[1].isRunning());

        // the copy that is uploaded: empty settings dropped, no entries, then read back
        SignalTypes upload = SignalTypes.fromSerialized(ctx, setup.serialize());
        // normalize drops the empty setting just added, and clearing the entries removes the
        // [Entry] sections from the uploaded text.
        upload.getSettings().put("Empty", "");
        upload.normalize();
        upload.setEntries(new SignalTypes.Entry[0]);
        assertEquals("[Setup]\nTemplateId=psg\n[Settings]\nBatteryType=NiMH\nSAS=1\n", upload.serialize());

        // text without a [Setup] section is no set-up
        assertNull(SignalTypes.fromString(ctx, "[DeviceInfo]\nSerialNumber=1\n"));
    }

    /**
     * One template with a nested Properties block, an empty Unit, two channels and a reference
     * group.
     */
    private static final String TEMPLATES = "<?xml version=\"1.0\" encoding=\"utf-16\"?><RecordingTemplates>"
            + "<RecordingTemplate><Name>PSG</Name><TemplateID>psg</TemplateID><Tags />"
            + "<Properties><Properties><Item><Key>SAS</Key><Type>System.String</Type><Value>1</Value></Item></Properties></Properties>"
            + "<Channels><Channel><Label>C3</Label><Unit>uV</Unit><Type>EEG-C3-M2</Type><SamplingRate>200</SamplingRate></Channel>"
            + "<Channel><Label>Flow</Label><Unit /><Type>Resp.Pressure</Type><SamplingRate>100</SamplingRate></Channel></Channels>"
            + "<References><Reference><Channels><Channel>EEG-C3</Channel></Channels></Reference></References>"
            + "</RecordingTemplate></RecordingTemplates>";

    @Test
    public void recordingTemplates() throws Exception {
        // The recorder's one template comes first, followed by the built-in ones.
        ArrayList list = SensorListLoader.INSTANCE.loadSensors(ctx, gzip(TEMPLATES));
        SignalTypes psg = (SignalTypes) list.get(0);
        assertEquals("PSG", psg.getName());
        assertEquals("psg", psg.getTemplateId());
        assertTrue(psg.isSasEnabled());
        // Signal configs are keyed by the full type text, reference included.
        SignalConfig c3 = psg.getSignalConfigs().get("EEG-C3-M2");
        // The channel Label lands in the model field.
        assertEquals("C3", c3.model);
        assertEquals(200, c3.samplingRate);
        assertEquals("uV", c3.unit);
        assertEquals(2, psg.getSignalConfigs().size());

        // the built-in templates load, and top up a recorder's list of fewer than two
        ArrayList builtIn = SensorListLoader.INSTANCE.loadSensors(ctx, null);
        assertFalse(builtIn.isEmpty());
        for (Object template : builtIn) {
            SignalTypes t = (SignalTypes) template;
            assertTrue(t.isReal() && t.getTemplateId() != null && !t.getSettings().isEmpty());
        }
        // The recorder list had one template, so every built-in one was appended after it.
        assertEquals(1 + builtIn.size(), list.size());
    }

    @Test
    public void badTemplatesAreRejected() throws Exception {
        // In order: no Name, a type "-" that cannot be parsed, and a non-numeric rate.
        String[] bad = {
                "<RecordingTemplate><TemplateID>x</TemplateID></RecordingTemplate>",
                "<RecordingTemplate><Name>x</Name><Channels><Channel><Type>-</Type><SamplingRate>1</SamplingRate></Channel></Channels></RecordingTemplate>",
                "<RecordingTemplate><Name>x</Name><Channels><Channel><Type>EEG</Type><SamplingRate>fast</SamplingRate></Channel></Channels></RecordingTemplate>"};
        for (String xml : bad) {
            try {
                // Each must throw SensorParseException; fail(xml) names the one that did not.
                SignalTypes.parseList(ctx, gzip("<RecordingTemplates>" + xml + "</RecordingTemplates>"));
                fail(xml);
            } catch (SignalTypes.SensorParseException expected) {
            }
        }
    }

    @Test
    public void sensorList() throws Exception {
        String xml = "<Sensors>"
                + "<Sensor><Label>Chin</Label><MainType>EMG.Submental</MainType><SubType>1</SubType>"
                + "<DefaultSamplingRate>200</DefaultSamplingRate><MinimumSamplingRate>100</MinimumSamplingRate>"
                + "<Unit>uV</Unit><ImpedanceCheck>1</ImpedanceCheck><ExternalPowerType>DC</ExternalPowerType>"
                + "<ExternalPowerValue>5.0</ExternalPowerValue></Sensor>"
                + "<Sensor><MainType>EEG</MainType><DefaultSamplingRate>1</DefaultSamplingRate>"
                + "<MinimumSamplingRate>1</MinimumSamplingRate><ExternalPowerValue>0</ExternalPowerValue></Sensor>"
                + "</Sensors>";
        byte[] bytes = gzip(xml);
        SensorListLoader.SensorsResult result = SensorListLoader.INSTANCE.parseSensorsResult(bytes);
        // the sensor without a Label is left out
        assertEquals(1, result.getSensors().size());
        SensorDefinition chin = (SensorDefinition) result.getSensors().get(0);
        assertEquals("Chin", chin.getLabel());
        // MainType and SubType join with '-'.
        assertEquals("EMG.Submental-1", chin.getSignalType().toString());
        assertTrue(chin.isImpedanceCheck());
        SignalConfig config = chin.toChannelInfo();
        assertEquals(200, config.samplingRate);
        // The power setting reads "On", then the external power type and value.
        assertArrayEquals(new String[]{"On", "DC", "5.0"}, config.power);
        SignalConfig impedance = chin.createImpedanceChannel(ctx);
        // The impedance channel adds the "Imp." prefix and has no power setting.
        assertEquals("Imp.EMG.Submental-1", impedance.signalType.toString());
        assertNull(impedance.power);
        // numbers left out keep their defaults
        String bare = "<Sensors><Sensor><Label>Chin</Label><MainType>EEG</MainType></Sensor></Sensors>";
        assertEquals(1, SensorListLoader.INSTANCE.parseSensorsResult(gzip(bare)).getSensors().size());
    }

    @Test
    public void deviceIni() {
        // CRLF line endings are read like plain newlines.
        IniConfig ini = new IniConfig("[DigitalBoard]\r\nFirmware=1.4.2\r\n[DeviceInfo]\r\nSerialNumber=90812345\r\n");
        assertEquals("1.4.2", ini.getFirmwareVersion());
        assertEquals("90812345", ini.getSerialNumber());
        // Empty text gives null for the serial number.
        assertNull(new IniConfig("").getSerialNumber());
    }

    @Test
    public void biocalTemplates() throws Exception {
        // A random id, so only an id actually parsed from the step could match.
        String id = UUID.randomUUID().toString();
        String xml = "<Procedures><Procedure><Name>Standard PSG</Name>"
                + "<Step><Action>Blink</Action><ID>" + id + "</ID><Channel>EOG</Channel><Channel>EEG</Channel><Result>Spikes</Result></Step>"
                + "<Step><Action>Snore</Action></Step>"
                + "</Procedure></Procedures>";
        ArrayList templates = BiocalTemplate.COMPANION.parseGzip(gzip(xml));
        BiocalTemplate template = (BiocalTemplate) templates.get(0);
        assertEquals("Standard PSG", template.getTemplateName());
        BiocalQuestion first = (BiocalQuestion) template.getBiocalItems().get(0);
        assertEquals(id, first.getUuid().toString());
        // Repeated Channel elements are collected in document order.
        assertArrayEquals(new String[]{"EOG", "EEG"}, first.getSignalGroups());
        assertEquals("Spikes", first.getExpectedResult());
        // nothing carries over from the step before
        BiocalQuestion second = (BiocalQuestion) template.getBiocalItems().get(1);
        assertNull(second.getUuid());
        assertEquals(0, second.getSignalGroups().length);

        // the question sent to the recorder is cut to fit
        byte[] json = new BiocalQuestion(null, "Look up and down five times, slowly", "", new String[0]).toJsonBytes(60);
        assertTrue(json.length <= 60);
        assertTrue(new String(json, StandardCharsets.UTF_8).contains("...\""));
        // 230 characters of three UTF-8 bytes each make 690 bytes, so the cut has to count bytes,
        // not characters, to stay within 256.
        assertTrue(new BiocalQuestion(null, "\u76ee".repeat(230), "", new String[0]).toJsonBytes(256).length <= 256);

        // the bundled default the screen falls back to
        String raw = ByteUtils.readText(ctx.getResources().openRawResource(R.raw.biocal_default), StandardCharsets.UTF_8);
        // parseXml takes plain text instead of gzip; the bundled file holds one template.
        assertEquals(1, BiocalTemplate.COMPANION.parseXml(raw).size());
    }
}
