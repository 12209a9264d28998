/*
 * Reads the console's stream with the same 20 ms polling loop used for the ADC stream and feeds
 * each chunk of bytes to a BinaryFrameParser that the caller supplies. The connection always uses
 * port 3. No decoding happens here; the parser receives the raw bytes.
 */
package app.serial;

import app.device.StreamType;
import app.device.StreamWriter;
import nortavan.protocol.BinaryFrameParser;
import kotlin.jvm.internal.DefaultConstructorMarker;
import logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public final class ConsoleConnection extends SerialReader {
    public static final Companion Companion = new Companion(null);
    private final BinaryFrameParser parser;

    public ConsoleConnection(String address, StreamWriter serviceHook, BinaryFrameParser parser) {
        // The port is fixed at 3 rather than taken from the caller.
        super(address, 3, serviceHook, StreamType.NoxConsole);
        this.parser = parser;
    }



    @Override
    public void onConnected() {
        try {
            while(true) {
                // A fresh buffer is allocated on every pass, including passes that only sleep and
                // poll again.
                byte[] buffer = new byte[1024];

                int bytesRead;
                try {
                    InputStream stream = this.getInputStream();
                    // A null stream counts as -1 and ends the loop.
                    int available = stream != null ? stream.available() : -1;
                    if (available < 0) {
                        bytesRead = -1;
                    } else if (available > 0) {
                        bytesRead = stream.read(buffer, 0, 1024);
                    } else {
                        Thread.sleep(20L);
                        continue;
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // The interrupt flag is set again because catching the exception cleared it.
                    Thread.currentThread().interrupt();
                    break;
                }

                if (bytesRead == -1) {
                    break;
                }

                // The parser receives an array exactly bytesRead long, copied out of the buffer,
                // with offset 0.
                byte[] data = new byte[bytesRead];
                System.arraycopy(buffer, 0, data, 0, bytesRead);
                this.parser.feed(data, 0, bytesRead);
            }

            // Reached on end of stream, a missing stream or an interrupt; an IOException skips this log.
            Logger.INSTANCE.i("Bluetooth stream seems to have died...");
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
