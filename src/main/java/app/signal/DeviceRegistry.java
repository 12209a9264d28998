package app.signal;

import android.util.SparseArray;

import device.packet.DeviceConfig;
import device.packet.DevicePacket;

import nortavan.protocol.DataSink;
import nortavan.protocol.FrameSyncParser;
import nortavan.protocol.NortavanFrameParser;
import nortavan.protocol.SentecTextParser;
import nortavan.protocol.TextLineParser;
import nortavan.protocol.Timestamped;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The sensors on the recorder's serial ports, from the serial port info packets (0xF2), keyed by
 * channel id. A port whose device type has a parser gets a data sink: its raw channel data is
 * parsed into readings, which SignalManager turns into channels of their own. Connection state is
 * kept per device type.
 */
public final class DeviceRegistry {
    public static final DeviceRegistry instance = new DeviceRegistry();
    /** Device types read through a parser (the rest send their channels themselves). */
    public static final String NONIN_OXIMETER = "TalroRex.NoninOximeter";
    public static final String RADIOMETER_MONITOR = "TalroRex.RadiometerMonitor";
    public static final String SENTEC_MONITOR = "TalroRex.SentecMonitor";
    public static final String NONIN_RESPSENSE = "TalroRex.NoninRespSense";
    private final SparseArray devices = new SparseArray();
    private final SparseArray dataSinks = new SparseArray();
    private final HashSet connectedTypes = new HashSet();

    private DeviceRegistry() {
    }

    /** Stores a serial port info packet; the port keeps its sink when the info is repeated. */
    public final synchronized void storePortInfo(DevicePacket packet) {
        DeviceConfig config = (DeviceConfig) packet;
        devices.put(config.channelId, config);
        if (dataSinks.get(config.channelId) == null) {
            PortSink sink = new PortSink(config.deviceType, config.channelId);
            if (sink.parser != null) {
                dataSinks.put(config.channelId, sink);
            }
        }
    }

    public final synchronized DeviceConfig getDeviceConfig(int channelId) {
        return (DeviceConfig) devices.get(channelId);
    }

    public final synchronized boolean hasDataSink(int channelId) {
        return dataSinks.get(channelId) != null;
    }

    public final synchronized DataSink getDataSink(int channelId) {
        return (DataSink) dataSinks.get(channelId);
    }

    public final synchronized boolean isConnected(String deviceType) {
        return connectedTypes.contains(deviceType);
    }

    public final synchronized void setConnected(String deviceType, boolean connected) {
        if (connected) {
            connectedTypes.add(deviceType);
        } else {
            connectedTypes.remove(deviceType);
        }
    }

    /** Channel ids of every registered port. */
    public final synchronized int[] getDeviceIds() {
        int[] ids = new int[devices.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = devices.keyAt(i);
        }
        return ids;
    }

    /** Channel ids of the ports whose device type is connected. */
    public final synchronized int[] getSensorIds() {
        ArrayList ids = new ArrayList();
        for (int i = 0; i < devices.size(); i++) {
            if (connectedTypes.contains(((DeviceConfig) devices.valueAt(i)).deviceType)) {
                ids.add(devices.keyAt(i));
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Integer) ids.get(i);
        }
        return result;
    }

    public final synchronized void clear() {
        devices.clear();
        dataSinks.clear();
        connectedTypes.clear();
    }

    /**
     * Feeds a port's raw bytes to its parser, converts the readings (the channel id is their device
     * index) and hands the resulting packets to SignalManager.
     */
    private static final class PortSink implements DataSink {
        private final LinkedBlockingQueue readings = new LinkedBlockingQueue();
        private final LinkedBlockingQueue packets = new LinkedBlockingQueue();
        private final String deviceType;
        private final DataSink parser;

        private PortSink(String deviceType, int deviceIndex) {
            this.deviceType = deviceType;
            if (NONIN_OXIMETER.equals(deviceType)) {
                parser = new FrameSyncParser(readings, deviceIndex);
            } else if (RADIOMETER_MONITOR.equals(deviceType)) {
                parser = new TextLineParser(readings, deviceIndex);
            } else if (SENTEC_MONITOR.equals(deviceType)) {
                parser = new SentecTextParser(readings, deviceIndex);
            } else if (NONIN_RESPSENSE.equals(deviceType)) {
                parser = new NortavanFrameParser(readings, deviceIndex);
            } else {
                parser = null;
            }
        }

        @Override
        public void write(byte[] buf, int offset, int length) {
            parser.write(buf, offset, length);
            SignalManager signals = SignalManager.instance;
            Timestamped reading;
            while ((reading = (Timestamped) readings.poll()) != null) {
                if (NONIN_OXIMETER.equals(deviceType)) {
                    signals.convertNonin(reading, packets);
                } else if (RADIOMETER_MONITOR.equals(deviceType)) {
                    signals.convertRadiometer(reading, packets);
                } else if (SENTEC_MONITOR.equals(deviceType)) {
                    signals.convertSentec(reading, packets);
                } else {
                    signals.convertRespiration(reading, packets);
                }
            }
            DevicePacket packet;
            while ((packet = (DevicePacket) packets.poll()) != null) {
                signals.onPacket(packet);
            }
        }

        @Override
        public void setTimestamp(long timestamp) {
            parser.setTimestamp(timestamp);
        }
    }
}
