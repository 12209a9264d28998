package app.device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Reads the recorder stream endpoints out of a console status and hashes console passwords. The
 * status lists the console's Bluetooth endpoints under "bluetooth", each as
 * {"name": "NOX-V2-CMD", "address": "AA:BB:CC:DD:EE:FF", "port": 3}.
 */
public final class DeviceStreamParser {
    public static final DeviceStreamParser instance = new DeviceStreamParser();

    private DeviceStreamParser() {
    }

    /** Where a stream (NOX-V2-CMD, NOX-V2-DATA, ADC) is served: a Bluetooth address and port. */
    public static final class BluetoothEndpoint {
        public final String address;
        public final int port;

        public BluetoothEndpoint(String address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    /**
     * The endpoint with the given name, or null when the status lists none (the console lists the
     * recorder streams only once a recorder is attached). A malformed entry throws JSONException.
     */
    public final BluetoothEndpoint findBluetoothEndpoint(JSONObject status, String name) throws JSONException {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(name, "name");
        JSONArray endpoints = status.optJSONArray("bluetooth");
        if (endpoints == null) {
            return null;
        }
        for (int i = 0; i < endpoints.length(); i++) {
            JSONObject endpoint = endpoints.getJSONObject(i);
            if (name.equals(endpoint.getString("name"))) {
                return new BluetoothEndpoint(endpoint.getString("address"), endpoint.getInt("port"));
            }
        }
        return null;
    }

    /** Lower-case hex SHA-256 of the UTF-8 password: what the console stores and is sent. */
    public final String hashPassword(String password) {
        Intrinsics.checkNotNullParameter(password, "password");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Platform does not support sha-256");
        }
    }
}
