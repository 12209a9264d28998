/*
 * Drives the command side of a device link, sending one command at a time and routing whatever the
 * device sends back. issueCommand appends to a FIFO queue and wakes the worker thread that
 * SerialManager runs, which then calls tryProcess. tryProcess sends the head command with the
 * current transmit key and holds further sends until handleCommandResult sees a result carrying
 * that key, or until 10 seconds pass. process dispatches incoming packets by type, storing device
 * info and PIN challenges, answering login and password prompts itself, and handing other packets
 * to shared singletons.
 */
package com.talrorex.mobile.bluecomm

import logging.Logger
import device.packet.CommandPacket
import device.packet.CommandResultPacket
import device.packet.DevicePacket
import device.packet.FileHeaderPacket
import device.packet.PasswordChallengePacket
import device.packet.PinChallengePacket
import app.protocol.AuthenticateCommand
import app.protocol.ChallengeResponseCommand
import app.protocol.CodeNineteenCommand
import app.protocol.CodeTwentyCommand
import app.protocol.CodeTwentyTwoCommand
import app.protocol.FileNameCommand
import app.protocol.HashedResponseCommand
import app.protocol.TimestampCommand
import app.protocol.UsernameCommand
import app.serial.SerialManager
import app.serial.ThreadType
import app.signal.DeviceRegistry
import app.signal.DeviceState
import app.signal.DeviceStateSync
import app.signal.FileTransferCache
import app.signal.SignalManager
import app.device.AppLog
import app.device.ByteUtils
import java.util.TimeZone
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class CommandPacketManager constructor(private val callback: CommandCallback) : SerialManager(ThreadType.CMD) {

    interface CommandCallback {
        fun sendBytes(data: ByteArray): Boolean
        fun onStreamStarted()
        fun onStreamStopped()
        fun onPinChallenge()
        fun onAuthResult(result: Boolean)
        fun onDeviceError(message: String)
    }

    companion object {
        // 8 zero bytes passed along when answering the password challenge
        private val emptyBytes = ByteArray(8)
    }

    /**
     * This queue is unbounded; a command leaves its head only after its bytes were written, so a
     * failed send is retried on a later pass.
     */
    private val commandQueue: BlockingQueue<CommandPacket> = LinkedBlockingQueue()

    // last device info packet (FileHeaderPacket) received from the device
    private var deviceInfo: FileHeaderPacket? = null

    // last PIN challenge, answered later with the pin entered by the user
    private var pinChallenge: PinChallengePacket? = null

    // key of the next command to send, wraps around to 0 after 255
    private var transmitKey = 1

    // last sent command that is still waiting for its result
    private var lastCommand: CommandPacket? = null

    /**
     * Null until a device info packet has arrived. Each new one replaces the previous one.
     */
    fun getDeviceVersion(): IntArray? = if (deviceInfo != null) {
        intArrayOf(deviceInfo!!.major, deviceInfo!!.minor, deviceInfo!!.patch)
    } else {
        null
    }

    fun getDeviceName(): String = deviceInfo?.name ?: ""

    /**
     * The command waits behind any already queued ones. If the thread is interrupted, the
     * exception is logged and the worker is not woken.
     */
    fun issueCommand(newCommand: CommandPacket) {
        AppLog.debug("CmdPacketManager: issueCommand: command=" + ByteUtils.commandName(newCommand.commandId) + ", key=" + newCommand.key)

        try {
            Logger.info("Put command: %s", ByteUtils.commandName(newCommand.commandId))
            commandQueue.put(newCommand)

            // Setting the ready flag and notifying under the shared lock wakes the worker so that
            // it calls tryProcess.
            synchronized(getLock()) {
                setResponseReady(true)
                (getLock() as Object).notify()
            }
        } catch (e: InterruptedException) {
            Logger.debug("InterruptedException in issueCommand")
            e.printStackTrace()
        }
    }

    private fun handleCommandResult(result: CommandResultPacket) {
        AppLog.debug("CmdPacketManager: handleCommandResult: command=" + ByteUtils.commandName(result.commandId) + ", key=" + result.key + ", result=" + result.detail)
        if (lastCommand == null) {
            Logger.debug(
                "Error in handleCommandResult, lastCommand is null: %d",
                result.key
            )
            return
        }

        // The key is incremented after each send, so the pending command used the previous value,
        // wrapped at 256: with transmitKey 0 the expected key is 255, and with 1 it is 0.
        val expectedKey = (transmitKey + 255) % 256
        val actualKey = result.key
        // A mismatched result leaves lastCommand pending, so sending stays blocked until a match
        // or the timeout.
        if (expectedKey != actualKey) {
            Logger.debug("Error in handleCommandResult, got key $actualKey but was expecting $expectedKey")
            return
        }

        Logger.debug("Got response for key: %d", actualKey)

        val cmdFile: FileNameCommand
        val cmdPut: AuthenticateCommand

        when (lastCommand!!.commandId) {
            0 -> {
                Logger.info("start stream result: " + result.detail + " for cmd " + ByteUtils.commandName(lastCommand!!.commandId))
                callback.onStreamStarted()
                // Starting the stream queues the three follow-up commands behind anything already
                // waiting.
                sendInitCommands()
            }
            1 -> {
                Logger.info("stop stream result: " + result.detail + " for cmd " + ByteUtils.commandName(lastCommand!!.commandId))
                callback.onStreamStopped()
            }
            4 -> // nothing to do here
                Logger.info("stop recording result: " + result.detail + " for cmd " + ByteUtils.commandName(lastCommand!!.commandId))
            5 -> {
                cmdFile = lastCommand as FileNameCommand
                val resultStr = cmdFile.fileName
                Logger.info("REC_COMMAND_GETFILE response: %d for file %s", result.detail, resultStr)
                // Only a non-zero detail is recorded for the file, as a failure.
                if (result.detail != 0) {
                    FileTransferCache.instance.setFileTransferFailed(resultStr, result.detail)
                }
            }
            6 -> {
                cmdPut = lastCommand as AuthenticateCommand
                Logger.info("REC_COMMAND_PUTFILE response: %d for file %s", result.detail, cmdPut.fileName)
                // The third argument tells the cache whether this put carried no data.
                FileTransferCache.instance.setPutFileResult(
                    cmdPut.fileName,
                    result.detail,
                    cmdPut.data.isEmpty()
                )
            }
            8, 9 -> {
                Logger.debug("AUTH CHALLENGE RESPONSE: %d", result.detail)
                // A detail of 0 counts as success for both challenge answers; command 8 with
                // detail 251 also reports a device error.
                callback.onAuthResult(result.detail == 0)
                if (lastCommand!!.commandId == 8) {
                    if (result.detail == 251) {
                        callback.onDeviceError("Device error")
                    }
                }
            }
            19, 20, 22, 23 -> {
                Logger.info("misc. result: " + result.detail + " for cmd " + ByteUtils.commandName(lastCommand!!.commandId))
                SignalManager.instance.onPacket(result)
            }
            else -> Logger.info("unhandled result: " + result.detail + " for cmd " + ByteUtils.commandName(lastCommand!!.commandId))
        }

        // Clearing this lets tryProcess send the next queued command.
        lastCommand = null
    }

    override fun process(packet: DevicePacket) {
        AppLog.debug("CmdPacketManager: dataPacketReceived: " + packet.typeName)
        Logger.debug("dataPacketReceived: %s", packet.typeName)

        val packetType = packet.packetType

        when (packetType) {
            90 -> {
                Logger.info("Received Packet ID Fileheader")
                deviceInfo = packet as FileHeaderPacket
            }
            243 -> {
                Logger.info("Packet Device State ")
                DeviceStateSync.instance.updateDeviceState(packet, DeviceState.Source.Command)
            }
            // Command results are matched by key against the single pending command.
            244 -> handleCommandResult(packet as CommandResultPacket)
            246 -> {
                Logger.info("Packet File")
                FileTransferCache.instance.writeChunk(packet)
            }
            247 -> Logger.info("Packet Record Id ")
            238 -> Logger.info("Packet Binary Large Object ")
            249 -> Logger.info("Packet Study Quality ")
            248 -> Logger.info("Packet Event")
            250, 251, 252, 253, 254, 255 -> {
                Logger.info("Misc channel stuff: %d", packetType)
                SignalManager.instance.onPacket(packet)
            }
            239 -> {
                Logger.info("Received PIN Challenge")
                // The challenge is kept so that sendPinResponse can answer it once the user enters
                // a PIN.
                pinChallenge = packet as PinChallengePacket
                callback.onPinChallenge()
            }
            240 -> {
                Logger.info("Received Password Challenge")

                val pwChallenge = packet as PasswordChallengePacket
                // The password challenge is answered at once with fixed arguments, without going
                // through the callback.
                val params = ChallengeResponseCommand.sha256Triple(pwChallenge.challenge, "Generic", emptyBytes)
                val responseCommand = ChallengeResponseCommand(params)
                Logger.debug("[AUTH] Sending password challenge response")
                issueCommand(responseCommand)
            }
            241 -> {
                Logger.info("Received Login Prompt")
                issueCommand(UsernameCommand("Generic"))
            }
            242 -> {
                Logger.info("Serial port info")
                DeviceRegistry.instance.storePortInfo(packet)
            }
            -5 -> {
                return
            } // don't spam log
            -6, -3, -2, -1 -> Logger.info("Device invalid, not supported, error, or not recording/streaming ")
            else -> Logger.info("Unknown response of type %d", packetType)
        }
    }

    override fun tryProcess(): Boolean {
        // queued file transfer commands go first
        val chunkQueue = FileTransferCache.instance.chunkQueue
        // One queued file chunk is moved into the command queue per pass and sent in FIFO order on
        // later passes.
        if (!chunkQueue.isEmpty()) {
            issueCommand(chunkQueue.take() as CommandPacket)
            return true
        }

        var command: CommandPacket?
        // check if we have a response pending longer than 10 sec and log error for potential timeout issues
        if (lastCommand != null) {
            val timeTaken = System.currentTimeMillis() - getLastTime()
            // If no result arrives within 10000 ms of the last successful send, the pending
            // command is dropped so the queue can advance.
            if (timeTaken > 10000) {
                Logger.debug("Command timeout! " + ByteUtils.commandName(lastCommand!!.commandId) + " with key: " + (transmitKey + 255) % 256)
                lastCommand = null
            }
        }

        // don't send another command yet if we're waiting on a response
        if (lastCommand != null) {
            return false
        }

        // peek leaves the command queued until the send succeeds.
        command = commandQueue.peek()
        if (command == null) {
            return false
        }

        // time sync commands are rebuilt with the current local time
        if (command is TimestampCommand) {
            // The offset is in milliseconds. For example, a UTC+2 zone gives 7200000, which the
            // log line prints as 2.00 hours.
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong() // ms
            Logger.debug("tz offset hours: %.2f", offset / 1000.0 / 60.0 / 60.0)

            // repack command with current device time
            // send this time value in microseconds
            val currentDeviceTime = (System.currentTimeMillis() + offset) * 1000

            // The rebuilt command replaces the queued one only for this send; take() below still
            // removes the queued original.
            command = TimestampCommand(currentDeviceTime)

            // set the time sync now
            DeviceStateSync.instance.setDeviceTime(currentDeviceTime)
            Logger.debug(
                "Sending time sync: %d",
                System.currentTimeMillis() + offset
            )
        }

        // The current transmit key is written into the serialized bytes, and the result packet
        // must carry that same key.
        val data = command.getSerializedData(transmitKey)

        // true means the bytes were written
        if (callback.sendBytes(data)) {
            Logger.debug(
                "Successful put of cmd %s, transmit key: %d, byte size: %d",
                ByteUtils.commandName(command!!.commandId),
                transmitKey,
                data.size
            )
            setLastTime(System.currentTimeMillis())
            commandQueue.take()
            lastCommand = command
            transmitKey++
            // handle wrap around case
            if (transmitKey == 256) {
                transmitKey = 0
            }
        } else {
            // unable to do anything right now!
            Logger.info("Failed to send command %s", ByteUtils.commandName(command.commandId))
            // Marking the response as ready keeps hasPendingResponse true, so the worker tries
            // this command again.
            synchronized(getLock()) {
                setResponseReady(true)
            }
        }

        // True means work was attempted this pass; false means nothing could be sent.
        return true
    }

    fun sendInitCommands() {
        // commands sent once the stream has started
        issueCommand(CodeTwentyTwoCommand())
        issueCommand(CodeNineteenCommand())
        issueCommand(CodeTwentyCommand())
    }

    fun sendPinResponse(pin: String) {
        // This requires that a PIN challenge has arrived; otherwise the !! throws a
        // NullPointerException.
        val params = HashedResponseCommand.sha256Pair(
            pinChallenge!!.challenge, pin
        )
        val responseCommand = HashedResponseCommand(params)
        issueCommand(responseCommand)
    }

    override fun reset() {
        super.reset()

        Logger.info("OnExitCleanup")

        // kill command processing and clear the queue
        setLastTime(0)
        // transmitKey, deviceInfo and pinChallenge are kept across a reset.
        commandQueue.clear()
        // With no command pending, a late result for it is ignored by the null check in
        // handleCommandResult.
        lastCommand = null
    }

    /**
     * Reports work whenever a wake-up was signalled or file chunks are still waiting to be queued.
     */
    override fun hasPendingResponse(): Boolean =
        isResponseReady() || !FileTransferCache.instance.chunkQueue.isEmpty()
}
