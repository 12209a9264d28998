/*
 * Routes each packet that reaches the data thread by its packet type code. Blobs go to
 * PacketListenerHub, port info goes to DeviceRegistry, and device state goes to DeviceStateSync
 * tagged as coming from the data source. Types 0xFA through 0xFF go to SignalManager. Any other
 * type is only logged at debug level.
 */
package app.serial;

import app.signal.DeviceRegistry;
import app.signal.DeviceState;
import app.signal.DeviceStateSync;
import app.signal.PacketListenerHub;
import app.signal.SignalManager;
import device.packet.DevicePacket;
import device.packet.DeviceStatePacket;
import logging.Logger;

public final class DataThreadHandler extends SerialManager {

    public DataThreadHandler() {
        // Registers this handler with its superclass as the DATA thread.
        super(ThreadType.DATA);
    }

    @Override
    protected void process(DevicePacket packet) {
        switch (packet.getPacketType()) {
            case 0xEE:
                PacketListenerHub.instance.dispatchBlob(packet);
                break;
            case 0xF2:
                DeviceRegistry.instance.storePortInfo(packet);
                break;
            case 0xF3:
                // Assumes every 0xF3 packet is a DeviceStatePacket; the cast below reads its state
                // field for the log line.
                Logger.INSTANCE.i("Got devicestate on data thread, state: 0x%X",
                        ((DeviceStatePacket) packet).state);
                DeviceStateSync.instance.updateDeviceState(packet, DeviceState.Source.Data);
                break;
            case 0xFA:
            case 0xFB:
            case 0xFC:
            case 0xFD:
            case 0xFE:
            case 0xFF:
                // All six codes from 0xFA to 0xFF share this one handler.
                SignalManager.instance.onPacket(packet);
                break;
            default:
                Logger.INSTANCE.d("Not handling packet type: 0x%X on data thread", Integer.valueOf(packet.getPacketType()));
                break;
        }
    }
}
