/*
 * Runs a Bluetooth LE link to a recorder: it connects, requests a 247-byte MTU, discovers
 * services, confirms bonding, requests the 2M PHY and then enables command notifications and
 * starts the command manager. Each step is started from the previous step's GATT callback, mostly
 * posted to the main looper. Outgoing commands pass through commandManager, which hands bytes to
 * sendBytes. sendBytes splits them into writeQueue, and onCharacteristicWrite drains that queue
 * one chunk per completed write. Incoming notifications are routed by characteristic UUID to
 * commandManager or streamManager. Teardown goes through disconnectDevice, which stops both
 * managers, resets state, closes the GATT and clears the recorder address.
 */
package com.talrorex.mobile.bluecomm;

import app.protocol.CodeFourCommand;
import app.protocol.CodeOneCommand;
import app.protocol.CodeThreeCommand;
import app.protocol.FileNameCommand;
import app.protocol.IntPairCommand;
import app.protocol.LabelCommand;
import app.protocol.PinCommand;
import app.protocol.RawDataCommand;
import app.protocol.TimestampCommand;
import app.protocol.ValueCommand;

import app.serial.DataThreadHandler;

import app.device.AppLog;

import logging.Logger;

import androidx.core.content.ContextCompat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Service to manage Bluetooth LE communications
 */
public final class DeviceLeCommService extends DeviceCommServiceBase {
    public static final Companion Companion = new Companion();

    /**
     * The service must expose both characteristics below, or discovery is treated as a failed
     * connection. Commands and their replies use the first one, and streamed data arrives on the
     * second.
     */
    private static final UUID serviceUuid = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");
    private static final UUID cmdCharacteristicUuid = UUID.fromString("f3641401-00b0-4240-ba50-05ca45bf8abc");
    private static final UUID dataCharacteristicUuid = UUID.fromString("f3641402-00b0-4240-ba50-05ca45bf8abc");

    /**
     * The manufacturer name is read only as a step before PHY setup on unbonded devices.
     * onCharacteristicRead never looks at the value.
     */
    private static final UUID manufacturerNameUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when the connection reaches STATE_CONNECTED and nulled by closeGatt. Most methods treat
     * null as "no link" and return, fail or throw.
     */
    private BluetoothGatt bluetoothGatt;

    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;

    /**
     * Counts consecutive status-133 connection failures. startCmdManager resets it, and the fifth
     * failure resets it while tearing down.
     */
    private int retryCount = 0;
    /**
     * Set by disconnectRecorder when a data stream must be stopped first. stopDataStream and the
     * STATE_DISCONNECTED branch consult it, and disconnectDevice clears it.
     */
    private boolean disconnectRequested = false;

    /**
     * Set when the MTU request is posted and cleared by closeGatt.
     */
    private boolean mtuRequested = false;

