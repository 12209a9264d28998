package mock;

import app.device.AesCipher;
import app.device.ByteUtils;
import app.device.SignalType;
import app.protocol.AuthenticateCommand;
import app.protocol.ChallengeResponseCommand;
import app.protocol.FileNameCommand;
import app.protocol.HashedResponseCommand;
import app.protocol.LabelCommand;
import app.protocol.RawDataCommand;
import app.protocol.TimestampCommand;
import app.protocol.UsernameCommand;
import app.protocol.ValueCommand;
import app.sensor.SignalTypes;

import device.packet.BinaryLargeObjectPacket;
import device.packet.ChannelDataPacket;
import device.packet.ChannelInfoPacket;
import device.packet.CommandPacket;
import device.packet.CommandResultPacket;
import device.packet.DevicePacket;
import device.packet.DeviceStatePacket;
import device.packet.FileHeaderPacket;
import device.packet.FilePacket;
import device.packet.LoginPromptPacket;
import device.packet.PasswordChallengePacket;
import device.packet.PinChallengePacket;
import device.packet.RangePacket;

import nortavan.protocol.PacketStreamParser;

import kotlin.text.Charsets;

import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.DoubleUnaryOperator;

/**
 * The built-in demo recorder (addresses 9E:8B:10...), which SerialReader reaches through
 * SessionHolder instead of Bluetooth. It speaks the recorder packet protocol on two pairs of pipes,
 * as a recorder serves its two RFCOMM ports (DeviceServiceClient connects data port 1 and command
 * port 2):
 * - port 1, the data connection: the app reads dataPipeIn (channel info, channel data, time stamps,
 *   echoed events) and writes its keep-alive bytes to dataStreamOut;
 * - port 2, the command connection: the app reads cmdPipeIn (device info, login prompt, challenges,
 *   command results, file chunks, device state) and writes its commands to cmdStreamOut.
 * Every command gets a result that carries its key; detail 0 is success and 251 asks for a new
 * login. Files, friendly name and PIN last as long as the process, like a recorder's memory.
 */
public final class MockDevice {
    private static final int PIPE_SIZE = 65536;
    private static final int FILE_CHUNK_SIZE = 1024;
    private static final String SERIAL = "123456789";
    private static final String PATIENT_FILE = "PATINF.NPF";

    private static final Map<String, byte[]> files = new HashMap<>();
    static {
        // The recorder's own DEVICE.INI: the serial and firmware its file header reports
        files.put("DEVICE.INI", ("[DeviceInfo]\nSerialNumber=" + SERIAL + "\n[DigitalBoard]\nFirmware=1.2.0\n").getBytes(Charsets.US_ASCII));
    }
    private static String friendlyName = "Demo device";
    private static String pin = "";

    public final PipedInputStream dataPipeIn = new PipedInputStream(PIPE_SIZE);
    public final PipedOutputStream dataStreamOut = new PipedOutputStream();
    public final PipedInputStream cmdPipeIn = new PipedInputStream(PIPE_SIZE);
    public final PipedOutputStream cmdStreamOut = new PipedOutputStream();

    // The device's ends of the four pipes
    private final PipedOutputStream dataOut;
    private final PipedInputStream keepAliveIn;
    private final PipedOutputStream replyOut;
    private final PipedInputStream commandIn;

    private final LinkedBlockingQueue<DevicePacket> commands = new LinkedBlockingQueue<>();
    private final PacketStreamParser parser = new PacketStreamParser(commands, "DEMO");
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private final Random random = new Random();
    private final Signal[] signals = {
            new Signal(1, SignalTypes.eegSignalTypeF3, "uV", 200, 500, t -> 20 * Math.sin(2 * Math.PI * 10 * t) + 10 * Math.sin(2 * Math.PI * 2.3 * t)),
            new Signal(2, SignalTypes.eegSignalTypeF4, "uV", 200, 500, t -> 18 * Math.sin(2 * Math.PI * 9.5 * t) + 12 * Math.sin(2 * Math.PI * 1.7 * t)),
            new Signal(3, SignalTypes.eegSignalTypeE1, "uV", 200, 1000, t -> 80 * Math.sin(2 * Math.PI * 0.3 * t)),
            new Signal(4, SignalTypes.eegSignalTypeE2, "uV", 200, 1000, t -> -80 * Math.sin(2 * Math.PI * 0.3 * t)),
            new Signal(5, SignalTypes.EMG_SUBMENTAL_LEFT, "uV", 200, 500, t -> 0),
            new Signal(6, SignalTypes.ECG, "mV", 200, 5, t -> 1.2 * Math.exp(-Math.pow((t * 1.1 % 1 - 0.5) / 0.02, 2)) - 0.1),
            new Signal(7, SignalTypes.THORAX, "mV", 50, 2, t -> 0.4 * Math.sin(2 * Math.PI * 0.25 * t)),
            new Signal(8, SignalTypes.ABDOMEN, "mV", 50, 2, t -> 0.5 * Math.sin(2 * Math.PI * 0.25 * t - 0.4)),
            new Signal(9, SignalTypes.CANNULA, "cmH2O", 100, 5, t -> 0.8 * Math.sin(2 * Math.PI * 0.25 * t)),
            // Electrode impedances, sent in impedance mode (mode 2) only
            new Signal(101, new SignalType("Imp.EEG", "F3"), "Ohm", 1, 0, t -> 4000 + 1500 * Math.sin(t / 10)),
            new Signal(102, new SignalType("Imp.EEG", "F4"), "Ohm", 1, 0, t -> 6000 + 1500 * Math.sin(t / 7)),
            new Signal(103, new SignalType("Imp.EOG", "E1"), "Ohm", 1, 0, t -> 3000 + 500 * Math.sin(t / 5)),
            new Signal(104, new SignalType("Imp.EOG", "E2"), "Ohm", 1, 0, t -> 9000 + 2000 * Math.sin(t / 9)),
    };

