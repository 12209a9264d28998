// Stand-in for a C1 console where there is no Bluetooth radio, as under Robolectric: the other end
// of the classic service's console connection (RFCOMM port 3). It keeps what a console keeps (its
// identity, friendly name, network settings, password, the recorder it forwards with that
// recorder's Bluetooth endpoints, and a key-value store), reads the app's JSON requests
// (app.sensor.Packet frames) and applies each: 1 status, 10 friendly name, 11 network settings,
// 12 password, 14 key-value get, 21 wakes the recorder for a timeout. Each answer carries the
// request's kind and the result in the flag byte: 0 done, 13 the password hash in the header is not
// the console's, 1 refused (a malformed request, an unknown key or kind). It holds no licence and
// takes no licence key: a licence update (19) is refused like any other kind. The test side
// connects it to the sockets the app opens (Robolectric's ShadowBluetoothSocket).
package peer;

import app.device.ByteUtils;
import app.sensor.NetworkSettings;
import app.sensor.Packet;

import nortavan.protocol.BinaryFrameParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConsolePeer {
    private final String address;
    private final long startMillis = System.currentTimeMillis();
    private final JSONObject system = new JSONObject();
    private final JSONObject recording = new JSONObject();
    private final JSONObject store = new JSONObject();
    private String password = "";

    /** address is where the console serves the recorder's streams. */
    public ConsolePeer(String address) {
        this.address = address;
        try {
            JSONObject license = new JSONObject();
            for (String key : new String[]{"usb", "bluetooth", "serial", "adc_pressure", "adc_light"}) {
                license.put(key, false);
            }
            for (int i = 1; i <= 12; i++) {
                license.put(String.format("adc_ch_%02d", i), false);
            }
            JSONObject network = new JSONObject().put("is_dhcp_client", false).put("ip_address", "192.168.1.10")
                    .put("subnet_mask", "255.255.255.0").put("gateway", "192.168.1.1")
                    .put("dns_servers", new JSONArray().put("192.168.1.1"));
            this.system.put("firmware_version", "1.0.0").put("serial_no", "C1-0001").put("assembly_revision", 1)
                    .put("board_revision", 1).put("friendly_name", "Console").put("firmware_buildid", 1)
                    .put("network", network).put("license", license);
            this.recording.put("is_standby", false).put("is_recorder_ready", true).put("recorder_serialno", "123456789");
            // no ADC channels set up beyond the console's own pressure and light inputs
            this.store.put("adc_channelinfo", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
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
            } catch (IOException e) {
                // the app closed the connection
            }
        }, "ConsolePeer").start();
    }

    private synchronized Packet answer(Packet request) {
        JSONObject reply = new JSONObject();
        int result = 0;
        // the password hash stands at offset 12 of the header
        if ((int) ByteUtils.readUInt32(request.getRawBytes(), 12) != Packet.companion.hashPassword(this.password)) {
            result = 13;
        } else {
            try {
                JSONObject args = new JSONObject(new String(request.getPayload(), Charsets.UTF_8));
                switch (request.getKind()) {
                    case 1:
                        this.system.put("uptime", (System.currentTimeMillis() - this.startMillis) / 1000L);
                        JSONArray endpoints = new JSONArray()
                                .put(endpoint("NOX-V2-DATA", 1)).put(endpoint("NOX-V2-CMD", 2)).put(endpoint("ADC", 4));
                        reply.put("system", this.system).put("recording", this.recording).put("bluetooth", endpoints);
                        break;
                    case 10:
                        this.system.put("friendly_name", args.getString("friendly_name"));
                        break;
                    case 11: {
                        // a DHCP client sends only its flag: the rest stays as it was
                        JSONObject network = new JSONObject(this.system.getJSONObject("network").toString());
                        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            network.put(key, args.get(key));
                        }
                        NetworkSettings.companion.fromJson(network);
                        this.system.put("network", network);
                        break;
                    }
                    case 12:
                        this.password = args.getString("password");
                        break;
                    case 14: {
                        String key = args.getString("key");
                        reply.put("kvdb_key", key).put("kvdb_value", this.store.getJSONObject(key));
                        break;
                    }
                    case 21:
                        args.getInt("timeout");
                        this.recording.put("is_standby", false);
                        break;
                    default:
                        result = 1;
                        break;
                }
            } catch (JSONException e) {
                reply = new JSONObject();
                result = 1;
            }
        }
        return new Packet(request.getKind(), 0, result, 0, 0, reply.toString().getBytes(Charsets.UTF_8));
    }

    private JSONObject endpoint(String name, int port) throws JSONException {
        return new JSONObject().put("name", name).put("address", this.address).put("port", port);
    }
}