    /**
     * Receives events from commandManager and supplies its transport. sendBytes is the only path
     * from a command to the radio.
     */
    private final CommandPacketManager.CommandCallback commandCallback = new CommandPacketManager.CommandCallback() {
        @Override
        public void onPinChallenge() {
            // Both flags are raised before publishing, so clients see a PIN-protected recorder
            // awaiting a PIN in a single state update.
            setPinRequested(true);
            setHasPin(true);
            publishServiceState();
            AppLog.INSTANCE.d("DeviceLeCommService: CommandManagerCallback: needsPin");
        }

        @Override
        public void onAuthResult(boolean status) {
            AppLog.INSTANCE.d("DeviceLeCommService: setAuthStatus: " + status);
            // A failed authentication clears the connected flag. That lets a later startCmdManager
            // run the session start again.
            setRecorderConnected(status);
            setPinSent(false);
            if (status) {
                setLoggedIn(true);
                commandManager.getDeviceName();
                int[] version = commandManager.getDeviceVersion();
                if (version != null && version.length >= 3) {
                    // Serial and version are persisted only when the version has at least three
                    // parts. For example, {2, 1, 0} stores major 2, minor 1 and patch 0, and a
                    // two-part or null version stores nothing.
                    getSharedPreferences("device.conn", Context.MODE_PRIVATE).edit()
                            .putString("device.serial", commandManager.getDeviceName())
                            .putInt("device.major", version[0])
                            .putInt("device.minor", version[1])
                            .putInt("device.patch", version[2])
                            .apply();
                }
            }
            publishServiceState();
        }

        @Override
        public void onDeviceError(String msg) {
            Bundle data = new Bundle();
            data.putString("error", msg);
            broadcastToClients(6, -1, -1, data);
            // The error is broadcast before the teardown, because disconnectDevice resets the
            // service state.
            disconnectDevice();
        }

        @Override
        public void onStreamStarted() {
            Logger.INSTANCE.i("establishDataConnection");
            AppLog.INSTANCE.d("DeviceLeCommService: CommandManagerCallback: establishDataConnection");
            // startStreamManager checks isStarted, so a repeated stream-started event does not
            // start the manager twice.
            startStreamManager();
            publishServiceState();
        }

        @Override
        public void onStreamStopped() {
            Logger.INSTANCE.d("onStreamStop()");
            AppLog.INSTANCE.d("DeviceLeCommService: CommandManagerCallback: onStreamStop");
            stopDataStream();
        }

        @Override
        public boolean sendBytes(byte[] data) {
            // Refuses a new payload while chunks of a previous one are still queued, so two
            // payloads never interleave. The false result tells the caller nothing was sent.
            if (bluetoothGatt == null || cmdCharacteristic == null || !writeQueue.isEmpty()) return false;

            // Split the payload into chunks that fit the requested MTU
            for (int i = 0; i < data.length; i += 244) {
                // 244 is the 247-byte MTU requested on connect minus the 3-byte ATT header. For
                // example, a 500-byte payload becomes chunks of 244, 244 and 12 bytes.
                writeQueue.add(Arrays.copyOfRange(data, i, Math.min(i + 244, data.length)));
            }

            // Only the first chunk is written here. onCharacteristicWrite sends each following
            // chunk when the previous write completes.
            cmdCharacteristic.setValue((byte[]) writeQueue.poll());
            boolean result = bluetoothGatt.writeCharacteristic(cmdCharacteristic);
            // On a refused write the remaining chunks are dropped, so the isEmpty check above does
            // not block every later payload.
            if (!result) writeQueue.clear();
            return result;
        }
    };
    private final CommandPacketManager commandManager = new CommandPacketManager(commandCallback);
    private final DataThreadHandler streamManager = new DataThreadHandler();