    private volatile boolean running;
    private Thread commandThread;
    private Thread dataThread;

    private String username;
    private byte[] challenge;
    private boolean authenticated;
    private boolean streaming;
    private boolean recording;
    private int mode;
    private int recordings;
    private long recordingStart;
    /** Device time is local wall time in microseconds until the app syncs the clock. */
    private long clockOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) * 1000L;
    private long streamStartNanos;
    private long streamStartTime;
    private int ticks;

    public MockDevice() {
        try {
            this.dataOut = new PipedOutputStream(this.dataPipeIn);
            this.keepAliveIn = new PipedInputStream(this.dataStreamOut, PIPE_SIZE);
            this.replyOut = new PipedOutputStream(this.cmdPipeIn);
            this.commandIn = new PipedInputStream(this.cmdStreamOut, PIPE_SIZE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The command thread announces the device and asks for a login, then answers commands; the
     * data thread sends the signals while streaming and the device state once a second.
     */
    public final void startThreads() {
        this.running = true;
        this.commandThread = new Thread(this::serveCommands, "DemoDevice-cmd");
        this.dataThread = new Thread(this::serveData, "DemoDevice-data");
        this.commandThread.start();
        this.dataThread.start();
    }

    /** Closes the device's ends, so the app's readers see the connections end. */
    public final void stopAll() {
        this.running = false;
        this.commandThread.interrupt();
        this.dataThread.interrupt();
        for (Closeable end : new Closeable[]{this.dataOut, this.keepAliveIn, this.replyOut, this.commandIn}) {
            try {
                end.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serveCommands() {
        try {
            send(this.replyOut, new FileHeaderPacket(1, 2, 0, SERIAL).serialize());
            send(this.replyOut, new LoginPromptPacket().serialize());
            byte[] buffer = new byte[1024];
            int count;
            while (this.running && (count = this.commandIn.read(buffer)) != -1) {
                this.parser.feed(buffer, 0, count);
                DevicePacket packet;
                while ((packet = this.commands.poll()) != null) {
                    if (packet instanceof CommandPacket) {
                        onCommand((CommandPacket) packet);
                    }
                }
            }
        } catch (IOException e) {
            Logger.log.debug("Demo device: command connection ended (%s)", e.getMessage());
        }
    }

    private void serveData() {
        byte[] drain = new byte[256];
        try {
            while (this.running) {
                Thread.sleep(100);
                // The app's keep-alive bytes are only drained
                while (this.keepAliveIn.available() > 0) {
                    this.keepAliveIn.read(drain);
                }
                tick();
            }
        } catch (InterruptedException | IOException e) {
            Logger.log.debug("Demo device: data connection ended (%s)", e.getMessage());
        }
    }

    private synchronized void tick() throws IOException {
        if (this.streaming) {
            sendSamples();
        }
        if (++this.ticks % 10 == 0 && this.authenticated) {
            sendState();
            if (this.streaming) {
                sendTimestamps(this.dataOut);
            }
        }
    }

    private synchronized void onCommand(CommandPacket packet) throws IOException {
        CommandPacket command = packet.getCommand();
        int id = packet.commandId;
        if (!this.authenticated && id != 7 && id != 8 && id != 9) {
            result(packet, 251);
            return;
        }
        switch (id) {
            case 7: // login: the password challenge follows the result
                this.username = ((UsernameCommand) command).username;
                result(packet, 0);
                this.challenge = newChallenge();
                send(this.replyOut, new PasswordChallengePacket(this.challenge).serialize());
                break;
            case 8: // password response: the login name hashed with the challenge and an empty key
                if (this.challenge == null || !Arrays.equals(((ChallengeResponseCommand) command).response,
                        ChallengeResponseCommand.sha256Triple(this.challenge, this.username, new byte[8]))) {
                    refuseLogin(packet);
                } else if (pin.isEmpty()) {
                    login(packet);
                } else {
                    result(packet, 1);
                    this.challenge = newChallenge();
                    send(this.replyOut, new PinChallengePacket(this.challenge).serialize());
                }
                break;
            case 9: // PIN response
                if (this.challenge == null || !Arrays.equals(((HashedResponseCommand) command).response,
                        HashedResponseCommand.sha256Pair(this.challenge, pin))) {
                    refuseLogin(packet);
                } else {
                    login(packet);
                }
                break;
            case 0: // start stream
                this.streaming = true;
                this.streamStartNanos = System.nanoTime();
                this.streamStartTime = deviceTime();
                for (Signal signal : this.signals) {
                    signal.sent = 0;
                }
                result(packet, 0);
                sendChannelInfo(this.dataOut);
                sendState();
                break;
            case 1: // stop stream
                this.streaming = false;
                result(packet, 0);
                sendState();
                break;
            case 3: // start recording
                if (!this.recording) {
                    this.recording = true;
                    this.recordingStart = deviceTime();
                    this.recordings++;
                }
                result(packet, 0);
                sendState();
                break;
            case 4: // stop recording
                this.recording = false;
                result(packet, 0);
                sendState();
                break;
            case 5:
                getFile(packet, ((FileNameCommand) command).fileName);
                break;
            case 6:
                putFile(packet, (AuthenticateCommand) command);
                break;
            case 10: // clock sync
                this.clockOffset = ((TimestampCommand) command).timestamp - System.currentTimeMillis() * 1000L;
                result(packet, 0);
                sendState();
                break;
            case 11: // an event: kept with the recording and echoed on the data connection
                result(packet, 0);
                send(this.dataOut, new BinaryLargeObjectPacket(deviceTime(), ((RawDataCommand) command).data).serialize());
                break;
            case 14: // mode 2 measures the electrode impedances beside the signals
                this.mode = ((ValueCommand) command).value;
                result(packet, 0);
                if (this.streaming && this.mode == 2) {
                    for (Signal signal : this.signals) {
                        if (signal.isImpedance()) {
                            signal.sent = samplesDue(signal);
                            send(this.dataOut, signal.info().serialize());
                        }
                    }
                }
                sendState();
                break;
            case 15:
                friendlyName = ((LabelCommand) command).label;
                result(packet, 0);
                sendState();
                break;
            case 16: // new PIN, empty for none
                pin = ByteUtils.readString(packet.payload, Charsets.UTF_8, 0, packet.payload.length);
                result(packet, 0);
                break;
            case 19: // time stamps of the latest samples
                result(packet, 0);
                sendTimestamps(this.replyOut);
                break;
            case 20: // channel info
                result(packet, 0);
                sendChannelInfo(this.replyOut);
                break;
            default:
                result(packet, 0);
                break;
        }
    }

    private void login(CommandPacket packet) throws IOException {
        this.authenticated = true;
        this.challenge = null;
        result(packet, 0);
        sendState();
    }

    private void refuseLogin(CommandPacket packet) throws IOException {
        this.challenge = null;
        result(packet, 251);
        send(this.replyOut, new LoginPromptPacket().serialize());
    }

    /** A file the device never got is refused with detail 1; PATINF.NPF is encrypted again. */
    private void getFile(CommandPacket packet, String name) throws IOException {
        byte[] data = files.get(name);
        if (data == null) {
            result(packet, 1);
            return;
        }
        if (PATIENT_FILE.equals(name)) {
            try {
                data = AesCipher.encrypt(new String(data, Charsets.UTF_8)).getBytes(Charsets.US_ASCII);
            } catch (GeneralSecurityException e) {
                result(packet, 1);
                return;
            }
        }
        result(packet, 0);
        int id = 0;
        for (int pos = 0; pos < data.length; pos += FILE_CHUNK_SIZE) {
            send(this.replyOut, new FilePacket(name, id++, Arrays.copyOfRange(data, pos, Math.min(pos + FILE_CHUNK_SIZE, data.length))).serialize());
        }
        send(this.replyOut, new FilePacket(name, id, new byte[0]).serialize());
    }

    /**
     * Chunks numbered from 0, ended by an empty one; the file is kept once complete. A PATINF.NPF
     * that does not decrypt is refused.
     */
    private void putFile(CommandPacket packet, AuthenticateCommand chunk) throws IOException {
        ByteArrayOutputStream upload = this.uploads.get(chunk.fileName);
        if (chunk.chunkIndex == 0 || upload == null) {
            upload = new ByteArrayOutputStream();
            this.uploads.put(chunk.fileName, upload);
        }
        if (chunk.data.length > 0) {
            upload.write(chunk.data);
            result(packet, 0);
            return;
        }
        this.uploads.remove(chunk.fileName);
        byte[] data = upload.toByteArray();
        if (PATIENT_FILE.equals(chunk.fileName)) {
            try {
                data = AesCipher.decrypt(new String(data, Charsets.US_ASCII)).getBytes(Charsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                result(packet, 1);
                return;
            }
        }
        files.put(chunk.fileName, data);
        result(packet, 0);
    }

    private void sendChannelInfo(OutputStream out) throws IOException {
        for (Signal signal : this.signals) {
            if (!signal.isImpedance() || this.mode == 2) {
                send(out, signal.info().serialize());
            }
        }
    }

    /** Samples due since the stream started, at most 250 per packet (the parser's limit). */
    private void sendSamples() throws IOException {
        for (Signal signal : this.signals) {
            if (signal.isImpedance() && this.mode != 2) {
                continue;
            }
            int count = (int) Math.min(samplesDue(signal) - signal.sent, 250);
            if (count <= 0) {
                continue;
            }
            ByteBuffer raw = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < count; i++) {
                raw.putShort(signal.sample((signal.sent + i) / (double) signal.rate));
            }
            send(this.dataOut, new ChannelDataPacket(signal.sent * 2, signal.id, raw.array()).serialize());
            signal.sent += count;
        }
    }

    private long samplesDue(Signal signal) {
        return (System.nanoTime() - this.streamStartNanos) * signal.rate / 1000000000L;
    }

    /** For each channel, the device time of its latest sample. */
    private void sendTimestamps(OutputStream out) throws IOException {
        for (Signal signal : this.signals) {
            if (signal.sent > 0) {
                send(out, new RangePacket(this.streamStartTime + (signal.sent - 1) * 1000000L / signal.rate, signal.id, signal.id).serialize());
            }
        }
    }

    /**
     * State bits 1 recording and 2 streaming, then the device time, hardware revision, the number
     * of recordings, the recording start, the mode, the friendly name and the battery level.
     */
    private void sendState() throws IOException {
        int state = (this.recording ? 1 : 0) | (this.streaming ? 2 : 0);
        send(this.replyOut, new DeviceStatePacket(state, deviceTime(), 1, this.recordings,
                this.recording ? this.recordingStart : 0L, this.mode, friendlyName, 87).serialize());
    }

    private void result(CommandPacket packet, int detail) throws IOException {
        send(this.replyOut, new CommandResultPacket(packet.commandId, packet.getKey(), detail).serialize());
    }

    private long deviceTime() {
        return System.currentTimeMillis() * 1000L + this.clockOffset;
    }

    private static byte[] newChallenge() {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        return challenge;
    }

    private static void send(OutputStream out, byte[] bytes) throws IOException {
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * One channel: 16-bit samples, bipolar and scaled to +-fullScale, or unsigned ohms (1 Ohm per
     * step) for an impedance channel (fullScale 0).
     */
    private final class Signal {
        final int id;
        final SignalType type;
        final String unit;
        final int rate;
        final double fullScale;
        final DoubleUnaryOperator waveform;
        long sent;

        Signal(int id, SignalType type, String unit, int rate, double fullScale, DoubleUnaryOperator waveform) {
            this.id = id;
            this.type = type;
            this.unit = unit;
            this.rate = rate;
            this.fullScale = fullScale;
            this.waveform = waveform;
        }

        boolean isImpedance() {
            return this.type.isImpedance();
        }

        ChannelInfoPacket info() {
            if (isImpedance()) {
                return new ChannelInfoPacket(this.id, 7, 0, 0, 0L, 1L, 65535L, this.rate, 0, this.unit, "", "", this.type.toString());
            }
            // Electrical signals go out in volts, as a recorder sends them: a full scale in uV or
            // mV over its denominator.
            long denominator = "uV".equals(this.unit) ? 1_000_000L : "mV".equals(this.unit) ? 1000L : 1L;
            return new ChannelInfoPacket(this.id, 1, 1, 0, 0L, denominator, (long) this.fullScale, this.rate, 0,
                    denominator == 1L ? this.unit : "V", "", "", this.type.toString());
        }

        short sample(double seconds) {
            double value = this.waveform.applyAsDouble(seconds);
            if (isImpedance()) {
                return (short) Math.max(0, Math.min(65535, Math.round(value)));
            }
            // a little noise on every channel; the chin EMG is nothing but noise
            value += random.nextGaussian() * this.fullScale / 100;
            return (short) Math.max(-32767, Math.min(32767, Math.round(value / this.fullScale * 32767)));
        }
    }
}
