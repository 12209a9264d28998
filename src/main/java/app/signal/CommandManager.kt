/*
 * Queues commands for a connected device and runs one background thread that writes them and
 * matches the device's replies to them. Incoming packets reach handlePacket, which stores device
 * info and the login, password and pin challenges in fields and puts command results on
 * responseQueue, while the public send and request methods only put commands on commandQueue. The
 * writer thread, started by startWriter, waits for device info, then walks the authentication
 * steps and afterwards sends one queued command at a time, waiting for the result whose key
 * matches the sequence number it sent. Both queues and all auth flags are shared by the callers'
 * threads and the writer thread, so resetAll and clearState change what the thread does on its
 * next pass.
 */
package app.signal

import app.device.AppLog
import app.device.ByteUtils
import app.device.DeviceControl
import app.protocol.AuthenticateCommand
import app.protocol.ChallengeResponseCommand
import app.protocol.CodeFourCommand
import app.protocol.CodeNineteenCommand
import app.protocol.CodeOneCommand
import app.protocol.CodeThreeCommand
import app.protocol.CodeTwentyCommand
import app.protocol.CodeTwentyTwoCommand
import app.protocol.FileNameCommand
import app.protocol.HashedResponseCommand
import app.protocol.IntPairCommand
import app.protocol.LabelCommand
import app.protocol.PinCommand
import app.protocol.RawDataCommand
import app.protocol.TimestampCommand
import app.protocol.UsernameCommand
import app.protocol.ValueCommand
import app.serial.CmdReader
import device.packet.CommandPacket
import device.packet.CommandResultPacket
import device.packet.FileHeaderPacket
import device.packet.DevicePacket
import device.packet.LoginPromptPacket
import device.packet.PasswordChallengePacket
import device.packet.PinChallengePacket
import logging.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.TimeZone
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.min

/**
 * Single instance whose fields are read and written both by outside callers and by
 * CommandWriterThread, which reaches them directly as members of this enclosing object.
 */
object CommandManager {

    /**
     * Eight-byte value passed, with the password challenge and a fixed string, to
     * ChallengeResponseCommand.sha256Triple; getKey hands out this array itself.
     */
    private val key = ByteArray(8)
    /**
     * Commands waiting to be sent; the writer thread peeks at the head and removes it only after
     * sendCommand returns true, so a command that fails to send stays first in line.
     */
    private val commandQueue: BlockingQueue<CommandPacket> = LinkedBlockingQueue()
    /**
     * Command results from handlePacket and the dummy results made in sendCommand; the writer
     * thread polls it without blocking on each pass.
     */
    private val responseQueue: BlockingQueue<CommandResultPacket> = LinkedBlockingQueue()
    /**
     * Each challenge is held here until its auth step in handleAuthState consumes it and sets the
     * field back to null.
     */
    private var loginChallenge: LoginPromptPacket? = null
    private var passwordChallenge: PasswordChallengePacket? = null
    private var pinChallenge: PinChallengePacket? = null
    /**
     * Set once the pin prompt has gone to serviceHook, so the prompt is raised only once per auth
     * attempt.
     */
    private var challengeSent = false
    private var passwordSent = false
    private var loginSent = false
    private var pinSent = false
    private var authenticated = false
    private var needsPin = false
    private var pin: String? = null
    /**
     * Lowest firmware version, as major, minor and patch, for which CodeNineteenCommand is really
     * sent; older devices get a dummy result instead.
     */
    private val minFirmwareVersion = intArrayOf(1, 1, 3)
    /**
     * Set by requestDisconnect when commands are still queued or awaited; handleResponse closes
     * the reader on the next result and clears it.
     */
    private var disconnectPending = false
    private var deviceInfo: FileHeaderPacket? = null
    /**
     * Command last written and still waiting for its result; the writer thread clears it after
     * handleResponse.
     */
    private var currentCommand: CommandPacket? = null
    private var writerThread: CommandWriterThread? = null

    fun getCommandQueue(): BlockingQueue<CommandPacket> = commandQueue

    fun getDeviceInfo(): FileHeaderPacket? = deviceInfo

    fun isChallengeSent() = challengeSent

    fun isPasswordSent() = passwordSent

    fun isLoginSent() = loginSent

    fun isPinSent() = pinSent

    fun getKey() = key

    fun getLoginChallenge() = loginChallenge

    fun getPasswordChallenge() = passwordChallenge

    fun getPinChallenge() = pinChallenge

    fun isNeedsPin() = needsPin

