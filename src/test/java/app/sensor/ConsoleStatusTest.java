/*
 * Checks how the console's JSON status is read into ConsoleStatus and its network, recording and
 * license parts. It also checks that NetworkSettings round-trips through JSON, that one missing
 * license flag rejects the whole status, and how AdcChannel list entries are built from console
 * metadata. The helpers license() and status() build a complete valid status that individual tests
 * read or alter.
 */
package app.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConsoleStatusTest {

    /**
     * Sets five named flags and adc_ch_01 to adc_ch_12 to one value; the status test relies on all
     * of them being present.
     */
    private static JSONObject license(boolean value) throws JSONException {
        JSONObject license = new JSONObject();
        for (String key : new String[]{"usb", "bluetooth", "serial", "adc_pressure", "adc_light"}) {
            license.put(key, value);
        }
        for (int i = 1; i <= 12; i++) {
            // %02d zero-pads, giving keys such as adc_ch_07.
            license.put(String.format("adc_ch_%02d", i), value);
        }
        return license;
    }

    private static JSONObject status() throws JSONException {
        // In order: DHCP client off, address, mask, DHCP server on, pool offset 100, pool size 20,
        // lease 3600 s, gateway, DNS servers.
        JSONObject network = new NetworkSettings(false, "10.0.0.5", "255.255.255.0", true, 100, 20, 3600,
                "10.0.0.1", new ArrayList<>(Arrays.asList("8.8.8.8", "1.1.1.1"))).toJson();
        JSONObject system = new JSONObject()
                .put("uptime", 12345L).put("firmware_version", "1.2.3").put("serial_no", "C1-0001")
                .put("assembly_revision", 4).put("board_revision", 5).put("friendly_name", "Bedroom")
                .put("firmware_buildid", 678).put("network", network).put("license", license(true));
        JSONObject recording = new JSONObject().put("is_standby", false).put("is_recorder_ready", true)
                .put("recorder_serialno", "A1-42");
        return new JSONObject().put("system", system).put("recording", recording);
    }

    @Test
    public void consoleStatusIsReadFromJson() throws JSONException {
        ConsoleStatus status = ConsoleStatus.companion.fromJson(status());
        // The integer uptime is read back as a double.
        assertEquals(12345.0, status.getUptime(), 0);
        assertEquals("1.2.3", status.getFirmwareVersion());
        assertEquals("C1-0001", status.getSerialNo());
        assertEquals(4, status.getAssemblyRevision());
        assertEquals(5, status.getBoardRevision());
        assertEquals("Bedroom", status.getFriendlyName());
        assertEquals(678, status.getBuildId());
        assertEquals(new RecordingSettings(false, true, "A1-42"), status.getRecordingSettings());
        // The first and last license flags, usb and ch12, both read true.
        assertTrue(status.getLicenseSettings().getUsb() && status.getLicenseSettings().getCh12());
        NetworkSettings network = status.getNetworkSettings();
        assertEquals("10.0.0.5", network.getIpAddress());
        // toJson writes the DNS servers under dns_servers in their given order.
        assertEquals("1.1.1.1", network.toJson().getJSONArray("dns_servers").getString(1));
        assertTrue(network.isDhcpServer());
        assertEquals(100, network.getPoolOffset());
        assertEquals(20, network.getPoolSize());
        assertEquals(3600, network.getLeaseSeconds());
    }

    @Test
    public void networkSettingsRoundTripThroughJson() throws JSONException {
        NetworkSettings fixed = new NetworkSettings(false, "192.168.0.2", "255.255.0.0", true, 10, 50, 600,
                null, new ArrayList<>(Arrays.asList("192.168.0.1")));
        // The settings equal themselves after a write and a read.
        assertEquals(fixed, NetworkSettings.companion.fromJson(fixed.toJson()));

        // a DHCP client sends only the flag; reading it back gives no addresses and no DHCP server
        NetworkSettings client = NetworkSettings.copy$default(fixed, true, null, null, false, 0, 0, 0, null, null, 510, null);
        JSONObject json = client.toJson();
        // The copy has the client flag set; written out, it holds only that flag.
        assertEquals(1, json.length());
        json.put("dns_servers", new JSONArray());
        // Read back with an empty DNS list, the missing address and server fields come out as
        // null, false and 0.
        NetworkSettings read = NetworkSettings.companion.fromJson(json);
        assertTrue(read.isDhcpClient());
        assertNull(read.getIpAddress());
        assertFalse(read.isDhcpServer());
        assertEquals(0, read.getPoolSize());
    }

    @Test(expected = JSONException.class)
    public void missingLicenseFlagFailsTheWholeStatus() throws JSONException {
        JSONObject json = status();
        // Removing any one channel flag makes fromJson throw, failing the whole status rather than
        // just the license.
        json.getJSONObject("system").getJSONObject("license").remove("adc_ch_07");
        ConsoleStatus.companion.fromJson(json);
    }

    @Test
    public void adcChannelsAreBuiltFromConsoleMetadata() throws JSONException {
        JSONObject metadata = new JSONObject()
                .put("C1ADC02", new JSONObject().put("label", "Flow").put("offset", 1.0).put("scale", 2.0)
                        .put("signaltype", "Resp-Flow").put("unit", "l/s"))
                .put("C1ADC05", new JSONObject().put("label", "no scale")); // malformed: left out
        ArrayList channels = AdcChannel.companion.createChannels(ApplicationProvider.getApplicationContext(), metadata);
        // The built-in pressure and light channels come first, then Flow, making three.
        assertEquals(3, channels.size());
        AdcChannel pressure = (AdcChannel) channels.get(0);
        assertEquals(AdcChannel.getPressureId(), pressure.getChannelInfo().channelCode);
        // The built-in pressure conversion maps 5 to 100.
        assertEquals(100.0, pressure.getConversion().convert(5), 0);
        assertEquals(AdcChannel.getLightId(), ((AdcChannel) channels.get(1)).getChannelInfo().channelCode);
        AdcChannel flow = (AdcChannel) channels.get(2);
        // The channel id comes from the key's trailing digits, "02".
        assertEquals(2, flow.getChannelInfo().channelId);
        assertEquals("Resp-Flow", flow.getChannelInfo().signalType.toString());
        assertEquals(11.0, flow.getChannelInfo().physicalMaximum, 0);
        // as handed to the service and read back there
        AdcChannel copy = new AdcChannel(flow.toBytes());
        assertEquals("Flow", copy.getChannelInfo().label);
        assertEquals("l/s", copy.getChannelInfo().unit);
        assertEquals(5.0, copy.getConversion().convert(3), 0);
    }
}
