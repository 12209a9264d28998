/*
 * Reads bytes from the connection's input stream in a polling loop and decodes them with one
 * AdcPacketParser into PacketHeader packets, handing each one to SignalManager. The loop ends when
 * the stream is missing or has ended, when the thread is interrupted while waiting, or on an
 * IOException. Each of these paths logs and returns from onConnected.
 */
package app.serial;

import app.device.StreamType;
import app.device.StreamWriter;
import app.sensor.PacketHeader;
import app.signal.DeviceStateSync;
import app.signal.SignalManager;
import nortavan.protocol.AdcPacketParser;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public final class CmdParserConnection extends SerialReader {
    public static final Companion Companion = new Companion(null);
    /**
     * One decoder instance serves every read made by this connection.
     */
    private final AdcPacketParser decoder = new AdcPacketParser();

    public CmdParserConnection(String address, int port, StreamWriter serviceHook) {
        super(address, port, serviceHook, StreamType.NoxC1Adc);
    }


    @Override
    public void onConnected() {
        // The buffer is allocated once and reused on every pass, so each read overwrites the bytes
        // from the previous one.
        byte[] buffer = new byte[1024];

        try {
            while (true) {
                int bytesRead;
                try {
                    InputStream stream = getInputStream();
                    // A null stream is mapped to -1, so a missing stream ends the loop the same
                    // way end of stream does.
                    int available = stream != null ? stream.available() : -1;
                    if (available < 0) {
                        bytesRead = -1;
                    } else if (available > 0) {
                        bytesRead = stream.read(buffer, 0, 1024);
                    } else {
                        // If no bytes are waiting, the thread sleeps 20 ms and polls again instead
                        // of blocking in read.
                        Thread.sleep(20L);
                        continue;
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again here before the loop is left.
                    Thread.currentThread().interrupt();
                    break;
                }

                if (bytesRead == -1) {
                    Logger.INSTANCE.i("Bluetooth stream seems to have died...");
                    break;
                }

                // Only the first bytesRead bytes are decoded, because the reused buffer may still
                // hold older data past that point.
                Iterator packets = ArrayIteratorKt.iterator(this.decoder.parse(buffer, 0, bytesRead));

                while(packets.hasNext()) {
                    PacketHeader p = (PacketHeader)packets.next();
                    DeviceStateSync sync = DeviceStateSync.instance;
                    // Every 250th timestamp is re-anchored to local time while the sync is stale.
                    if (p.getTimestamp() % 250L == 0L && sync.isStale()) {
                        long st = System.currentTimeMillis();
                        // In the stale case an explicit time is passed: the current wall clock
                        // converted through the sync, then multiplied by 1000.
                        long deviceTimestamp = sync.toLocalTime(st) * 1000L;
                        SignalManager.instance.addPacket(p, deviceTimestamp);
                    } else {
                        // The time parameter is left at its default.
                        SignalManager.instance.addPacket(p);
                    }
                }
            }
        } catch (IOException e) {
            Logger.INSTANCE.e("Exiting cmd parser read thread");
            e.printStackTrace();
        }

        Logger.INSTANCE.i("Exiting onConnected()");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