    fun getMinFirmwareVersion() = minFirmwareVersion

    fun getResponseQueue() = responseQueue

    fun getPin() = pin

    fun isDisconnectPending() = disconnectPending

    fun isAuthenticated() = authenticated

    /**
     * Clears only the auth flags and the pin; stored challenges, device info and both queues stay
     * as they are.
     */
    fun resetState(commandManager: CommandManager) {
        commandManager.clearState()
    }

    fun setAuthenticated(b: Boolean) {
        authenticated = b
    }

    fun setChallengeSent(b: Boolean) {
        challengeSent = b
    }

    fun setPasswordSent(b: Boolean) {
        passwordSent = b
    }

    fun setLoginSent(b: Boolean) {
        loginSent = b
    }

    fun setPinSent(b: Boolean) {
        pinSent = b
    }

    fun setLoginChallenge(packet: LoginPromptPacket?) {
        loginChallenge = packet
    }

    fun setPasswordChallenge(packet: PasswordChallengePacket?) {
        passwordChallenge =packet
    }

    fun setPinChallenge(packet: PinChallengePacket?) {
        pinChallenge = packet
    }

    fun setNeedsPin(b: Boolean) {
        needsPin = b
    }

    fun setDisconnectPending(b: Boolean) {
        disconnectPending = b
    }