    /**
     * Holds the pending byte[] chunks of the one command payload in flight. It is filled by
     * sendBytes and drained by onCharacteristicWrite.
     */
    private final BlockingQueue writeQueue = new LinkedBlockingQueue();
    /**
     * Drives the connection sequence. Each callback starts the next step: connect, MTU, service
     * discovery, bonding check, PHY, then command notifications.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Various callback methods defined by the BLE API.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.INSTANCE.d("onConnectionStateChange status: " + status + " newState: " + newState);

            // 133 is the generic GATT error status
            if (status == 133) {
                // Runs on the main looper. The return skips the newState switch for this event.
                // The counter reaches 1 to 4 on the first four failures since a session last
                // started, and each of those triggers a reconnect. The fifth failure resets it,
                // tears down and reports the error.
                new Handler(getMainLooper()).post(() -> {
                    closeGatt(); // Attempt cleaning up old connection.
                    retryCount++;
                    if (retryCount < 5) {
                        AppLog.INSTANCE.d("DeviceLeCommService: onConnectionStateChange: retrying: " + retryCount);
                        reconnect();
                    } else {
                        retryCount = 0;
                        disconnectDevice();

                        Bundle data = new Bundle();
                        data.putString("error", "Undefined bluetooth error");
                        broadcastToClients(6, -1, -1, data);
                    }
                });

                return;
            }

            // Reached only for events whose status is not 133.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    Logger.INSTANCE.i("Connecting to GATT server.");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // The GATT handle is stored only on connect, so a failed or refused connection
                    // leaves it null.
                    bluetoothGatt = gatt;
                    Logger.INSTANCE.i("Requesting MTU with status: %d", status);
                    mtuRequested = true;
                    new Handler(getMainLooper()).post(() -> {
                        // A 247-byte MTU yields the 244-byte payload that sendBytes uses as its
                        // chunk size.
                        gatt.requestMtu(247);
                    });
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Logger.INSTANCE.i("Disconnected from GATT server.");
                    // A requested disconnect in online mode only closes the GATT. Any other drop
                    // runs the full teardown, and a timeout status also tells clients why.
                    if (disconnectRequested && isOnlineMode()) {
                        closeGatt();
                    } else {
                        disconnectDevice();
                        // 8 is the connection timeout status
                        if (status == 8) {
                            Bundle data = new Bundle();
                            data.putString("error", "Bluetooth timed out");
                            broadcastToClients(6, -1, -1, data);
                        }
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Logger.INSTANCE.i("Disconnecting from GATT server.");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            AppLog.INSTANCE.d("DeviceLeCommService: onServicesDiscovered");

            // A missing service leaves both characteristics null, which takes the failure branch
            // below.
            BluetoothGattService service = gatt.getService(serviceUuid);
            cmdCharacteristic = service != null ? service.getCharacteristic(cmdCharacteristicUuid) : null;
            dataCharacteristic = service != null ? service.getCharacteristic(dataCharacteristicUuid) : null;

            if (cmdCharacteristic != null && dataCharacteristic != null) {
                // A bonded device, or one without the device information service, goes straight
                // to PHY setup. Otherwise the manufacturer name is read, and onCharacteristicRead
                // moves on only if the device is bonded by then.
                BluetoothGattService deviceService = gatt.getService(deviceInfoServiceUuid);
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED || deviceService == null) {
                    confirmBonding(gatt);
                } else {
                    BluetoothGattCharacteristic charac = deviceService.getCharacteristic(manufacturerNameUuid);
                    gatt.readCharacteristic(charac);
                }
            } else {
                Logger.INSTANCE.e("cmdBLE or dataBLE is null");
                // The broken GATT is closed before reconnecting, and the reconnect is skipped when
                // the user asked to disconnect.
                closeGatt();
                // Trying to reconnect
                if (!disconnectRequested) reconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Logger.INSTANCE.d("onCharacteristicRead " + status + " " + characteristic.getUuid());
            AppLog.INSTANCE.d("DeviceLeCommService: onCharacteristicRead: " + characteristic.getUuid());
            super.onCharacteristicRead(gatt, characteristic, status);

            // An unbonded device goes no further from here. The sequence stalls until the link is
            // redone.
            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                confirmBonding(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.INSTANCE.d("onCharacteristicWrite %d %s, queue size: %d", status, characteristic.getUuid(), writeQueue.size());
            super.onCharacteristicWrite(gatt, characteristic, status);
            AppLog.INSTANCE.d("DeviceLeCommService: onCharacteristicWrite: " + (characteristic.getUuid().equals(cmdCharacteristic != null ? cmdCharacteristic.getUuid() : null) ? "CmdCharacteristic" : characteristic.getUuid()));

            // Only writes to the command characteristic feed the chunk queue.
            if (characteristic.getUuid().equals(cmdCharacteristicUuid)) {
                if (!writeQueue.isEmpty()) {
                    // Each completion pulls the next chunk, so chunks go out strictly one at a
                    // time in queue order.
                    if (cmdCharacteristic != null)
                        cmdCharacteristic.setValue((byte[]) writeQueue.poll());
                    gatt.writeCharacteristic(cmdCharacteristic);
                } else {
                    // Runs once the last chunk of a payload has been written.
                    disableBatteryNotification();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            AppLog.INSTANCE.d("DeviceLeCommService: onCharacteristicChanged: " + (characteristic.getUuid().equals(cmdCharacteristic != null ? cmdCharacteristic.getUuid() : null) ? "CmdCharacteristic" : characteristic.getUuid()));

            byte[] value = characteristic.getValue();
            // Routing is by UUID, and notifications from any other characteristic are ignored.
            if (characteristic.getUuid().equals(cmdCharacteristicUuid)) {
                commandManager.addResponse(value);
            } else if (characteristic.getUuid().equals(dataCharacteristicUuid)) {
                streamManager.addResponse(value);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            AppLog.INSTANCE.d("DeviceLeCommService: onMtuChanged");
            Logger.INSTANCE.d("onMtuChanged " + status + " : " + mtu);
            super.onMtuChanged(gatt, mtu, status);
            // Discovery starts after the MTU exchange whatever its status, so a refused MTU does
            // not stop the sequence.
            new Handler(getMainLooper()).post(() -> {
                Logger.INSTANCE.i("Attempting to start service discovery:");
                gatt.discoverServices();
            });
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            AppLog.INSTANCE.d("DeviceLeCommService: onPhyUpdate");
            new Handler(getMainLooper()).post(() -> {
                // The command manager starts only while the link and the command characteristic
                // are still present. startCmdManager's own guard stops a repeated PHY update from
                // restarting the session.
                if (bluetoothGatt != null && bluetoothAdapter != null && cmdCharacteristic != null)
                    enableCommandManager();
            });
        }
    };

    /**
     * Requests the 2M PHY for both directions. onPhyUpdate picks up the sequence from there.
     */
    private void confirmBonding(BluetoothGatt gatt) {
        AppLog.INSTANCE.d("DeviceLeCommService: bondingConfirmed");
        new Handler(getMainLooper()).post(() -> {
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        });
    }

