package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStreamParserTest {

    private static JSONObject endpoint(String name, String address, int port) throws Exception {
        return new JSONObject().put("name", name).put("address", address).put("port", port);
    }

    @Test
    public void endpointsAreFoundByName() throws Exception {
        JSONObject status = new JSONObject().put("bluetooth", new JSONArray()
                .put(endpoint("NOX-V2-CMD", "9E:8B:10:11:00:11", 3))
                .put(endpoint("NOX-V2-DATA", "9E:8B:10:11:00:11", 4))
                .put(endpoint("ADC", "00:11:22:33:44:55", 5)));
        DeviceStreamParser parser = DeviceStreamParser.instance;
        DeviceStreamParser.BluetoothEndpoint cmd = parser.findBluetoothEndpoint(status, "NOX-V2-CMD");
        assertEquals("9E:8B:10:11:00:11", cmd.address);
        assertEquals(3, cmd.port);
        assertEquals(4, parser.findBluetoothEndpoint(status, "NOX-V2-DATA").port);
        assertEquals("00:11:22:33:44:55", parser.findBluetoothEndpoint(status, "ADC").address);
        assertNull(parser.findBluetoothEndpoint(status, "OTHER"));
        // no recorder attached: the console lists no endpoints
        assertNull(parser.findBluetoothEndpoint(new JSONObject(), "NOX-V2-CMD"));
    }

    @Test
    public void passwordHashIsHexSha256() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                DeviceStreamParser.instance.hashPassword("abc"));
    }
}
