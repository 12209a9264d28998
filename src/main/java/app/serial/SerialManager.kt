/*
 * Runs a background loop that turns raw byte chunks into packets and passes them to a subclass.
 * addResponse queues bytes, the loop feeds them to a PacketStreamParser that fills the message
 * queue, and each drained packet goes to process before tryProcess runs. A CMD manager with
 * nothing to do waits on a shared lock until addResponse or stop notifies it, or a one-second
 * timeout passes. stop clears the started flag, and the loop runs reset as it exits.
 */
package app.serial

import app.device.AppLog
import nortavan.protocol.PacketStreamParser
import device.packet.DevicePacket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger

abstract class SerialManager(managerType: ThreadType) {

    private val type = managerType
    private val lock = Object()
    private val byteQueue = LinkedBlockingQueue<ByteArray>()
    private val messageQueue = LinkedBlockingQueue<DevicePacket>()
    /**
     * Set by addResponse on another thread and cleared by the loop after its wait, so it is
     * volatile.
     */
    @Volatile private var responseReady: Boolean = false
    private var lastTime: Long = 0
    private val parser: PacketStreamParser

    init {
        // Both parsers write into the same messageQueue; only the tag passed in differs.
        parser = when (managerType) {
            ThreadType.CMD -> PacketStreamParser(messageQueue, "CMD")
            ThreadType.DATA -> PacketStreamParser(messageQueue, "DATA")
        }
    }

    private val started = AtomicBoolean(false)
    @Volatile private var loopThread: Thread? = null

    protected open fun reset() {
        responseReady = false
        byteQueue.clear()
        messageQueue.clear()
    }

    private val loop = object : Runnable {
        private var lastBytes: ByteArray? = null
        override fun run() {
            Logger.log.info("loop starting, is cmd ? %b", type === ThreadType.CMD)

            while (started.get()) {
                var didSomething = false
                try {
                    // Checking isEmpty first keeps take from blocking the loop when no bytes are
                    // queued.
                    if (!byteQueue.isEmpty()) {
                        lastTime = System.currentTimeMillis()
                        val bytes = byteQueue.take()
                        didSomething = true
                        lastBytes = bytes
                        if (bytes != null) parser.feed(bytes, 0, bytes.size)
                    }

                    if (!messageQueue.isEmpty()) {
                        val packet = messageQueue.take()
                        didSomething = true
                        process(packet)
                    }

                    // tryProcess runs on every pass, but its result only counts when nothing was
                    // dequeued; a true return then keeps a CMD loop from waiting.
                    if (didSomething) {
                        tryProcess()
                    } else {
                        didSomething = tryProcess()
                    }

                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // a CMD manager with nothing to do waits for the next response
                if (!didSomething && type === ThreadType.CMD) {
                    synchronized(lock) {
                        // The timeout makes the loop re-check started and hasPendingResponse at
                        // least once a second, even if a notify was missed.
                        while (!hasPendingResponse() && started.get()) {
                            try {
                                lock.wait(1000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                        }
                        // Cleared so the next wait needs a fresh addResponse.
                        responseReady = false
                    }
                }

            }
            Logger.log.info("loop ending, is cmd ? %b", type === ThreadType.CMD)
            // Subclasses overriding reset have their own cleanup run here, on the loop thread.
            reset()
        }
    }

    fun addResponse(bytes: ByteArray) {
        try {
            byteQueue.put(bytes)
            // Only CMD loops ever wait on the lock, so only they need the notify.
            if (type === ThreadType.CMD) {
                synchronized(lock) {
                    responseReady = true
                    lock.notify()
                }
            }
        } catch (e: InterruptedException) {
            Logger.log.debug("InterruptedException in addRawResponse")
            e.printStackTrace()
        }

    }

    protected abstract fun process(packet: DevicePacket)

    protected fun isResponseReady(): Boolean {
        return responseReady
    }

    protected fun setResponseReady(v: Boolean) {
        responseReady = v
    }

    protected fun getLastTime(): Long {
        return lastTime
    }

    protected fun setLastTime(time: Long) {
        lastTime = time
    }

    val isStarted: Boolean
        get() = started.get()

    protected fun getLock(): Any {
        return lock
    }

    protected open fun hasPendingResponse(): Boolean {
        return responseReady
    }

    @Throws(InterruptedException::class)
    protected open fun tryProcess(): Boolean {
        return false
    }

    fun start() {
        AppLog.log("Starting Manager, type: $type")
        Logger.log.info("Starting Manager, is cmd ? %b", type === ThreadType.CMD)
        // A stopped loop is allowed to finish (and run its reset) before the new one starts.
        val old = loopThread
        // After stop() then start(), this waits for the old loop to run its reset, so that reset
        // cannot clear the new loop's queues; if started is still true, no join happens.
        if (old != null && old !== Thread.currentThread() && !started.get()) {
            try {
                old.join()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        byteQueue.clear()
        messageQueue.clear()
        started.set(true)
        val t = Thread(loop)
        loopThread = t
        t.start()
    }

    fun stop() {
        Logger.log.info("Stopping Manager")
        // The notify wakes a waiting CMD loop at once instead of after its timeout.
        started.set(false)
        synchronized(lock) {
            lock.notify()
        }
    }
}