    private void enableCommandManager() {
        AppLog.INSTANCE.d("DeviceLeCommService: enableCommandManager");
        try {
            // Spins until the stack accepts the request. A null GATT, adapter or characteristic
            // throws and ends the loop, and startCmdManager still runs afterwards.
            while (!setNotificationEnabled(cmdCharacteristic, true)) {
            }
        } catch (GattNotInitializedException e) {
            e.printStackTrace();
        }
        startCmdManager();
    }

    /**
     * Writes the disable value to the battery characteristic's descriptors unless every descriptor
     * already holds it. Returns at once when the characteristic has no descriptors. This runs
     * after the last chunk of every command payload is written.
     */
    private void disableBatteryNotification() {
        BluetoothGattService batteryService = bluetoothGatt != null ? bluetoothGatt.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")) : null;
        BluetoothGattCharacteristic batteryCharac = batteryService != null ? batteryService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")) : null;

        if (batteryCharac != null) {
            List<BluetoothGattDescriptor> descriptors = batteryCharac.getDescriptors();
            if (descriptors != null) {
                if (descriptors.isEmpty()) return;
                // Ends true only if every descriptor already holds the disable value. The first
                // mismatch sets it false and stops the scan.
                boolean isDisabled = false;
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        isDisabled = false;
                        break;
                    }
                    isDisabled = true;
                }

                if (isDisabled) return;
            }
        }
        AppLog.INSTANCE.d("DeviceLeCommService: disableBatteryNotification");
        // The loop makes at most 50 attempts: i is 1 after the first try, and the loop stops when
        // i reaches 50. A null characteristic throws on the first attempt and the catch ends it.
        int i = 0;
        try {
            do {
                i++;
            } while (!setNotificationEnabled(batteryCharac, false) && i < 50);
        } catch (GattNotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized together with startStreamManager, so concurrent callbacks cannot start the
     * session twice.
     */
    private synchronized void startCmdManager() {
        AppLog.INSTANCE.d("DeviceLeCommService: startCmdManager: " + isRecorderConnected());
        // The recorder-connected flag set below (and kept by onAuthResult only on success) keeps a
        // later PHY update from restarting the session.
        if (isRecorderConnected()) return;
        retryCount = 0;

        if (cmdCharacteristic != null)
            cmdCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        // Marked connected before commandManager.start. onAuthResult later overwrites the flag
        // with the authentication result.
        setRecorderConnected(true);
        setRecording(false);

        commandManager.start();
        startServiceForeground();
    }

    private synchronized void startStreamManager() {
        // The started check makes repeated stream-start events harmless, and only a real start
        // raises the data-connected flag.
        if (!streamManager.isStarted()) {
            streamManager.start();
            setDataConnected(true);
        }
    }

    /**
     * Order matters: data notifications are turned off first, then the stream manager stops, then
     * the flag is cleared. A deferred disconnect completes only after all three.
     */
    private void stopDataStream() {
        try {
            while (!setNotificationEnabled(dataCharacteristic, false)) {
            }
        } catch (GattNotInitializedException e) {
            e.printStackTrace();
        }

        if (streamManager.isStarted()) streamManager.stop();
        setDataConnected(false);
        if (disconnectRequested) disconnectDevice();
        publishServiceState();
    }

    private void initBluetoothAdapter() {
        // A missing manager leaves the adapter null, and connectGatt then returns without
        // connecting.
        final BluetoothManager btManager = ContextCompat.getSystemService(this, BluetoothManager.class);
        bluetoothAdapter = btManager != null ? btManager.getAdapter() : null;
    }

    @Override
    protected void connectDevice(String address, int dataPort, int cmdPort, boolean onlineMode) {
        super.connectDevice(address, dataPort, cmdPort, onlineMode);
        // The adapter must be set before connectGatt, which returns early while it is null.
        initBluetoothAdapter();
        connectGatt(address);
    }

    @Override
    protected void onRawData(byte[] packet) {
        commandManager.issueCommand(new RawDataCommand(packet));
    }

    public void disconnectGatt() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.INSTANCE.w("BluetoothAdapter not initialized");
            return;
        }

        if (bluetoothGatt != null) bluetoothGatt.disconnect();
    }

    public void reconnect() {
        AppLog.INSTANCE.d("DeviceLeCommService: reconnect");
        Logger.INSTANCE.i("Connection drop or an unknown error has occurred, reconnecting");
        // Reuses the stored address, so a reconnect after disconnectDevice has cleared it does
        // nothing.
        connectGatt(getRecorderAddress());
    }

    /**
     * Throws when the GATT, the adapter or the characteristic is null. Returns false when the
     * stack refuses the request, so callers can retry. Sets the enable or disable value on every
     * descriptor of the characteristic and writes it to the client configuration descriptor.
     */
    public boolean setNotificationEnabled(BluetoothGattCharacteristic characteristic,
                                          boolean isToEnable) throws GattNotInitializedException {
        AppLog.INSTANCE.d("DeviceLeCommService: setCharacteristicNotification " + (characteristic != null ? characteristic.getUuid() : "") + " to " + isToEnable);
        if (bluetoothGatt == null || bluetoothAdapter == null ||
                characteristic == null) {
            AppLog.INSTANCE.d("DeviceLeCommService: setCharacteristicNotification: gatt: " +
                    (bluetoothGatt == null) + ", bluetoothAdapter: " + (bluetoothAdapter == null) +
                    ", characteristic: " + (characteristic == null));
            Logger.INSTANCE.w("BluetoothAdapter not initialized");
            throw new GattNotInitializedException();
        }

        // The local registration comes first. If it is refused, no descriptor is written.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, isToEnable)) {
            Logger.INSTANCE.d("notifying error");
            return false;
        }

        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptors) {
            descriptor.setValue(isToEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Only this descriptor is written to the device; the other descriptors just get the
            // value set locally.
            if (!descriptor.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))) continue;
            if (!bluetoothGatt.writeDescriptor(descriptor)) {
                Logger.INSTANCE.d("Descriptor error");
                return false;
            }
        }

        return true;
    }

    @Override
    protected void setFriendlyName(String name) {
        commandManager.issueCommand(new LabelCommand(name));
    }

    @Override
    protected void setImpedanceTestLevel(int intValue) {
        commandManager.issueCommand(new ValueCommand(intValue));
    }

    @Override
    protected void startRecording() {
        commandManager.issueCommand(new CodeThreeCommand());
    }

    @Override
    protected void startStreaming() {
        AppLog.INSTANCE.d("DeviceLeCommService: startStream");
        Logger.INSTANCE.i("startStream called");
        try {
            // Data notifications are enabled before the start command is issued, so packets are
            // not lost once the device starts streaming.
            while (!setNotificationEnabled(dataCharacteristic, true)) {
            }
            commandManager.issueCommand(new IntPairCommand(0, 1));
        } catch (GattNotInitializedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void stopRecording() {
        commandManager.issueCommand(new CodeFourCommand());
    }

    @Override
    protected void stopStreaming() {
        AppLog.INSTANCE.d("DeviceLeCommService: stopStream");
        Logger.INSTANCE.d("Stopping the stream");
        commandManager.issueCommand(new CodeOneCommand());
    }

    @Override
    protected void syncClock() {
        commandManager.issueCommand(new TimestampCommand(0L));
    }

    @Override
    protected void disconnectDevice() {
        AppLog.INSTANCE.w("DeviceLeCommService: disconnectIfConnected");
        // A cleared address marks an already torn-down session, so repeated calls from several
        // failure paths do nothing.
        if (getRecorderAddress() == null) {
            return;
        }

        Logger.INSTANCE.d("disconnect()");

        // Both managers stop before the GATT is disconnected and closed, so neither is fed by a
        // closing link.
        commandManager.stop();
        streamManager.stop();

        stopForegroundService();
        resetState();

        disconnectGatt();
        closeGatt();

        // Clearing the address and the disconnect flag leaves the service ready for a fresh
        // connectDevice.
        setRecorderAddress(null);
        disconnectRequested = false;
    }

    @Override
    protected void disconnectRecorder() {
        Logger.INSTANCE.d("disconnectRecorder: " + isRecorderConnected() + " " + isDataConnected());
        AppLog.INSTANCE.d("DeviceLeCommService: disconnectRecorder: " + isRecorderConnected() + " " + isDataConnected());
        // With the data stream connected, the disconnect is deferred. Online mode stops the data
        // stream directly. Otherwise the stop command goes to the recorder, and onStreamStopped
        // later calls stopDataStream, which completes the disconnect.
        if (isDataConnected()) {
            disconnectRequested = true;
            if (isOnlineMode()) {
                stopDataStream();
            } else {
                stopStreaming();
            }
        } else {
            // With no data stream running, there is nothing to stop first, so the base class
            // disconnect runs at once.
            super.disconnectRecorder();
        }
    }

    @Override
    protected void onGetFile(String fileName) {
        commandManager.issueCommand(new FileNameCommand(fileName));
    }

    @Override
    protected void onCustomCommand(int command, int arg1, Bundle data) {
        switch (command) {
            case 113:
                // A missing pin defaults to the empty string, and the "recorder has a PIN" flag is
                // set only for a non-empty pin.
                String pin = data.getString("pin", "");
                commandManager.issueCommand(new PinCommand(pin));
                setHasPin(pin.length() != 0);
                publishServiceState();
                break;
            case 112:
                // Unlike the case above there is no default, so a missing key passes null.
                String pin2 = data.getString("pin");
                commandManager.sendPinResponse(pin2);
                setPinRequested(false);
                // The sent flag stays set until onAuthResult clears it.
                setPinSent(true);
                publishServiceState();
                break;
            default:
                break;
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void closeGatt() {
        Logger.INSTANCE.d("closing GATT");

        // The flag is reset so the next connection starts the MTU step from scratch.
        mtuRequested = false;

        if (bluetoothGatt != null) bluetoothGatt.close();
        // Nulling the handle is what later code checks to see that there is no link.
        bluetoothGatt = null;
    }

    public void connectGatt(String address) {
        AppLog.INSTANCE.d("DeviceLeCommService: connectGatt: " + address);
        if (bluetoothAdapter == null
                || address == null) {
            Logger.INSTANCE.w("BluetoothAdapter not initialized or unspecified address.");
            return;
        }

        // The existing handle is asked to reconnect, and execution then continues to open a new
        // connection as well.
        if (address.equals(getRecorderAddress()) && bluetoothGatt != null) {
            Logger.INSTANCE.d("Trying to use an existing bluetoothGatt for connection.");
            if (bluetoothGatt == null) {
                return;
            }
            bluetoothGatt.connect();
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.INSTANCE.w("Device not found.  Unable to connect.");
            return;
        }

        // The address is recorded before the connection opens, so reconnect can reach the same
        // device after a failure.
        setRecorderAddress(address);
        new Handler(getMainLooper()).post(() -> openGattConnection(device, this));
    }

    private static void openGattConnection(BluetoothDevice device, DeviceLeCommService service) {
        Logger.INSTANCE.i("connect gatt");
        // autoConnect is false and the LE transport is forced. Every event from this connection
        // goes to gattCallback.
        device.connectGatt(service, false, service.gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Thrown by setNotificationEnabled when there is no link. Callers catch it to leave their
     * retry loops.
     */
    private static final class GattNotInitializedException extends Exception {
        public GattNotInitializedException() {
            super("Bluetooth Gatt has not been initialized");
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
