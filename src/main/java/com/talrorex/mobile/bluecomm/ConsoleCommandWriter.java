/*
 * Runs, as a Runnable, a polling loop that on each pass hands at most one packet from the parser
 * queue to the listener, writes the raw bytes of at most one queued command to the output stream,
 * then sleeps 100 ms. enqueueCommand adds to an unbounded LinkedBlockingDeque, so other threads
 * can queue commands while the loop runs. The loop ends when stop clears alive, when a write
 * throws IOException, or when the sleep is interrupted.
 */
package com.talrorex.mobile.bluecomm;

import app.sensor.RawDataSource;
import logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public final class ConsoleCommandWriter implements Runnable {
    /**
     * volatile so that a stop() called from another thread is seen at the next check of the loop
     * condition.
     */
    private volatile boolean alive = true;
    private final BlockingQueue commandQueue;
    private final OutputStream outStream;
    private final BlockingQueue parserQueue;
    private final ConsoleCommandWriter.CommandListener callback;
    public static final Companion Companion = new Companion();

    public final void enqueueCommand(RawDataSource cmdPacket) {
        Logger.debug("Adding console command packet to queue, alive: %b", new Object[]{this.alive});
        this.commandQueue.add(cmdPacket);
    }

    public final void stop() {
        this.alive = false;
    }

    public void run() {
        while (this.alive) {
            Object packet = this.parserQueue.poll();
            if (packet != null)
                callback.onPacket((RawDataSource)packet);

            packet = this.commandQueue.poll();
            if (packet != null) {
                try {
                    Logger.debug("Writing console command packet to BT channel");
                    this.outStream.write(((RawDataSource)packet).getRawBytes());
                } catch (IOException e) {
                    // alive is cleared before onWriteError runs, so the loop ends after this
                    // pass's sleep and commands still queued are never written.
                    stop();
                    Logger.error("Caught exception on cmd packet write: %s", new Object[]{e.getMessage()});
                    this.callback.onWriteError();
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                stop();
            }
        }
    }

    public ConsoleCommandWriter(OutputStream outStream, BlockingQueue parserQueue, CommandListener callback) {
        this.outStream = outStream;
        this.parserQueue = parserQueue;
        this.callback = callback;
        this.commandQueue = (BlockingQueue)(new LinkedBlockingDeque());
    }

    public interface CommandListener {

        void onPacket(RawDataSource rawDataSource);

        void onWriteError();
    }

    public static final class Companion {

        private Companion() {
        }

    }
}
