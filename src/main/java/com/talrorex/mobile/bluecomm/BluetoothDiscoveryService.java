/*
 * Runs classic Bluetooth discovery and a BLE scan side by side and merges what both find into one
 * address-keyed map of Nox devices, published as a list through LiveData. Classic results arrive
 * through discoveryReceiver, where the device name is parsed; BLE results arrive through the
 * ScanCallback, where advertisement segments are parsed for C1 and A1s status. Clients bind
 * through LocalBinder, call startScan and stopScan, and learn of scan start, stop, failure and
 * missing hardware through the custom actions that Companion.registerScanReceivers subscribes to.
 * pairingReceiver answers pairing requests for discovered A1, T3 and A1s devices with a PIN.
 */
package com.talrorex.mobile.bluecomm;

import app.device.BleSegment;
import app.sensor.A1sSegmentStatus;
import app.sensor.BleSegmentStatus;
import app.sensor.NoxDevice;

import kotlin.collections.CollectionsKt;

import logging.Logger;

import kotlin.text.Charsets;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BluetoothDiscoveryService extends Service {
   public static final BluetoothDiscoveryService.Companion Companion = new BluetoothDiscoveryService.Companion();
   private BluetoothAdapter bluetoothAdapter;
   private ScanCallback scanCallback;
   /**
    * Returned from onBind so that clients in the same process can reach this instance through
    * getService.
    */
   private final BluetoothDiscoveryService.LocalBinder binder = new BluetoothDiscoveryService.LocalBinder();
   private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (action != null) {
            int hash = action.hashCode();
            // The hash comparison narrows the action, and equals then confirms it, so a different
            // action with a colliding hash still matches no branch.
            if (hash != -1780914469) {
               if (hash != 6759640) {
                  if (hash == 1167529923 && action.equals("android.bluetooth.device.action.FOUND")) {
                     BluetoothDevice device = IntentCompat.getParcelableExtra(intent, "android.bluetooth.device.extra.DEVICE", BluetoothDevice.class);
                     if (device != null) {
                        String name = device.getName();
                        // Devices without a name are skipped, since type, nickname and serial are
                        // all parsed from the name; addDevice then uses the type to decide whether
                        // the device is kept.
                        if (name != null) {
                           String address = device.getAddress();
                           NoxDevice.NoxDeviceHelper deviceCompanion = NoxDevice.helper;
                           NoxDevice.DeviceType2 type = deviceCompanion.parseDeviceType(name);
                           BluetoothDiscoveryService.this.addDevice(new NoxDevice.NoxDeviceBuilder(address, type).setNick(deviceCompanion.parseNick(name)).setDeviceSerial(deviceCompanion.parseDeviceSerial(name)).build());
                        }
                     }
                  }
               } else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_STARTED")) {
                  Logger.log.info("ACTION_DISCOVERY_STARTED");
                  // The system discovery start here, and its finish below, are relayed as this
                  // service's own scan start and stop actions.
                  BluetoothDiscoveryService.this.sendBroadcast(new Intent("BluetoothDiscoveryService.bt.scan.start"));
               }
            } else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
               Logger.log.info("ACTION_DISCOVERY_FINISHED");
               BluetoothDiscoveryService.this.sendBroadcast(new Intent("BluetoothDiscoveryService.bt.scan.stop"));
            }
         }

      }
   };
   private BluetoothLeScanner leScanner;
   /**
    * Keyed by Bluetooth address; insertion order fixes the order of the published list, and
    * replacing an entry keeps its first-seen position. Only startScan clears it, when it begins a
    * fresh discovery.
    */
   private final Map<String, NoxDevice> discoveredDevices = new LinkedHashMap<>();
   /**
    * Holds a snapshot list; clearing the map does not publish, so observers keep the old list
    * until the next addDevice.
    */
   private final MutableLiveData<List<NoxDevice>> devicesLiveData = new MutableLiveData<>();
   private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(intent.getAction())) {
            Logger.Companion logger = Logger.log;
            logger.info("PAIRING REQUEST");
            BluetoothDevice device = IntentCompat.getParcelableExtra(intent, "android.bluetooth.device.extra.DEVICE", BluetoothDevice.class);
            if (device == null) {
               return;
            }

            // Only devices this service has already seen get an automatic PIN; requests for any
            // other device are left to the system.
            NoxDevice noxDevice = BluetoothDiscoveryService.this.discoveredDevices.get(device.getAddress());
            if (noxDevice == null) {
               return;
            }

            NoxDevice.DeviceType2 type = noxDevice.getDeviceType();
            switch (type) {
               case A1:
               case T3: {
                  logger.info("PAIRING A1/T3");
                  byte[] pin = "1234".getBytes(Charsets.UTF_8);
                  device.setPin(pin);
                  // Aborting the ordered pairing broadcast keeps later receivers from handling the
                  // request once the PIN is set.
                  this.abortBroadcast();
                  break;
               }
               case A1s: {
                  logger.info("PAIRING A1s");
                  // The A1s PIN is derived from the device serial.
                  byte[] pin = String.valueOf(noxDevice.getDeviceSerial() % 10000 + 256482).getBytes(Charsets.UTF_8);
                  // For serial 1234567, the remainder 4567 plus 256482 gives 261049, which is sent
                  // as the text "261049".
                  device.setPin(pin);
                  this.abortBroadcast();
                  break;
               }
               case C1:
                  // C1 and other types get no PIN and the broadcast is not aborted, so the request
                  // goes on to other receivers.
                  logger.info("PAIRING C1");
                  break;
               default:
                  break;
            }
         }

      }
   };

   // Publishes the device list only when a new or changed Nox device is seen.
   private final void addDevice(NoxDevice device) {
      // isSameDevice compares against the stored entry, which is null for a new address; an
      // unchanged device causes no update, and NOT_NOX devices are never stored or published.
      if (!NoxDevice.helper.isSameDevice(this.discoveredDevices.get(device.getBda()), device)) {
         if (device.getDeviceType() != NoxDevice.DeviceType2.NOT_NOX) {
            this.discoveredDevices.put(device.getBda(), device);
            // toList copies the values, so later changes to the map do not alter a list observers
            // already hold.
            List<NoxDevice> devices = CollectionsKt.toList(this.discoveredDevices.values());
            this.devicesLiveData.setValue(devices);
         }
      }
   }

   private final ScanCallback createScanCallback() {
      return new ScanCallback() {
         @Override
         public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged; devices are taken from onScanResult.
            Logger.log.info("BLE onScanResult length: %d", results.size());
            super.onBatchScanResults(results);
         }

         @Override
         public void onScanFailed(int errorCode) {
            Logger.log.info("BLE onScanFailed: %d", errorCode);
            super.onScanFailed(errorCode);
            // Clients learn of the failure through this broadcast; the error code goes only to the
            // log.
            BluetoothDiscoveryService.this.sendBroadcast(new Intent("BluetoothDiscoveryService.bt.scan.failed"));
         }

         @Override
         public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
               BluetoothDiscoveryService.Companion serviceCompanion = BluetoothDiscoveryService.Companion;
               byte[] recordBytes = scanRecord.getBytes();
               // Null when the record has no valid Nox status segment or fails to parse, and then
               // the result is ignored.
               BleSegmentStatus status = serviceCompanion.parseNoxRecord(recordBytes);
               if (status != null) {
                  NoxDevice.DeviceType2 c1Type = NoxDevice.DeviceType2.C1;
                  if (status.getDeviceType() == c1Type.getCode()) {
                     // A C1 advertising serial 0 is skipped; otherwise its status mask, serials,
                     // firmware build and nickname come from the segment, and addDevice
                     // republishes only if they changed.
                     if (status.getDeviceSerial() != 0) {
                        BluetoothDiscoveryService service = BluetoothDiscoveryService.this;
                        String address = result.getDevice().getAddress();
                        service.addDevice((new NoxDevice.NoxDeviceBuilder(address, c1Type)).setStatusMask(status.getStatusBitmask()).setDeviceSerial(status.getDeviceSerial()).setRecorderSerial(status.getRecorderSerial()).setFirmwareBuildNo(status.getFirmwareBuildNo()).setNick(status.getDeviceNickName()).build());
                     }
                  } else {
                     NoxDevice.DeviceType2 a1sType = NoxDevice.DeviceType2.A1s;
                     if (status.getDeviceType() == a1sType.getCode()) {
                        byte[] a1sBytes = scanRecord.getBytes();
                        // The same record bytes are parsed again, this time for the A1s segment.
                        A1sSegmentStatus a1sStatus = serviceCompanion.parseA1sRecord(a1sBytes);
                        String address = result.getDevice().getAddress();
                        // An A1s is added only on its first sighting at this address, so later
                        // advertisements never update an existing entry, including one found by
                        // classic discovery.
                        if (a1sStatus != null && BluetoothDiscoveryService.this.discoveredDevices.get(address) == null) {
                           BluetoothDiscoveryService service = BluetoothDiscoveryService.this;
                           String deviceAddress = result.getDevice().getAddress();
                           service.addDevice((new NoxDevice.NoxDeviceBuilder(deviceAddress, a1sType)).setDeviceSerial(a1sStatus.getDeviceSerial()).setNick(a1sStatus.getDeviceNickName()).build());
                        }
                     }

                  }
               }
            }
         }
      };
   }

   public final LiveData<List<NoxDevice>> getDeviceLiveData() {
      return this.devicesLiveData;
   }

   public final void startScan() {
      BluetoothAdapter adapter = this.bluetoothAdapter;
      // Three cases: a missing or disabled adapter asks clients to enable Bluetooth; a discovery
      // already running restarts only the BLE scan and keeps the found devices; otherwise the map
      // is reset and both discovery and the BLE scan start.
      if (adapter != null && adapter.isEnabled()) {
         BluetoothAdapter currentAdapter = this.bluetoothAdapter;
         if (currentAdapter != null && currentAdapter.isDiscovering()) {
            Logger.log.debug("ALREADY SCANNING, STARTING SCAN");
            // Clients still get a start action, since the running discovery will send no new
            // DISCOVERY_STARTED.
            this.sendBroadcast(new Intent("BluetoothDiscoveryService.bt.scan.start"));
            BluetoothLeScanner scanner = this.leScanner;
            if (scanner != null) {
               // Flushing hands any queued batch results to the callback before the scan restarts.
               scanner.flushPendingScanResults(this.scanCallback);
            }

            scanner = this.leScanner;
            if (scanner != null) {
               // Stopping before starting avoids registering the same callback twice, which the
               // scanner rejects as already started.
               scanner.stopScan(this.scanCallback);
               scanner.startScan(this.scanCallback);
            }
         } else {
            Logger.Companion logger = Logger.log;
            logger.debug("BT ADAPTER NOT DISCOVERING");
            // A fresh discovery forgets earlier devices, so from here on the pairing receiver
            // knows only newly found ones.
            this.discoveredDevices.clear();
            BluetoothAdapter discoveryAdapter = this.bluetoothAdapter;
            if (discoveryAdapter != null) {
               discoveryAdapter.startDiscovery();
            }

            // Fetched lazily in case it was null at onCreate; it stays null if the adapter still
            // has no BLE scanner.
            if (this.leScanner == null) {
               BluetoothAdapter scanAdapter = this.bluetoothAdapter;
               this.leScanner = scanAdapter != null ? scanAdapter.getBluetoothLeScanner() : null;
            }

            if (this.leScanner != null) {
               logger.debug("BT STARTING BLE SCAN");
            }

            BluetoothLeScanner scanner = this.leScanner;
            if (scanner != null) {
               scanner.stopScan(this.scanCallback);
               scanner.startScan(this.scanCallback);
            }
         }
         return;
      }

      Logger.log.debug("BT ADAPTER NOT ENABLED");
      this.sendBroadcast(new Intent("BluetoothDiscoveryService.enable.bt"));
   }

   /**
    * Each step is skipped when its object is null, so this works after onCreate returned early;
    * onUnbind and onDestroy both call it.
    */
   public final void stopScan() {
      BluetoothAdapter adapter = this.bluetoothAdapter;
      if (adapter != null) {
         adapter.cancelDiscovery();
      }

      BluetoothLeScanner scanner = this.leScanner;
      if (scanner != null) {
         scanner.stopScan(this.scanCallback);
      }

   }

   @Override
   public IBinder onBind(Intent intent) {
      return this.binder;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created before the adapter checks, so it exists on every path, including the early
      // returns.
      this.scanCallback = this.createScanCallback();
      BluetoothManager manager = ContextCompat.getSystemService(this.getApplicationContext(), BluetoothManager.class);
      BluetoothAdapter adapter;
      if (manager != null) {
         adapter = manager.getAdapter();
      } else {
         adapter = null;
      }

      this.bluetoothAdapter = adapter;
      // Without an adapter the service broadcasts bt.not.supported and returns before registering
      // any receiver; the unregister in onDestroy then throws IllegalArgumentException, which is
      // caught there.
      if (adapter == null) {
         this.leScanner = null;
         this.sendBroadcast(new Intent("BluetoothDiscoveryService.bt.not.supported"));
         return;
      }

      // Without the BLE feature the scanner stays null and only classic discovery runs, after
      // clients get ble.not.supported.
      if (this.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
         BluetoothAdapter currentAdapter = this.bluetoothAdapter;
         this.leScanner = currentAdapter != null ? currentAdapter.getBluetoothLeScanner() : null;
      } else {
         this.leScanner = null;
         this.sendBroadcast(new Intent("BluetoothDiscoveryService.ble.not.supported"));
      }

      // Flag 2 registers the receivers as exported.
      ContextCompat.registerReceiver(this, this.discoveryReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"), ContextCompat.RECEIVER_EXPORTED);
      ContextCompat.registerReceiver(this, this.discoveryReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED"), ContextCompat.RECEIVER_EXPORTED);
      ContextCompat.registerReceiver(this, this.discoveryReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"), ContextCompat.RECEIVER_EXPORTED);
      // Pairing requests go to a separate receiver, which may abort them.
      ContextCompat.registerReceiver(this, this.pairingReceiver, new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST"), ContextCompat.RECEIVER_EXPORTED);
   }

   @Override
   public void onDestroy() {
      this.stopScan();
      // Cleared only after stopScan, which still needs it to stop the BLE scan.
      this.scanCallback = null;

      try {
         // Both receivers are registered together or not at all, so when the first unregister
         // fails the second was not registered either.
         this.unregisterReceiver(this.discoveryReceiver);
         this.unregisterReceiver(this.pairingReceiver);
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      }

      super.onDestroy();
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Android calls this once all clients have unbound, so scanning stops with the last client.
      this.stopScan();
      return super.onUnbind(intent);
   }

   public final class LocalBinder extends Binder {
      public final BluetoothDiscoveryService getService() {
         return BluetoothDiscoveryService.this;
      }
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Returns the first segment the validator accepts; a parse or segment error anywhere ends
       * the search with null, even if a later segment would be valid.
       */
      private final BleSegmentStatus parseNoxRecord(byte[] bytes) {
         try {
            for (BleSegment segment : BleSegment.Companion.parseAll(bytes)) {
               if (BleSegmentStatus.validator.isValid(segment)) {
                  return new BleSegmentStatus(segment);
               }
            }
         } catch (BleSegment.ParseException e) {
            e.printStackTrace();
         } catch (BleSegmentStatus.InvalidSegmentException e) {
            e.printStackTrace();
         }
         return null;
      }

      /**
       * Same search as parseNoxRecord but matching A1s segments; a parse error yields null.
       */
      private final A1sSegmentStatus parseA1sRecord(byte[] bytes) {
         try {
            for (BleSegment segment : BleSegment.Companion.parseAll(bytes)) {
               if (A1sSegmentStatus.Companion.matches(segment)) {
                  return new A1sSegmentStatus(segment);
               }
            }
         } catch (BleSegment.ParseException e) {
            e.printStackTrace();
         } catch (A1sSegmentStatus.ParseException e) {
            e.printStackTrace();
         }
         return null;
      }

      /**
       * One receiver is subscribed to all six scan actions, so it must tell them apart by intent
       * action; unregisterScanReceiver undoes this.
       */
      public static void registerScanReceivers(Context ctx, BroadcastReceiver receiver) {
         ContextCompat.registerReceiver(ctx, receiver, new IntentFilter("BluetoothDiscoveryService.enable.bt"), ContextCompat.RECEIVER_EXPORTED);
         ContextCompat.registerReceiver(ctx, receiver, new IntentFilter("BluetoothDiscoveryService.ble.not.supported"), ContextCompat.RECEIVER_EXPORTED);
         ContextCompat.registerReceiver(ctx, receiver, new IntentFilter("BluetoothDiscoveryService.bt.not.supported"), ContextCompat.RECEIVER_EXPORTED);
         ContextCompat.registerReceiver(ctx, receiver, new IntentFilter("BluetoothDiscoveryService.bt.scan.start"), ContextCompat.RECEIVER_EXPORTED);
         ContextCompat.registerReceiver(ctx, receiver, new IntentFilter("BluetoothDiscoveryService.bt.scan.stop"), ContextCompat.RECEIVER_EXPORTED);
         ContextCompat.registerReceiver(ctx, receiver, new IntentFilter("BluetoothDiscoveryService.bt.scan.failed"), ContextCompat.RECEIVER_EXPORTED);
      }

      public static void unregisterScanReceiver(Context ctx, BroadcastReceiver receiver) {
         try {
            // A single unregister removes all six registrations; a receiver that is not registered
            // raises IllegalArgumentException, which is caught and printed.
            ctx.unregisterReceiver(receiver);
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         }

      }
   }
}
