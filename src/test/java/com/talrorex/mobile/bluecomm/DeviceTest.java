/*
 * Exercises the Bluetooth communication layer under Robolectric with a DeviceServiceClient bound
 * to a service built by Robolectric. The client is driven against the demo recorder, against a BLE
 * recorder peer answering a GATT connection interceptor, and against a console peer served through
 * a shadow of BluetoothDevice's RFCOMM sockets. waitFor polls by idling the main looper and
 * sleeping, so both background threads and main-looper callbacks advance. Results are read from
 * shared singletons (SignalManager, DeviceStateSync, FileTransferCache, DeviceStreamParser) and
 * from the listener's service-state bits. hasSamples, serveGatt and ShadowRfcommDevice are public
 * and static because DeviceListTest uses them too.
 */
package com.talrorex.mobile.bluecomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.device.AesCipher;
import app.device.DeviceStreamParser;
import app.device.DeviceFileRequest;
import app.device.FileTransfer;
import app.protocol.CodeFourCommand;
import app.sensor.Channel;
import app.sensor.ConsoleStatus;
import app.sensor.NoxDevice;
import app.sensor.Packet;
import app.serial.DeviceServiceClient;
import app.signal.DeviceStateSync;
import app.signal.FileTransferCache;
import app.signal.FileTransferCache.FileState.TransitState;
import app.signal.SignalManager;