    /**
     * Routes a packet by its type number: four types are stored after a cast to the class their
     * field holds, and type 244 results go on responseQueue for the writer thread; any other type
     * is ignored. A packet whose class does not match its type number throws ClassCastException.
     */
    fun handlePacket(packet: DevicePacket) {
        when(packet.packetType) {
            90 -> {
                deviceInfo = packet as FileHeaderPacket
            }
            241 -> {
                loginChallenge = packet as LoginPromptPacket
            }
            240 -> {
                passwordChallenge = packet as PasswordChallengePacket
            }
            239 -> {
                pinChallenge = packet as PinChallengePacket
            }
            244 -> {
                try {
                    responseQueue.put(packet as CommandResultPacket)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * The queue is created without a bound, so put adds at once; each public caller catches the
     * InterruptedException it declares.
     */
    private fun enqueueCommand(command: CommandPacket) {
        AppLog.instance.debug("CommandManager: issueCommand: " + ByteUtils.instance.toHex(command.commandId))
        Logger.instance.info("ACME-CMD: Pushing command, cmd type: 0x%X", command.commandId)
        commandQueue.put(command)
    }

    /**
     * Delegates to requestDisconnect, which closes now or defers until the pending result arrives;
     * with no writer thread it does nothing.
     */
    fun stopWriter() {
        writerThread?.requestDisconnect()
    }

    /**
     * Full reset for a new connection: unlike clearState it also drops device info, all stored
     * challenges, queued commands and queued results, so a writer thread waits for fresh ones.
     */
    fun resetAll() {
        deviceInfo = null
        loginChallenge = null
        passwordChallenge = null
        pinChallenge = null
        responseQueue.clear()
        disconnectPending = false

        commandQueue.clear()
        clearState()
    }

    private fun clearState() {
        AppLog.instance.debug("CommandManager: Resetting state machine")
        challengeSent = false
        pinSent = false
        passwordSent = false
        loginSent = false
        authenticated = false
        needsPin = false
        pin = null
    }

    fun enqueueFileRequest(filename: String) {
        try {
            enqueueCommand(FileNameCommand(filename))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns a new three-element array from the last device info, or null before that packet
     * arrives.
     */
    fun getDeviceVersion(): IntArray? {
        deviceInfo?.let { return intArrayOf(it.major, it.minor, it.patch) }
        return null
    }

    fun getCurrentCommand() = currentCommand

    fun getDeviceName(): String {
        // Gives an empty string both before device info arrives and when the info carries no name.
        deviceInfo?.let { return it.name ?: return "" }
        return ""
    }

    /**
     * True when current is at or below the given version, compared from major down, with equal
     * versions counting. Example: current 1.1.3 against 1.2.0 makes minorMatch true, against 1.1.3
     * makes patchMatch true, and against 1.0.9 leaves all three false.
     */
    fun isVersionBefore(current: IntArray, major: Int, minor: Int, patch: Int): Boolean {
        if (current.size != 3) {
            throw RuntimeException("firmware version should have 3 integer components")
        }
        val majorMatch = current[0] < major
        val minorMatch = current[0] == major && current[1] < minor
        val patchMatch = current[0] == major && current[1] == minor && current[2] <= patch
        return majorMatch || minorMatch || patchMatch
    }

    /**
     * Queues three commands in this order; the writer sends them in queue order after
     * authentication, and sendCommand may answer the CodeNineteenCommand itself.
     */
    fun requestDeviceInfo() {
        try {
            enqueueCommand(CodeTwentyTwoCommand())
            enqueueCommand(CodeNineteenCommand())
            enqueueCommand(CodeTwentyCommand())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun sendBytes(bytes: ByteArray?) {
        try {
            enqueueCommand(RawDataCommand(bytes))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Inverted result: true when the chunk could not be queued because the thread was interrupted,
     * false once it is queued.
     */
    fun sendFileChunk(chunk: AuthenticateCommand): Boolean {
        return try {
            enqueueCommand(chunk)
            false
        } catch (e: InterruptedException) {
            e.printStackTrace()
            true
        }
    }

    /**
     * Queues a plain PinCommand; this is apart from the hashed answer to a pin challenge sent in
     * handleAuthState.
     */
    fun sendPin(pin: String) {
        try {
            enqueueCommand(PinCommand(pin))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun setFriendlyName(friendlyName: String) {
        try {
            enqueueCommand(LabelCommand(friendlyName))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun sendMode(mode: Int) {
        try {
            enqueueCommand(ValueCommand(mode))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun setCurrentCommand(command: CommandPacket?) {
        currentCommand = command
    }

    fun startRecording() {
        try {
            enqueueCommand(CodeThreeCommand())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * sendCommand answers this with a dummy result instead of writing it when the service state
     * already has bit 0x08 set.
     */
    fun startStream() {
        try {
            enqueueCommand(IntPairCommand(0, 1))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Stops and joins any earlier writer before starting the new one, so calls here leave a single
     * CommandWriterThread running.
     */
    fun startWriter(cmdThread: CmdReader, os: OutputStream?, serviceHook: DeviceControl) {
        stopWriterThread()
        val thread = CommandWriterThread(cmdThread, os, serviceHook)
        thread.start()
        writerThread = thread
    }

    fun stopRecording() {
        try {
            enqueueCommand(CodeFourCommand())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun stopStream() {
        try {
            enqueueCommand(CodeOneCommand())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * stopRunning interrupts the thread so a pending sleep ends early, and join then waits for run
     * to see running false and return; writerThread is set to null even if the join was
     * interrupted.
     */
    fun stopWriterThread() {
        writerThread?.stopRunning()
        try {
            writerThread?.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        writerThread = null
    }

    fun setPin(value: String) {
       pin = value
    }

    /**
     * The 0 passed here is replaced in sendCommand by the local time at the moment of sending.
     */
    fun sendTimeSync() {
        try {
            enqueueCommand(TimestampCommand(0L))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Owns the output stream and the sequence counter; it sends at most one command at a time and
     * waits for the result carrying the same key before sending the next.
     */
    private class CommandWriterThread(
        private val cmdThread: CmdReader,
        private val output: OutputStream?,
        private val serviceHook: DeviceControl
    ) : Thread("CommandManagerThread") {
        /**
         * Key of the last command written, kept in 0 to 255; a result counts as matching only when
         * its key equals this.
         */
        private var sequence = 0
        /**
         * Equals sequence when no result is awaited, and the main loop sends only in that state.
         */
        private var lastAckedSequence = 0
        /**
         * Time of the last stall warning, in nanoTime, so the warning repeats at most once per
         * second.
         */
        private var lastWarnTime: Long = 0
        /**
         * Time of the last full write, in nanoTime, used to measure how long a result has been
         * awaited.
         */
        private var lastSendTime: Long = 0
        private var running = true

        /**
         * Example: 255 becomes 0.
         */
        private fun nextSequence() {
            sequence = (sequence + 1) % 256
        }

        override fun run() {
            // Wait for protocol packet
            val timeoutMillis: Long = 25000
            // Waits up to 25 seconds, checking every 200 ms, for handlePacket to store device
            // info; without it the reader is closed and the command loop below never runs.
            val beginTime = System.nanoTime()
            var hasResponse = false
            while (running) {
                if (System.nanoTime() - beginTime < timeoutMillis * 1000000) {
                    if (deviceInfo != null) {
                        hasResponse = true
                        break
                    }
                    Logger.instance.info("Waiting for protocol packet...")
                    sleepBriefly()
                    continue
                }
                break
            }
            if (!hasResponse) {
                Logger.instance.warn("Timeout expired while waiting for protocol packet, disconnecting")
                cmdThread.close()
            }
            // Each pass ends with a 200 ms sleep unless a command was just sent or a result
            // handled, in which case it loops again at once.
            while (hasResponse && running) {
                val response = responseQueue.poll()

                // No response and no command waiting for response
                if (response == null && sequence == lastAckedSequence) {
                    // Authentication runs only while nothing is outstanding; once it is complete,
                    // queued commands go out one at a time in queue order.
                    if (!authenticated) {
                        handleAuthState(null)
                    } else {
                        val cmd = commandQueue.peek()
                        if (cmd != null && sendCommand(cmd, null)) {
                            commandQueue.poll()
                            continue
                        }
                    }
                } else if (response != null) {
                    // Have response
                    if (response.key == sequence) {
                        Logger.instance.info(
                            "ACME-CMD-THREAD: Got response, cmd key: %d, result: %d",
                            response.key,
                            response.detail
                        )
                        // Marks the exchange closed, so the next pass may send again even when no
                        // current command is set, as with the dummy result for
                        // CodeNineteenCommand.
                        lastAckedSequence = sequence
                        val command = getCurrentCommand()
                        if (command != null) {
                            // Handles the result against the command that was sent, then clears it
                            // so requestDisconnect sees nothing pending.
                            handleResponse(command, response)
                            setCurrentCommand(null)
                            continue
                        }
                    } else {
                        // The mismatched result has already been polled, so it is dropped and the
                        // thread keeps waiting for the expected key.
                        Logger.instance.warn(
                            "ACME-CMD-THREAD: Got response but for a wrong cmd key: %d (expected key: %d), cmd result: %d",
                            response.key,
                            sequence,
                            response.detail
                        )
                    }
                } else {
                    // A result is still awaited: once 6 seconds have passed since the last send,
                    // this warns at most once per second, logging 0xFF when no current command is
                    // set.
                    val t = System.nanoTime()
                    if (t - lastSendTime > 6000 * 1000000L && t - lastWarnTime > 1000 * 1000000L) {
                        Logger.instance.warn(
                            "ACME-CMD-THREAD: Been waiting on cmd key: %d, cmd type: 0x%X for %d secs, got %d packets queued",
                            sequence,
                            getCurrentCommand()?.commandId ?: 0xFF,
                            (t - lastSendTime) / (1000 * 1000000L),
                            commandQueue.size
                        )
                        lastWarnTime = t
                    }
                }

                // Wait a bit before polling again
                sleepBriefly()
            }
            Logger.instance.error("Exiting cmd parser write thread")
        }

        /**
         * Advances authentication by one step per call: send the username when a login challenge
         * is stored, answer the password challenge, raise the pin prompt once, then answer the pin
         * challenge after setPin. Each step returns early, so the next runs on a later pass of the
         * loop, and the result of command 8 or 9 in handleResponse then sets authenticated or
         * needsPin.
         */
        private fun handleAuthState(fileRecordingDirectory: File?) {
            // A pending login challenge restarts authentication from scratch
            if (loginChallenge != null) {
                // clearState makes loginSent false, so the block below sends the username in this
                // same call.
                resetState(CommandManager)
                serviceHook.configure(false, false, false)
            }
            if (!loginSent) {
                if (loginChallenge != null) {
                    val passphrase = "Generic"
                    val startCmd = UsernameCommand(passphrase)
                    loginChallenge = null
                    Logger.instance.info("[AUTH] Sending start login command")
                    AppLog.instance.debug("CommandManager: startLoginCommand")
                    // loginSent takes the send result; loginChallenge is already null, so any
                    // further attempt waits for a new login challenge.
                    loginSent = sendCommand(startCmd, fileRecordingDirectory)
                }
                return
            }
            if (!passwordSent) {
                val challenge: PasswordChallengePacket? = passwordChallenge
                if (challenge != null) {
                    // Hash of the device's challenge bytes, the same fixed string sent at login,
                    // and key.
                    val response: ByteArray = ChallengeResponseCommand.sha256Triple(
                        challenge.challenge, "Generic", key
                    )
                    passwordChallenge = null // Remove for future calls

                    // Send response
                    val responseCmd = ChallengeResponseCommand(response)
                    Logger.instance.info("[AUTH] Sending password challenge response")
                    sendCommand(responseCmd, fileRecordingDirectory)
                    passwordSent = true
                }
                return
            }
            // needsPin comes from a result of 1 to command 8 or 9; configure asks the service side
            // once for a pin, which then arrives through setPin.
            if (needsPin && !challengeSent) {
                serviceHook.configure(false, true, false)
               challengeSent = true
                return
            }
            // Answer the pin challenge once a pin has been set
            if (needsPin && getPin() != null) {
                val pinChallenge1 = pinChallenge
                if (pinChallenge1 != null) {
                    // Hash of the stored pin challenge bytes and the pin given to setPin.
                    val pinResponse: ByteArray = HashedResponseCommand.sha256Pair(pinChallenge1.challenge, getPin())
                    setPinChallenge(null) // Remove for future calls

                    // Send pin response
                    val responseCmd: CommandPacket = HashedResponseCommand(pinResponse)
                    Logger.instance.info("[AUTH] Sending pin challenge response")
                    sendCommand(responseCmd, fileRecordingDirectory)
                    serviceHook.configure(false, false, true)
                    pinSent = true
                }
                return
            }
            Logger.instance.info(
                "[AUTH] Waiting for some response; hasSentLogin: true, hasSentChallengeResponse: true, needsPin: %b, hasSentPin: %b",
                needsPin,
                pinSent
            )
            // Nothing to send yet; this extra sleep slows the loop while the device's reply is
            // awaited.
            sleepBriefly()
        }

        /**
         * An interrupt, as from stopRunning, ends the sleep early and is only printed; the calling
         * loop then checks running.
         */
        private fun sleepBriefly() {
            try {
                sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        private fun handleResponse(command: CommandPacket, response: CommandResultPacket) {
            // -5 (detail 251 as an unsigned byte) from any command restarts authentication from the
            // login step. Queued commands are kept.
            if (response.detail == 251) {
                // Not authenticated
                resetState(CommandManager)
                serviceHook.configure(false, false, false)
                Logger.instance.info("[AUTH] Got not-authenticated, resetting state machine")
            } else {
                // Command ids 8 and 9 finish authentication: a result of 0 sets authenticated and
                // lets queued commands flow, 1 turns on the pin steps in handleAuthState, and
                // other results change nothing.
                when (command.commandId) {
                    8, 9 -> {
                        if (response.detail == 0) {
                            authenticated = true
                            serviceHook.configure(true, false, false)
                            Logger.instance.info("[AUTH] Authenticated, starting actual work!")
                        } else if (response.detail == 1) {
                            needsPin = true
                            pinSent = false
                        }
                    }
                    // A nonzero result for a file request marks that file's transfer as failed,
                    // passing on the result code.
                    5 -> {
                        if (response.detail != 0) {
                            val fileTransferInfo = FileTransferCache.instance
                            val request = command as FileNameCommand
                            fileTransferInfo.setFileTransferFailed(request.fileName, response.detail)
                        }
                    }
                    // Every result for a file chunk is reported, along with whether the chunk's
                    // data was empty.
                    6 -> {
                        val request = command as AuthenticateCommand
                        val transferInfo = FileTransferCache.instance
                        transferInfo.setPutFileResult(
                            request.fileName,
                            response.detail,
                            request.data.size == 0
                        )
                    }
                }
            }
            // A disconnect deferred by requestDisconnect happens here, after any result, with a
            // 100 ms pause before the reader is closed.
            if (disconnectPending) {
                try {
                    sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                cmdThread.close()
                disconnectPending = false
            }
        }

        /**
         * Returns true when the command was written or answered locally with a dummy result, and
         * false when there is no stream, the write failed or the thread was interrupted. Only a
         * real write sets currentCommand and lastSendTime.
         */
        private fun sendCommand(command: CommandPacket, fileRecordingDirectory: File?): Boolean {
            // Wait for stream
            val beginTime = System.nanoTime()
            // With no output stream, it gives up and returns false after 10 seconds of 200 ms
            // sleeps.
            while (output == null) {
                if (System.nanoTime() - beginTime > 10000 * 1000000L) {
                    return false
                }
                sleepBriefly()
            }

            // Older A1 firmware does not support the request-timestamp command:
            // answer it with a dummy command result instead of sending it
            var command = command
            // Example: device 1.1.2 against the minimum 1.1.3 makes isVersionBefore false, so a
            // dummy result is queued; device 1.2.0 makes it true and the command is sent. Missing
            // device info also gets the dummy.
            if (command is CodeNineteenCommand) {
                val info: FileHeaderPacket? = deviceInfo
                if (info == null || !isVersionBefore(
                        minFirmwareVersion,
                        info.major, info.minor, info.patch
                    )
                ) {
                    Logger.instance.error("ACME-CMD-THREAD: Not issuing request-timestamp cmd, A1 firmware does not support it, sending dummy response")
                    try {
                        // The dummy carries the current key, which the main loop takes as a
                        // matching result on its next poll.
                        responseQueue.put(
                            CommandResultPacket(
                                command.commandId,
                                sequence,
                                0
                            )
                        )
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        return false
                    }
                    return true
                }
            }

            // Advance sequence and continue
            nextSequence()

            // Replace the time sync command with one carrying the current local time
            if (command is TimestampCommand) {
                // getOffset includes daylight saving at this instant. Example: an offset of
                // 7,200,000 ms logs 2.00 hours, and the value sent is now plus that offset, times
                // 1000 for microseconds.
                val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()
                val tzOffsetHours = offset / 1000.0 / 60.0 / 60.0
                Logger.instance.info("tz offset hours: %.2f", tzOffsetHours)
                val localTimeMicroSecs = (System.currentTimeMillis() + offset) * 1000L
                val cmd = TimestampCommand(localTimeMicroSecs)
                // The service receives the same microsecond value that goes to the device.
                serviceHook.setTimeOffset(localTimeMicroSecs) // Tell service
                Logger.instance.info("Sending time sync: %d", System.currentTimeMillis() + offset)
                command = cmd
            }

            // Protect against sending start stream cmd if we're already streaming...
            if (command is IntPairCommand && serviceHook.getState() and 0x08 > 0) {
                Logger.instance.error("ACME-CMD-THREAD: Not issuing startstream cmd, stream is already started, sending dummy response")
                try {
                    // The sequence was already advanced, so this dummy's key matches and the main
                    // loop closes the exchange with it.
                    responseQueue.put(
                        CommandResultPacket(
                            command.commandId,
                            sequence,
                            0
                        )
                    )
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    return false
                }
                return true
            }
            var totalBytes = 0
            // Serialized with the new key, so the key inside the bytes is the one the result must
            // carry.
            val data = command.getSerializedData(sequence)
            Logger.instance.info(
                "ACME-CMD-THREAD: Writing command, cmd key: %d, cmd type: %d, total bytes: %d",
                sequence,
                command.commandId,
                data.size
            )
            var i = 0
            var chunks = 0
            while (i < data.size) {
                // Write max 256 bytes at a time
                val chunkSize = min((data.size - i).toDouble(), 256.0).toInt()
                try {
                    output.write(data, i, chunkSize)
                    output.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Marks nothing as outstanding so the loop does not wait for a result to a
                    // partial write; returning false keeps the command at the head of commandQueue
                    // for another try.
                    lastAckedSequence = sequence
                    return false
                }
                i += chunkSize
                totalBytes += chunkSize
                chunks++
            }

            // Write cmd to file too if we want
            if (fileRecordingDirectory != null) {
                // Example: key 10 and command id 0x16 give cmd-key_0x00A-cmd0x16.hex; a later
                // command with the same key and id overwrites that file.
                val filename: String = String.format(
                    "cmd-key_0x%03X-cmd0x%X.hex",
                    sequence,
                    command.commandId
                )
                val commandFile = File(fileRecordingDirectory, filename)
                var os: FileOutputStream? = null
                try {
                    os = FileOutputStream(commandFile)
                    os.write(data)
                    os.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Set only after a full write, so handleResponse gets the command whose key the result
            // matches.
            setCurrentCommand(command)
            Logger.instance.info(
                "ACME-CMD-THREAD: Flushing... packet sent in %d chunks (%d bytes)",
                chunks,
                totalBytes
            )
            try {
                output.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Starts the 6 second clock checked by the stall warning in run.
            lastSendTime = System.nanoTime()
            return true
        }

        /**
         * Closes at once when nothing is queued and no result is awaited; otherwise handleResponse
         * closes the reader after the next result.
         */
        fun requestDisconnect() {
            if (getCommandQueue().size == 0 && getCurrentCommand() == null) {
                cmdThread.close()
            } else {
                Logger.instance.info("Pending commands, not disconnecting recorder yet...")
                setDisconnectPending(true)
            }
        }

        /**
         * The interrupt ends any current sleep early, and run leaves its loops the next time it
         * checks running.
         */
        fun stopRunning() {
            running = false
            this.interrupt()
        }
    }
}
