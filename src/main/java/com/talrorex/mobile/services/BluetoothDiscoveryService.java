/*
 * Finds nearby devices by running classic Bluetooth discovery and a BLE scan side by side. Each
 * result becomes a NoxDevice, is stored in the devices map under its address, and is broadcast to
 * the rest of the app. Other components drive the service with private command broadcasts for
 * start scan, stop scan and enable Bluetooth. They hear back through the actions in the public
 * filters, which they subscribe to with registerFilters. onCreate sets up the adapter, scanner and
 * receivers that startScan and the receivers depend on. The pairing receiver answers PIN requests
 * only for devices stored in the map during the current scan.
 */
package com.talrorex.mobile.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AdRecord;
import unnamed.Logger;
import unnamed.MainRecord;
import unnamed.NoxDevice;
import unnamed.SecondaryRecord;

public class BluetoothDiscoveryService extends Service {

    /**
     * Each filter holds exactly one action, read back with getAction(0) when the service
     * broadcasts it. Clients register for all six at once through registerFilters.
     */
    public static final IntentFilter ENABLE_BT_FILTER = new IntentFilter("BluetoothDiscoveryService.enable.bt");
    public static final IntentFilter BLE_NOT_SUPPORTED_FILTER = new IntentFilter("BluetoothDiscoveryService.ble.not.supported");
    public static final IntentFilter BT_NOT_SUPPORTED_FILTER = new IntentFilter("BluetoothDiscoveryService.bt.not.supported");
    public static final IntentFilter SCAN_START_FILTER = new IntentFilter("BluetoothDiscoveryService.bt.scan.start");
    public static final IntentFilter SCAN_STOP_FILTER = new IntentFilter("BluetoothDiscoveryService.bt.scan.stop");
    public static final IntentFilter DEVICE_INFO_FILTER = new IntentFilter("BluetoothDiscoveryService.device.info");
    /**
     * Keyed by device address, so a later report for the same address replaces the earlier entry.
     * Insertion order keeps the order of first discovery. startScan clears the map at the start of
     * each new discovery.
     */
    public final Map<String, NoxDevice> devices = new LinkedHashMap<>();
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Logger.debug("BLE onScanResult length: %d", results.size());
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.debug("BLE onScanFailed: %d", errorCode);
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Only the raw advertisement bytes are used. Results without a scan record are
            // ignored, as are records with no decodable main record.
            if (result != null && result.getScanRecord() != null) {
                MainRecord mainRecord = findMainRecord(result.getScanRecord().getBytes());
                if (mainRecord == null) {
                    return;
                }

                if (mainRecord.type == NoxDevice.DeviceType.C1.getValue()) {
                    // C1 advertisements whose main record flags are 0 are dropped, so only C1
                    // devices with non-zero flags are published.
                    if (mainRecord.flags != 0) {
                        NoxDevice device = new NoxDevice.Builder(result.getDevice().getAddress(), NoxDevice.DeviceType.C1)
                                .setMajor(mainRecord.major)
                                .setFlags(mainRecord.flags)
                                .setMinor(mainRecord.minor)
                                .setSignal(mainRecord.signal)
                                .setBattery(mainRecord.battery)
                                .build();
                        publishDevice(device);
                    }
                } else if (mainRecord.type == NoxDevice.DeviceType.A1s.getValue()) {
                    // An A1s is published only if the same advertisement also carries a secondary
                    // record.
                    SecondaryRecord secondaryRecord = findSecondaryRecord(result.getScanRecord().getBytes());
                    String address = result.getDevice().getAddress();
                    if (secondaryRecord != null) {
                        // Only the first A1s advertisement per address in a scan session is
                        // published, because later ones find the address already in the map. A
                        // device seen first through classic discovery is not republished here
                        // either.
                        if (devices.get(address) == null) {
                            NoxDevice device = new NoxDevice.Builder(result.getDevice().getAddress(), NoxDevice.DeviceType.A1s)
                                    .setFlags(secondaryRecord.label)
                                    .setBattery(secondaryRecord.model)
                                    .build();
                            publishDevice(device);
                        }
                    }
                }
            }
        }
    };
    /**
     * Converts the system's discovery start and finish broadcasts into this service's own scan
     * start and stop actions. Named devices found by classic discovery are turned into NoxDevices
     * using the name-parsing helpers. Devices with no name are ignored.
     */
    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("onReceive!");
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.debug("ACTION_DISCOVERY_FINISHED");
                BluetoothDiscoveryService.this.sendBroadcast(new Intent("BluetoothDiscoveryService.bt.scan.stop"));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Logger.debug("ACTION_DISCOVERY_STARTED");
                BluetoothDiscoveryService.this.sendBroadcast(new Intent("BluetoothDiscoveryService.bt.scan.start"));
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Logger.debug("ACTION_FOUND");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getName() != null) {
                    NoxDevice myDevice = new NoxDevice.Builder(device.getAddress(), NoxDevice.typeFromName(device.getName()))
                            .setFlags(NoxDevice.flagsFromName(device.getName()))
                            .setSignal(NoxDevice.signalFromName(device.getName()))
                            .build();
                    publishDevice(myDevice);
                }
            }
        }
    };
    /**
     * Registered in onCreate with priority 999, so it receives the ordered pairing request ahead
     * of lower-priority receivers. abortBroadcast then stops delivery to them once a PIN has been
     * set.
     */
    public final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                Logger.debug("PAIRING REQUEST");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                // Only addresses stored during the current scan are handled. Any other device is
                // left to the system's normal pairing flow.
                NoxDevice nox = devices.get(device.getAddress());
                if (nox == null) {
                    return;
                }
                switch (nox.type) {
                    case A1s:
                        Logger.debug("PAIRING A1s");
                        // The A1s PIN is derived from the last four digits of the serial number
                        String pin = String.valueOf((nox.serial % 10000) + 256482);
                        device.setPin(pin.getBytes());
                        abortBroadcast();
                        break;
                    case A1:
                    case T3:
                        Logger.debug("PAIRING A1/T3");
                        String pin2 = "1234";
                        device.setPin(pin2.getBytes());
                        abortBroadcast();
                        break;
                    // C1 neither sets a PIN nor aborts, so the request continues to other
                    // receivers and the system dialog.
                    case C1:
                        Logger.debug("PAIRING C1");
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Listens for the three command actions, which onCreate registers as not exported where the
     * platform supports that.
     */
    public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BluetoothDiscoveryService.cmd.stop.scan":
                    Logger.debug("CMD_STOP_SCAN");
                    // Stopping covers both scan paths: classic discovery is cancelled, and the BLE
                    // scan is stopped only if a scanner was obtained.
                    getAdapter(BluetoothDiscoveryService.this).cancelDiscovery();
                    BluetoothLeScanner scanner = getScanner(BluetoothDiscoveryService.this);
                    if (scanner != null) {
                        scanner.stopScan(getScanCallback(BluetoothDiscoveryService.this));
                    }
                    break;
                case "BluetoothDiscoveryService.cmd.start.scan":
                    Logger.debug("CMD_START_SCAN");
                    startScan();
                    break;
                case "BluetoothDiscoveryService.cmd.enable.bt":
                    Logger.debug("CMD_ENABLE_BT");
                    getAdapter(BluetoothDiscoveryService.this).enable();
                    // enable() only starts the adapter turning on, so the scan is retried after
                    // 500 ms. If the adapter is still off by then, startScan broadcasts the
                    // enable-Bluetooth action again.
                    new Handler().postDelayed(() -> retryScan(), 500);
                    break;
                default:
                    break;
            }
        }

        private void retryScan() {
            BluetoothDiscoveryService.this.startScan();
        }
    };

    /**
     * Splits the advertisement into AD structures and returns the first one that qualifies as a
     * main record. A parse failure is printed and yields null, the same as finding no match, and
     * callers treat null as a device to skip.
     */
    public static MainRecord decodeMainRecord(byte[] data) {
        try {
            List<AdRecord> records = AdRecord.parseAll(data);
            for (AdRecord record : records) {
                if (MainRecord.isMainRecord(record)) {
                    return new MainRecord(record);
                }
            }
        } catch (AdRecord.ParseException | MainRecord.ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like decodeMainRecord, but looks for the first structure that qualifies as a secondary
     * record.
     */
    public static SecondaryRecord decodeSecondaryRecord(byte[] data) {
        try {
            List<AdRecord> records = AdRecord.parseAll(data);
            for (AdRecord record : records) {
                if (SecondaryRecord.isSecondaryRecord(record)) {
                    return new SecondaryRecord(record);
                }
            }
        } catch (AdRecord.ParseException | SecondaryRecord.ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Subscribes a single receiver to all six status actions, so that receiver must tell them
     * apart by the intent's action.
     */
    public static void registerFilters(Context context, BroadcastReceiver receiver) {
        registerAppReceiver(context, receiver, ENABLE_BT_FILTER);
        registerAppReceiver(context, receiver, BLE_NOT_SUPPORTED_FILTER);
        registerAppReceiver(context, receiver, BT_NOT_SUPPORTED_FILTER);
        registerAppReceiver(context, receiver, SCAN_START_FILTER);
        registerAppReceiver(context, receiver, SCAN_STOP_FILTER);
        registerAppReceiver(context, receiver, DEVICE_INFO_FILTER);
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the receiver is registered as not exported, which keeps other apps'
        // broadcasts out. The flag constant exists only from that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public final void publishDevice(NoxDevice device) {
        devices.put(device.address, device);
        Logger.debug("Device found %s", device.toString());
        // Storing the device before broadcasting it means the pairing receiver can already find
        // this address when a pairing request arrives after the broadcast.
        sendBroadcast(new Intent(DEVICE_INFO_FILTER.getAction(0)).putExtra("BluetoothDiscoveryService.extra.nox.device", device));
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        if (!bluetoothAdapter.isEnabled()) {
            Logger.info("BT ADAPTER NOT ENABLED");
            sendBroadcast(new Intent(ENABLE_BT_FILTER.getAction(0)));
        } else if (!bluetoothAdapter.isDiscovering()) {
            Logger.info("BT ADAPTER NOT DISCOVERING");
            // Clearing the map limits it to this session. The A1s once-per-address check and the
            // pairing lookup both depend on that.
            devices.clear();
            bluetoothAdapter.startDiscovery();
            // The scanner is fetched lazily because it can be null when onCreate ran while
            // Bluetooth was off, for example just before CMD_ENABLE_BT turned it on.
            if (leScanner == null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            if (leScanner != null) {
                Logger.info("BT STARTING BLE SCAN");
                // Stopping first means the same callback is never registered twice. Starting a
                // scan with an already active callback fails with SCAN_FAILED_ALREADY_STARTED.
                leScanner.stopScan(this.scanCallback);
                leScanner.startScan(this.scanCallback);
            }
        } else {
            Logger.info("ALREADY SCANNING, STARTING SCAN");
            // Discovery already running means the system's start broadcast was sent earlier, so
            // listeners are told again here.
            sendBroadcast(new Intent("BluetoothDiscoveryService.bt.scan.start"));
            if (leScanner != null) {
                // Any batched results are delivered before the BLE scan is restarted with the same
                // callback.
                leScanner.flushPendingScanResults(this.scanCallback);
                leScanner.stopScan(this.scanCallback);
                leScanner.startScan(this.scanCallback);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Any Throwable from the first lookup is only logged, and the lookup is tried once
            // more below. A null adapter after both attempts means the device has no Bluetooth.
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Throwable error) {
            Logger.info("Caught Bluetooth default adapter Throwable error");
        }
        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (this.bluetoothAdapter == null) {
            this.leScanner = null;
            // Returns before registering any receiver. That is why onDestroy must tolerate
            // unregistering receivers that were never registered.
            this.sendBroadcast(new Intent(BT_NOT_SUPPORTED_FILTER.getAction(0)));
            return;
        }
        // Without BLE hardware, only classic discovery runs and the BLE steps in startScan are
        // skipped.
        if (this.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.leScanner = bluetoothAdapter.getBluetoothLeScanner();
        } else {
            this.leScanner = null;
            this.sendBroadcast(new Intent(BLE_NOT_SUPPORTED_FILTER.getAction(0)));
        }
        // The system Bluetooth actions come from outside the app, so they are registered directly
        // rather than through registerAppReceiver.
        registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerAppReceiver(this, this.commandReceiver, new IntentFilter("BluetoothDiscoveryService.cmd.start.scan"));
        registerAppReceiver(this, this.commandReceiver, new IntentFilter("BluetoothDiscoveryService.cmd.stop.scan"));
        registerAppReceiver(this, this.commandReceiver, new IntentFilter("BluetoothDiscoveryService.cmd.enable.bt"));
        IntentFilter pairingFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        pairingFilter.setPriority(999);
        registerReceiver(this.pairingReceiver, pairingFilter);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy");
        // Scans are cancelled only while the adapter is on. With Bluetooth off, no discovery or
        // BLE scan can still be running.
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
            this.bluetoothAdapter.cancelDiscovery();
            if (this.leScanner != null) {
                this.leScanner.stopScan(this.scanCallback);
            }
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens after onCreate's early return. The three calls share one try,
        // so the first failure skips the remaining two.
        try {
            unregisterReceiver(this.discoveryReceiver);
            unregisterReceiver(this.commandReceiver);
            unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // Accessors used by the callback and receivers declared above
    public static MainRecord findMainRecord(byte[] data) {
        // Used by the scan callback and returns null for advertisements that are not recognised,
        // just as decodeMainRecord does.
        return decodeMainRecord(data);
    }

    public static void reportDevice(BluetoothDiscoveryService service, NoxDevice device) {
        service.publishDevice(device);
    }

    public static SecondaryRecord findSecondaryRecord(byte[] data) {
        return decodeSecondaryRecord(data);
    }

    public static Map<String, NoxDevice> getDevices(BluetoothDiscoveryService service) {
        return service.devices;
    }

    /**
     * Returns null when onCreate found no Bluetooth adapter.
     */
    public static BluetoothAdapter getAdapter(BluetoothDiscoveryService service) {
        return service.bluetoothAdapter;
    }

    public static ScanCallback getScanCallback(BluetoothDiscoveryService service) {
        return service.scanCallback;
    }

    public static BluetoothLeScanner getScanner(BluetoothDiscoveryService service) {
        // Returns null when BLE is unsupported or no scanner has been obtained yet. That is why
        // the stop-scan command checks for null.
        return service.leScanner;
    }
}
