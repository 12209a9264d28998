// Stand-in for a BLE recorder (A1s) where there is no Bluetooth radio, as under Robolectric: the
// other end of DeviceLeCommService's GATT connection. It offers the recorder's GATT service and
// answers through the app's GATT callback. What the app writes on the command characteristic goes
// to a simulated recorder (the app's demo device, mock.MockDevice); what that recorder sends comes
// back as notifications: command replies on the command characteristic, signals on the data one.
// The test side hands it the GATT connection (Robolectric's ShadowBluetoothGatt).
package peer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import mock.MockDevice;

public final class BleRecorderPeer {
    private static final UUID SERVICE = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");
    private static final UUID COMMAND = UUID.fromString("f3641401-00b0-4240-ba50-05ca45bf8abc");
    private static final UUID DATA = UUID.fromString("f3641402-00b0-4240-ba50-05ca45bf8abc");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final MockDevice recorder = new MockDevice();
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Handler callbacks = new Handler(Looper.getMainLooper());
    private boolean started;

    public BleRecorderPeer() {
        for (UUID uuid : new UUID[]{COMMAND, DATA}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            this.service.addCharacteristic(characteristic);
        }
    }

    /** The recorder's service, with the command and data characteristics. */
    public BluetoothGattService getService() {
        return this.service;
    }

    /**
     * Stands between the GATT connection and the app's callback. The recorder starts talking once
     * the app turns on notifications of the command characteristic, and stops on disconnect.
     */
    public BluetoothGattCallback attach(final BluetoothGatt gatt, final BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            /** A disconnect is reported later, as a Bluetooth stack does, not inside disconnect(). */
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    app.onConnectionStateChange(g, status, newState);
                    return;
                }
                if (started) {
                    recorder.stopAll();
                }
                callbacks.post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
                app.onPhyUpdate(g, txPhy, rxPhy, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicRead(g, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (!started && COMMAND.equals(descriptor.getCharacteristic().getUuid())
                        && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    started = true;
                    recorder.startThreads();
                    notifyFrom(recorder.cmdPipeIn, COMMAND, gatt, app);
                    notifyFrom(recorder.dataPipeIn, DATA, gatt, app);
                }
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (COMMAND.equals(characteristic.getUuid())) {
                    try {
                        recorder.cmdStreamOut.write(characteristic.getValue());
                        recorder.cmdStreamOut.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(g, characteristic);
            }
        };
    }

    /**
     * Notifications reach the app on the main thread, each on a characteristic object of its own,
     * so they never change the value of one the app is writing.
     */
    private void notifyFrom(final InputStream in, final UUID uuid, final BluetoothGatt gatt, final BluetoothGattCallback app) {
        new Thread(() -> {
            byte[] buffer = new byte[244];
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    final byte[] value = Arrays.copyOf(buffer, count);
                    this.callbacks.post(() -> {
                        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                        characteristic.setValue(value);
                        app.onCharacteristicChanged(gatt, characteristic);
                    });
                }
            } catch (IOException e) {
                // the recorder stopped
            }
        }, "BleRecorderPeer-" + uuid).start();
    }
}
