package app.serial

import app.device.DeviceControl
import app.device.StreamType
import app.signal.CommandManager
import app.signal.MessageQueues
import java.io.IOException
import logging.Logger

class CmdReader(
    // //////////////////////////////////////////////////////////////////////////
    // the address of the bluetooth device we are to connect to;
    // the port of the RFCOMM channel we are to connect on
    // //////////////////////////////////////////////////////////////////////////
    address: String,
    port: Int,
    // //////////////////////////////////////////////////////////////////////////
    // this is the hook we used to notify the user's service when our
    // connected state changes
    // //////////////////////////////////////////////////////////////////////////
    serviceHook: DeviceControl
) : SerialReader(address, port, serviceHook, StreamType.NoxCmd) {

    /**
     * Runs on the reader thread for as long as the command connection is up.
     */
    public override fun onConnected() {
        // short pause before the writer is started
        try {
            // Waits 200 ms after connecting before the writer is started.
            sleep(200)
        } catch (e1: InterruptedException) {
            e1.printStackTrace()
        }

        // now link our CommandManager to the outgoing stream
        CommandManager.startWriter(
            this,
            outputStream,
            serviceHook as DeviceControl
        )

        // Commands come into a queue; we process those in another thread so we
        // can keep our I/O loop free to handle as much data as is required
        val q = MessageQueues.instance.controlQueue

        try {
            // read bytes from the stream and queue them until the stream dies
            while (true) {
                // read bytes into a buffer from the appropriate stream
                val buffer = ByteArray(1024)
                // Read once per pass, because killConnection may null the field from another
                // thread at any time.
                val stream = inputStream
                val read = if (stream != null) {
                    val available = stream.available()
                    // A negative available() is treated like a closed stream and ends the loop.
                    if (available >= 0)
                        if (available > 0)
                            stream.read(buffer, 0, buffer.size)
                        else {
                            // no data yet; wait a bit and check again
                            try {
                                // Polls every 20 ms instead of blocking in read().
                                sleep(20)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                            // The empty buffer is dropped; a new one is allocated on the next
                            // pass.
                            continue
                        }
                    else
                        -1
                } else
                    -1

                // we lost our connection, most likely
                if (read == -1) {
                    Logger.log.debug("Bluetooth stream seems to have died...")
                    break
                }

                // copy the bytes read into a fitted array
                val fitted = ByteArray(read)
                System.arraycopy(buffer, 0, fitted, 0, read)

                try {
                    // put the bytes into a queue to be processed separately
                    // from this thread
                    q.put(fitted)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        } catch (e: IOException) {
            Logger.log.info("Exiting cmd parser read thread")
            e.printStackTrace()
        } finally {
            // Always stops the writer, so it does not keep writing to a stream this reader is
            // about to close.
            CommandManager.stopWriterThread()
        }

        Logger.log.debug("Exiting onConnected()")
    }

    companion object
}
