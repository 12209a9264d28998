package app.serial

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import androidx.core.content.ContextCompat
import app.device.AppLog
import app.device.ByteUtils
import app.device.ConnectionState
import app.device.StreamType
import app.device.StreamWriter
import app.signal.SessionHolder
import com.talrorex.mobile.NoxApplication
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import logging.Logger

/**
 * Runs as its own thread, named "SerialReader-<address>/<port>" so each connection can be told
 * apart in thread dumps and logs.
 */
abstract class SerialReader(
    val address: String,
    // the RFCOMM port we connect on
    private val port: Int,
    // //////////////////////////////////////////////////////////////////////////
    // this is the hook we used to notify the user's service when our
    // connected state changes
    // //////////////////////////////////////////////////////////////////////////
    protected val serviceHook: StreamWriter,
    private val threadType: StreamType
) : Thread(String.format(Locale.US, "SerialReader-%s/%d", address, port)) {
    // //////////////////////////////////////////////////////////////////////////
    // streams for reading/writing data from stream
    // //////////////////////////////////////////////////////////////////////////
    @Volatile
    protected var inputStream: InputStream? = null
        private set
    @Volatile
    protected var outputStream: OutputStream? = null
        private set
    // //////////////////////////////////////////////////////////////////////////
    // bluetooth socket for communication with the serial device
    // //////////////////////////////////////////////////////////////////////////
    @Volatile
    private var socket: BluetoothSocket? = null
    /**
     * Lazy, so the system service is looked up only when a real device first needs it; mock
     * addresses never touch it.
     */
    private val adapter: BluetoothAdapter by lazy { defaultAdapter() }
    // //////////////////////////////////////////////////////////////////////////
    // we use this boolean to control whether the BT layer of the reader should
    // permanently close down if we were to lose a connection
    // //////////////////////////////////////////////////////////////////////////
    @Volatile
    private var allowRetry: Boolean = true

    /**
     * Called on this thread once streams are set; it should block for as long as the connection is
     * used, because run() tears everything down as soon as it returns.
     */
    @Throws(IOException::class)
    protected abstract fun onConnected()

    // //////////////////////////////////////////////////////////////////////////
    // connects to the bluetooth device by creating an RFCOMM socket on the
    // port passed in; mock addresses are wired to the mock device's streams
    // //////////////////////////////////////////////////////////////////////////
    @Throws(IOException::class)
    private fun connect(device: BluetoothDevice?) {
        if (device != null) {
            Logger.log.debug("BEFORE SOCKET CREATE BOND STATE: %s", ByteUtils.bondStateName(device.bondState))
            Logger.log.debug("device: %s port: %d", device.toString(), port)
            try {
                // createRfcommSocket is an unpublished API, so it is called
                // through reflection
                val createRfcommSocket = device.javaClass.getMethod(
                    "createRfcommSocket",
                    Integer.TYPE
                )
                socket = createRfcommSocket.invoke(device, port) as BluetoothSocket
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                throw RuntimeException("Your device does not have proper Bluetooth support (IllegalArgumentException)")
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                throw RuntimeException("Your device does not have proper Bluetooth support")
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                throw RuntimeException("Your device does not have proper Bluetooth support (IllegalAccessException)")
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                throw RuntimeException("Your device does not have proper Bluetooth support (InvocationTargetException) $port")
            }

            Logger.log.debug(
                "BT before state: %s, scanmode: %s, bondstate: %s, thread type: %s",
                ByteUtils.adapterStateName(adapter.state),
                ByteUtils.scanModeName(adapter.scanMode),
                ByteUtils.bondStateName(device.bondState),
                threadType.name
            )
            Logger.log.debug("BTCONSOLE: Connecting to addr: %s, port: %d", address, port)

            // Blocks until the link is up or fails; a failure throws IOException, which run()
            // treats as one failed attempt.
            socket?.connect()

            if (socket?.isConnected == false) {
                Logger.log.debug("BTCONSOLE: Failed connection attempt to addr: %s, port: %d", address, port)
                throw IOException("Could not establish a Bluetooth connection")
            } else {
                AppLog.log("BTCONSOLE: Connected to addr: $address, port: $port")
                // Streams are taken only after a successful connect, so a non-null inputStream is
                // what isConnected reads as success.
                inputStream = socket?.inputStream
                outputStream = socket?.outputStream
                Logger.log.debug("BTCONSOLE: Connection complete: addr %s, port: %d", address, port)
            }
        } else if (matchesAddress(address)) {
            val mockDevice = SessionHolder.instance.service

            try {
                // Random 0 to 999 ms delay before the mock streams are wired.
                sleep((1000 * Math.random()).toInt().toLong())
            } catch (e: InterruptedException) {
                // ignored
            }

            if (Math.random() > 0) {
                // Port 1 reads the data pipe and writes the data stream; port 2 reads the
                // command pipe and writes the command stream.
                if (port == 1) {
                    inputStream = mockDevice.dataPipeIn
                    outputStream = mockDevice.dataStreamOut
                } else if (port == 2) {
                    inputStream = mockDevice.cmdPipeIn
                    outputStream = mockDevice.cmdStreamOut

                }
            }
        }
    }

    /**
     * Judged by the input stream alone; connect() assigns both streams together and killConnection
     * nulls them.
     */
    private val isConnected: Boolean
        get() = inputStream != null

    @Synchronized
    private fun killConnection(allowRetry: Boolean) {
        Logger.log.warn("BTCONSOLE: killConnection (type: %s, allowRetry: %b)", threadType.name, allowRetry)
        // Set before closing, so run() sees the new value when a connect attempt fails during or
        // after this call.
        this.allowRetry = allowRetry
        try {
            inputStream?.close()
            // Left non-null if close() throws, so isConnected still reports true in that case.
            inputStream = null
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            outputStream?.close()
            outputStream = null
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Socket is closed after both streams.
        try {
            socket?.close()
            socket = null
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    // //////////////////////////////////////////////////////////////////////////
    // used to notify the service hook when our connection state changes
    // //////////////////////////////////////////////////////////////////////////
    private fun notifyState(state: ConnectionState) {
        // The current outputStream is passed along; after close() it is normally null.
        this.serviceHook.onConnectionStateChanged(threadType, state, address, port, outputStream)
    }

    // //////////////////////////////////////////////////////////////////////////
    // close out our connection
    // //////////////////////////////////////////////////////////////////////////
    fun close() {
        killConnection(false)
    }

    override fun run() {
        // a mock address has no real bluetooth device behind it
        val device = if (matchesAddress(address)) null else adapter.getRemoteDevice(address)
        notifyState(ConnectionState.Connecting)

        // Five attempts at most: triesRemaining goes 5 to 0. The loop also stops early once
        // allowRetry is false.
        var triesRemaining = 5

        // we start out by setting up our connection to the device
        while (triesRemaining-- > 0 && allowRetry) {
            try {
                // log the number of the current attempt
                val currentAttempt = 5 - triesRemaining
                if (currentAttempt > 0) {
                    Logger.log.debug("BTCONSOLE: is retrying %d", currentAttempt)
                }
                connect(device)
                if (isConnected) {
                    // notify e.g. the service that we are now connected
                    Logger.log.debug("BTCONSOLE: about to setConnectionState to connected")
                    notifyState(ConnectionState.Connected)

                    break
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Logger.log.warn("Connect fail, thread type: %s", threadType.name)

                // clean up the current connection while retries are still
                // allowed, then wait a bit before the next attempt
                if (allowRetry) {
                    killConnection(true)
                }
                try {
                    // Waits 200 to 299 ms between attempts.
                    sleep((Math.random() * 100).toLong() + 200)
                } catch (e1: InterruptedException) {
                    e1.printStackTrace()
                }

            }

        }

        // Reached after five failed attempts, or after close() stopped the retries. Streams that
        // connect() wired after a close() are closed here.
        if (!allowRetry) {
            close()
        }
        if (!isConnected) {
            notifyState(ConnectionState.Disconnected)
            return
        }

        // now that we've successfully connected with our device, call out
        // so deriving classes can do this listening; those handlers are
        // assumed to be responsible for making use of the connected streams
        try {
            Logger.log.debug("Connect OK, entering onConnected(), thread type: %s", threadType.name)
            onConnected()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } finally {
            // the connection has ended; clean up
            Logger.log.debug("BTCONSOLE: Cleaning up after closing BT stream")
            // Passes false, so this reader never reconnects once the connected phase ends.
            close()
            notifyState(ConnectionState.Disconnected)

        }

        Logger.log.debug("Stopped reading serial stream")
    }

    companion object {
        fun matchesAddress(address: String): Boolean {
            // The address is upper-cased first, so a lower-case mock address matches too.
            return address.uppercase(Locale.ROOT).startsWith("9E:8B:10")
        }

        private fun defaultAdapter(): BluetoothAdapter {
            // Throws NullPointerException if the platform has no Bluetooth service.
            val bluetoothManager = ContextCompat.getSystemService(NoxApplication.getInstance(), BluetoothManager::class.java)!!
            return bluetoothManager.adapter
        }
    }
}