import device.packet.CommandResultPacket;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.text.Charsets;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import peer.BleRecorderPeer;
import peer.ConsolePeer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * The transfer callbacks fill these from other threads; they stay null until then, which
     * waitFor polls for.
     */
    private byte[][] received;
    private TransitState[] sent;

    /** The service's messages reach the client on the main looper; the demo recorder runs on its own threads. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 50 ms looper time plus 50 ms of real sleep, about 20 s of sleep
        // in all, before the final check fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A client of a service created as Robolectric does not create it on bind. */
    private DeviceServiceClient client(Class<? extends DeviceCommServiceBase> type, DeviceServiceClient.ServiceListener listener) {
        // Grants Bluetooth permissions, creates the service and registers its binder under its
        // component, so the new client's bind reaches this instance.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        DeviceCommServiceBase service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        return new DeviceServiceClient(app, listener);
    }

    public static boolean hasSamples(int channelId) {
        Channel channel = SignalManager.instance.getChannel(channelId);
        // True only when the channel exists, has at least one series, and its first series holds
        // more than 100 samples, so one packet is not enough.
        return channel != null && channel.getSamples().getCount() > 0 && channel.getSamples().getSeries(0).getSampleCount() > 100;
    }

    @Test
    public void demoRecorderThroughTheService() throws Exception {
        DeviceServiceClient.ServiceListener listener = new DeviceServiceClient.ServiceListener() {
        };
        DeviceServiceClient client = client(DeviceCommunicationService.class, listener);
        FileTransferCache cache = FileTransferCache.instance;

        // login: device info, login prompt, password challenge and its response
        client.connect(NoxDevice.helper.createDemoDevice().getBda(), false);
        // The service state is a set of bits; this polls until bit 16 is among them.
        waitFor(() -> (listener.getServiceState() & 16) > 0);

        // a command and its result, then the device state that shows it
        client.setFriendlyName("Bedroom");
        // The last state is null until the first report, so it is checked before its name is read.
        waitFor(() -> DeviceStateSync.instance.getLastDeviceState() != null && "Bedroom".equals(DeviceStateSync.instance.getLastDeviceState().name));

        // a file uploaded in chunks, then fetched back from the recorder (a file it never got fails)
        String xml = "<Patient><Name>Jane Doe</Name></Patient>";
        // The file is stored AES-encrypted as ASCII text; for the one name sent, the callback's
        // states must be a single Done.
        cache.uploadFile(AesCipher.encrypt(xml).getBytes(Charsets.US_ASCII), "PATINF.NPF");
        new FileTransfer(new String[]{"PATINF.NPF"}, new FileTransfer.Callback() {
            @Override
            public void onTransferStarted(String[] filenames) {
            }

            @Override
            public void onTransferFinished(String[] filenames, TransitState[] transitStates, boolean saved) {
                sent = transitStates;
            }
        }, false).start();
        waitFor(() -> sent != null);
        assertArrayEquals(new TransitState[]{TransitState.Done}, sent);
        // Flushing between upload and request means the contents compared below come back through
        // requestFile, not from the upload.
        cache.flushAll();
        String[] names = {"PATINF.NPF", "NOSUCH.INI"};
        for (String name : names) {
            // Each name is requested through the client before DeviceFileRequest gathers them. The
            // received array follows the names' order, so index 0 is the uploaded file and index 1
            // is the unknown one, which is null.
            cache.requestFile(client, name);
        }
        new DeviceFileRequest(names, (filenames, fileContents) -> received = fileContents).start();
        waitFor(() -> received != null);
        assertEquals(xml, AesCipher.decrypt(new String(received[0], Charsets.US_ASCII)));
        assertNull(received[1]);

        // streaming: channel info and channel data arrive in SignalManager
        client.sendStartStream();
        // Waits for bit 8 of the state, then for channel 1 to fill with samples.
        waitFor(() -> (listener.getServiceState() & 8) > 0);
        waitFor(() -> hasSamples(1));
        assertEquals("EEG-F3", SignalManager.instance.getChannel(1).getSignalType().toString());

        // a graceful disconnect ends the connection
        client.sendDisconnect();
        // A state of zero means no bit is left set after the disconnect.
        waitFor(() -> listener.getServiceState() == 0);
    }

    /** An A1s: DeviceLeCommService over GATT, answered by the BLE recorder stand-in. */
    @Test
    public void bleRecorderThroughGatt() throws Exception {
        DeviceServiceClient.ServiceListener listener = new DeviceServiceClient.ServiceListener() {
        };
        DeviceServiceClient client = client(DeviceLeCommService.class, listener);
        String address = "00:11:22:33:44:66";
        // The array is empty until the app opens a GATT connection, when the interceptor stores it
        // for the closed check below.
        BluetoothGatt[] connection = serveGatt(app, address);

        client.connect(address, true);
        waitFor(() -> (listener.getServiceState() & 1) > 0);
        client.sendStartStream();
        waitFor(() -> hasSamples(6));
        assertEquals("ECG", SignalManager.instance.getChannel(6).getSignalType().toString());
        client.sendDisconnect();
        waitFor(() -> listener.getServiceState() == 0 && shadowOf(connection[0]).isClosed());

        // one that is not bonded and has no device information service connects too
        String unbonded = "00:11:22:33:44:67";
        serveGatt(app, unbonded);
        // serveGatt marks the device bonded, so the bond state is overwritten afterwards to make
        // this one unbonded.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(unbonded)).setBondState(BluetoothDevice.BOND_NONE);
        client.connect(unbonded, true);
        waitFor(() -> (listener.getServiceState() & 1) > 0);
        client.sendDisconnect();
        waitFor(() -> listener.getServiceState() == 0);
    }

    /** A bonded A1s at this address: its GATT connection is answered by the BLE recorder stand-in. */
    public static BluetoothGatt[] serveGatt(Application app, String address) {
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BleRecorderPeer recorder = new BleRecorderPeer();
        BluetoothGatt[] connection = new BluetoothGatt[1];
        // Each call uses a new BleRecorderPeer. On connect, the interceptor stores the connection,
        // offers the peer's service for discovery and allows notifications on each of its
        // characteristics. It then wraps the app's callback so the peer sees and answers the
        // traffic, and finally reports the connection as made.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            connection[0] = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(recorder.getService());
            for (BluetoothGattCharacteristic characteristic : recorder.getService().getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
            shadow.setGattCallback(recorder.attach(gatt, shadow.getGattCallback()));
            shadow.notifyConnection(address);
        });
        return connection;
    }

    /** The app's RFCOMM sockets, each served by the console stand-in. */
    @Implements(BluetoothDevice.class)
    public static class ShadowRfcommDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates the shadow itself; a test sets it before any socket
         * is created.
         */
        public static ConsolePeer console;

        @Implementation
        protected BluetoothSocket createRfcommSocket(int port) {
            // Each socket gets a new instance whose shadow streams go to the peer: it reads what
            // the app writes from the output sink and writes replies into the input feeder.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = shadowOf(socket);
            console.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }
    }

    /** A C1: its JSON requests on port 3, answered by the console stand-in. */
    @Test
    public void bleCommandKeysWrapPast255() {
        // The callback accepts every send and ignores every event, so only the manager's key
        // handling is tested.
        CommandPacketManager manager = new CommandPacketManager(new CommandPacketManager.CommandCallback() {
            public boolean sendBytes(byte[] data) { return true; }
            public void onStreamStarted() {}
            public void onStreamStopped() {}
            public void onPinChallenge() {}
            public void onAuthResult(boolean result) {}
            public void onDeviceError(String message) {}
        });
        // The loop runs 257 rounds, taking the keys past 255: rounds 256 and 257 are answered with
        // keys 0 and 1. Each new command must still be sent after the previous result.
        for (int key = 1; key <= 257; key++) {
            manager.issueCommand(new CodeFourCommand());
            assertTrue("command with key " + key % 256 + " is sent", manager.tryProcess());
            manager.process(new CommandResultPacket(4, key % 256, 0));
        }
    }

    @Test
    @Config(shadows = ShadowRfcommDevice.class)
    public void consoleThroughTheService() throws Exception {
        String address = "00:11:22:33:44:77";
        ShadowRfcommDevice.console = new ConsolePeer(address);
        JSONObject[] reply = new JSONObject[1];
        DeviceServiceClient.ServiceListener listener = new DeviceServiceClient.ServiceListener() {
            @Override
            public void onConsoleResponse(int requestID, int responseCode, JSONObject data) {
                // Only a response code of 0 keeps the data; any other code clears the reply.
                reply[0] = responseCode == 0 ? data : null;
            }
        };
        DeviceServiceClient client = client(DeviceCommunicationService.class, listener);

        client.consolePair(address);
        // Polls until bit 0x20000 of the state is set, and later until it is clear again.
        waitFor(() -> (listener.getServiceState() & 0x20000) > 0);
        client.sendConsoleCommand(Packet.companion.createPacket(1, new JSONObject(), "user", ""));
        waitFor(() -> reply[0] != null);
        assertEquals("Console", ConsoleStatus.companion.fromJson(reply[0]).getFriendlyName());
        // The command endpoint listed in the status reply must name the console's own address, on
        // port 2.
        DeviceStreamParser.BluetoothEndpoint commands = DeviceStreamParser.instance.findBluetoothEndpoint(reply[0], "NOX-V2-CMD");
        assertEquals(address, commands.address);
        assertEquals(2, commands.port);
        client.consoleDisconnect();
        waitFor(() -> (listener.getServiceState() & 0x20000) == 0);
    }

    @Test
    public void bleAdvertisingBecomesADevice() {
        // BLE support, permissions and an enabled adapter are set before startScan so that it
        // registers its scan callbacks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDiscoveryService service = Robolectric.buildService(BluetoothDiscoveryService.class).create().get();
        service.startScan();

        // manufacturer data of company 1019: type, status, firmware build, serials, nick
        byte[] c1 = {26, (byte) 0xFF, (byte) 0xFB, 0x03, 1, 6, 0, 12, 0, 0x39, 0x30, 0, 0, 0x15, (byte) 0xCD, 0x5B, 0x07,
                'W', 'a', 'r', 'd', ' ', '3', 0, 0, 0, 0};
        byte[] a1s = concat(new byte[]{16, (byte) 0xFF, (byte) 0xFB, 0x03, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                new byte[]{18, 9}, "A1S_Bedside_20123".getBytes(Charsets.UTF_8), new byte[]{0, 0});
        // Both results go to every callback the scanner holds, with callback type 1,
        // ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(c1), -60, 0));
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), ScanRecord.parseFromBytes(a1s), -60, 0));
        }

        // The list follows the order the results arrived in: the console first, the recorder
        // second.
        List<NoxDevice> devices = service.getDeviceLiveData().getValue();
        assertNotNull(devices);
        assertEquals(2, devices.size());
        NoxDevice console = devices.get(0);
        assertEquals(NoxDevice.DeviceType2.C1, console.getDeviceType());
        assertEquals("Ward 3", console.getNick());
        assertEquals(12345, console.getDeviceSerial());
        assertEquals(123456789, console.getRecorderSerial());
        assertEquals(6, console.getStatusMask());
        NoxDevice recorder = devices.get(1);
        assertEquals(NoxDevice.DeviceType2.A1s, recorder.getDeviceType());
        // The recorder's nick and serial come from the text of its local name,
        // "A1S_Bedside_20123".
        assertEquals("Bedside", recorder.getNick());
        assertEquals(20123, recorder.getDeviceSerial());
    }

    private static byte[] concat(byte[]... parts) {
        // Joins the parts in argument order into one array; no parts gives an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
