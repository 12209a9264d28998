/*
 * Reads the data stream with blocking reads and puts each chunk, copied to its exact length, on
 * the shared ack queue from MessageQueues. A KeepaliveWriter thread runs while reading goes on.
 * Every 500 ms it checks lastWriteNanos, the time of its last write, and writes a single byte once
 * more than three seconds have passed. The writer is stopped on every way out of onConnected: a
 * missing stream, end of stream, or a rethrown IOException.
 */
package app.serial;

import app.device.DeviceControl;
import app.device.StreamType;
import app.signal.MessageQueues;
import kotlin.jvm.internal.DefaultConstructorMarker;
import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class KeepaliveBluetoothConnection extends SerialReader {
    public static final Companion Companion = new Companion(null);
    /**
     * Reset to 0 at each onConnected. In the code shown, only the writer thread updates it after
     * that.
     */
    private long lastWriteNanos;

    public KeepaliveBluetoothConnection(String address, int port, DeviceControl serviceHook) {
        super(address, port, serviceHook, StreamType.NoxData);
    }

    /**
     * These static accessors let the inner writer class read and set the private field.
     */
    public static final long access$getLastWriteNanos$p(KeepaliveBluetoothConnection connection) {
        return connection.lastWriteNanos;
    }

    public static final void access$setLastWriteNanos$p(KeepaliveBluetoothConnection connection, long lastWriteNanos) {
        connection.lastWriteNanos = lastWriteNanos;
    }

    @Override
    public void onConnected() throws IOException {
        byte[] buffer = new byte[1024];
        this.lastWriteNanos = 0L;
        final KeepaliveBluetoothConnection.KeepaliveWriter dataWriter = new KeepaliveBluetoothConnection.KeepaliveWriter();
        // The writer starts before the first read, so keepalives can go out while read blocks.
        dataWriter.start();

        while (true) {
            InputStream stream = this.getInputStream();
            if (stream == null) {
                break;
            }

            int bytesRead;
            try {
                // Blocks until data arrives, the stream ends, or an error occurs; there is no
                // polling here.
                bytesRead = stream.read(buffer, 0, 1024);
            } catch (IOException e) {
                dataWriter.stopWriter();
                // The writer is stopped before the exception leaves onConnected, because the code
                // after the loop is skipped on this path.
                throw e;
            }
            if (bytesRead == -1) {
                Logger.INSTANCE.i("Bluetooth stream seems to have died...");
                break;
            }

            byte[] data = new byte[bytesRead];
            System.arraycopy(buffer, 0, data, 0, bytesRead);

            try {
                // If the put is interrupted, this chunk is not queued and reading continues.
                MessageQueues.instance.getAckQueue().put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        dataWriter.stopWriter();
        Logger.INSTANCE.i("Exiting onConnected()");
    }

    // Writes a keepalive byte when nothing has been written for three seconds.
    private final class KeepaliveWriter extends Thread {
        /**
         * Cleared by stopWriter, which ends the loop at its next check.
         */
        private boolean running = true;

        public KeepaliveWriter() {
            super("BluetoothKeepaliveWriter");
        }

        public final void stopWriter() {
            this.running = false;
            // The interrupt cuts short the 500 ms sleep, so the loop sees running is false without
            // waiting out the sleep.
            this.interrupt();
        }

        @Override
        public void run() {
            while(this.running) {
                // 3000000000 ns is 3 s. Because the check runs every 500 ms, the gap between
                // keepalive bytes falls between 3 s and about 3.5 s.
                if (System.nanoTime() - access$getLastWriteNanos$p(KeepaliveBluetoothConnection.this) > 3000000000L) {
                    OutputStream stream = KeepaliveBluetoothConnection.this.getOutputStream();
                    if (stream == null) {
                        // Without an output stream, the thread ends without writing.
                        return;
                    }

                    try {
                        // write(int) sends the low 8 bits, which is the single byte 0xFF.
                        stream.write(255);
                    } catch (IOException e) {
                        Logger.INSTANCE.d("Exiting data write thread (Bluetooth keepalive thread)");
                        return;
                    }

                    access$setLastWriteNanos$p(KeepaliveBluetoothConnection.this, System.nanoTime());
                }

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // An interrupt only ends the sleep early; the loop then checks running again.
                    e.printStackTrace();
                }
            }

        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
