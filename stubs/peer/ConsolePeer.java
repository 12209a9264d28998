// Stand-in for a C1 console where there is no Bluetooth radio, as under Robolectric: the other end
// of the classic service's console connection (RFCOMM port 3). It reads the app's JSON requests
// (app.sensor.Packet frames) and answers each with the request's kind, result 0 in the flag byte
// and a JSON payload: the console status for request 1 (with the Bluetooth endpoints of the
// recorder it forwards, no licences) and the key-value store for request 14 (an empty
// adc_channelinfo); other requests get result 1. The test side connects it to the socket the app
// opens (Robolectric's ShadowBluetoothSocket).
package peer;

import app.sensor.NetworkSettings;
import app.sensor.Packet;

import nortavan.protocol.BinaryFrameParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConsolePeer {
    private final String address;

    /** address is where the console serves the recorder's streams. */
    public ConsolePeer(String address) {
        this.address = address;
    }

    /** Serves one connection on a thread of its own until the app closes it. */
    public void serve(final InputStream fromApp, final OutputStream toApp) {
        new Thread(() -> {
            LinkedBlockingQueue requests = new LinkedBlockingQueue();
            BinaryFrameParser parser = new BinaryFrameParser(requests);
            byte[] buffer = new byte[1024];
            try {
                int count;
                while ((count = fromApp.read(buffer)) != -1) {
                    parser.feed(buffer, 0, count);
                    Object request;
                    while ((request = requests.poll()) != null) {
                        toApp.write(answer((Packet) request).getRawBytes());
                        toApp.flush();
                    }
                }
            } catch (IOException | JSONException e) {
                // the app closed the connection
            }
        }, "ConsolePeer").start();
    }

    private Packet answer(Packet request) throws JSONException {
        JSONObject reply = new JSONObject();
        int result = 0;
        if (request.getKind() == 1) {
            JSONObject license = new JSONObject();
            for (String key : new String[]{"usb", "bluetooth", "serial", "adc_pressure", "adc_light"}) {
                license.put(key, false);
            }
            for (int i = 1; i <= 12; i++) {
                license.put(String.format("adc_ch_%02d", i), false);
            }
            JSONObject system = new JSONObject().put("uptime", 3600L).put("firmware_version", "1.0.0")
                    .put("serial_no", "C1-0001").put("assembly_revision", 1).put("board_revision", 1)
                    .put("friendly_name", "Console").put("firmware_buildid", 1)
                    .put("network", new NetworkSettings(false, "192.168.1.10", "255.255.255.0", false, 0, 0, 0, "192.168.1.1", new ArrayList<>(Arrays.asList("192.168.1.1"))).toJson())
                    .put("license", license);
            JSONArray endpoints = new JSONArray()
                    .put(endpoint("NOX-V2-DATA", 1)).put(endpoint("NOX-V2-CMD", 2)).put(endpoint("ADC", 4));
            reply.put("system", system)
                    .put("recording", new JSONObject().put("is_standby", false).put("is_recorder_ready", true).put("recorder_serialno", "123456789"))
                    .put("bluetooth", endpoints);
        } else if (request.getKind() == 14) {
            String key = new JSONObject(new String(request.getPayload(), Charsets.UTF_8)).optString("key");
            reply.put("kvdb_key", key).put("kvdb_value", new JSONObject());
        } else {
            result = 1;
        }
        return new Packet(request.getKind(), 0, result, 0, 0, reply.toString().getBytes(Charsets.UTF_8));
    }

    private JSONObject endpoint(String name, int port) throws JSONException {
        return new JSONObject().put("name", name).put("address", this.address).put("port", port);
    }
}
