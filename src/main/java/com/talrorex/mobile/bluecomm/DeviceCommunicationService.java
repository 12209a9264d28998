package com.talrorex.mobile.bluecomm;

import app.device.ConnectionState;
import app.device.DeviceControl;
import app.device.StreamType;
import app.protocol.AuthenticateCommand;
import app.sensor.AdcChannel;
import app.sensor.Packet;
import app.sensor.RawDataSource;
import app.serial.CmdParserConnection;
import app.serial.CmdReader;
import app.serial.ConsoleConnection;
import app.serial.KeepaliveBluetoothConnection;
import app.signal.CommandManager;
import app.signal.DeviceRegistry;
import app.signal.DeviceState;
import app.signal.DeviceStateSync;
import app.signal.FileTransferCache;
import app.signal.MessageQueues;
import app.signal.PacketListenerHub;
import app.signal.SessionManager;
import app.signal.SignalManager;

import device.packet.DevicePacket;

import nortavan.protocol.BinaryFrameParser;
import nortavan.protocol.PacketStreamParser;

import logging.Logger;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Service for classic Bluetooth recorders (A1, T3 and the demo device) and C1 consoles. A recorder
 * serves two RFCOMM ports: its data stream (KeepaliveBluetoothConnection) and its command stream
 * (CmdReader, whose CommandManager writer logs in and then sends the queued commands, one at a
 * time). Their bytes arrive in MessageQueues' ack and control queues; PacketPump feeds them through
 * the session's parsers and routes each packet. A console speaks JSON packets on port 3
 * (ConsoleConnection, ConsoleCommandWriter) and serves its ADC stream on another port
 * (CmdParserConnection). The operations send the same command codes as DeviceLeCommService.
 */
public final class DeviceCommunicationService extends DeviceCommServiceBase implements DeviceControl {
    private CmdReader cmdReader;
    private KeepaliveBluetoothConnection dataReader;
    private PacketPump pump;
    private ConsoleConnection consoleConnection;
    private ConsoleCommandWriter consoleWriter;
    private CmdParserConnection adcConnection;
    private final LinkedBlockingQueue consolePackets = new LinkedBlockingQueue();
    /** Set when the app lets go of a console whose recorder is still connecting. */
    private boolean closeConsoleOnConnect;

    /** Console replies go to clients as code 4: request kind, result code and the JSON payload. */
    private final ConsoleCommandWriter.CommandListener consoleListener = new ConsoleCommandWriter.CommandListener() {
        @Override
        public void onPacket(RawDataSource rawDataSource) {
            Packet packet = (Packet) rawDataSource;
            Bundle data = new Bundle();
            data.putByteArray("data", packet.getPayload());
            broadcastToClients(4, packet.getKind(), packet.getFlag(), data);
        }

        @Override
        public void onWriteError() {
            closeConsole();
        }
    };

    /** The data port comes first, as DeviceServiceClient and DeviceListActivity send them. */
    @Override
    protected void connectDevice(String address, int dataPort, int cmdPort, boolean onlineMode) {
        super.connectDevice(address, dataPort, cmdPort, onlineMode);
        // The base ignores an invalid address
        if (!TextUtils.equals(address, getRecorderAddress())) {
            return;
        }
        closeRecorder();
        CommandManager.INSTANCE.resetAll();
        this.pump = new PacketPump();
        this.pump.start();
        this.dataReader = new KeepaliveBluetoothConnection(address, dataPort, this);
        this.dataReader.start();
        this.cmdReader = new CmdReader(address, cmdPort, this);
        this.cmdReader.start();
    }

    /**
     * Each reader reports on its own thread; a reader of an earlier connection is ignored. The
     * command stream decides: connected is the recorder connected, its end is the recorder's end.
     */
    @Override
    public void onConnectionStateChanged(StreamType type, ConnectionState state, String address, int port, OutputStream outputStream) {
        Logger.log.debug("Stream %s %s (%s, port %d)", type, state, address, port);
        boolean connected = state == ConnectionState.Connected;
        switch (type) {
            case NoxCmd:
                if (Thread.currentThread() != this.cmdReader) {
                    return;
                }
                if (connected) {
                    setRecorderConnected(true);
                    startServiceForeground();
                    publishServiceState();
                    if (this.closeConsoleOnConnect) {
                        closeConsole();
                    }
                } else if (state == ConnectionState.Disconnected) {
                    if (!isRecorderConnected()) {
                        onError("Could not connect to the recorder");
                    }
                    disconnectDevice();
                }
                break;
            case NoxData:
                if (Thread.currentThread() != this.dataReader) {
                    return;
                }
                setDataConnected(connected);
                publishServiceState();
                break;
            case NoxConsole:
                if (connected) {
                    this.consoleWriter = new ConsoleCommandWriter(outputStream, this.consolePackets, this.consoleListener);
                    new Thread(this.consoleWriter, "ConsoleCommandWriter").start();
                } else if (state == ConnectionState.Disconnected && this.consoleWriter != null) {
                    this.consoleWriter.stop();
                    this.consoleWriter = null;
                }
                setConsoleConnected(connected);
                publishServiceState();
                break;
            case NoxC1Adc:
                setC1AdcConnected(connected);
                publishServiceState();
                break;
        }
    }

    /**
     * State bits as the screens read them: 16 logged in, 32 the recorder asks for its PIN, 64 the
     * PIN was sent, 128 the recorder has a PIN.
     */
    @Override
    public void configure(boolean authenticated, boolean needsPin, boolean pinSent) {
        setLoggedIn(authenticated);
        setPinRequested(needsPin);
        setPinSent(pinSent);
        if (needsPin) {
            setHasPin(true);
        }
        if (authenticated) {
            int[] version = CommandManager.INSTANCE.getDeviceVersion();
            if (version != null) {
                getSharedPreferences("device.conn", Context.MODE_PRIVATE).edit()
                        .putString("device.serial", CommandManager.INSTANCE.getDeviceName())
                        .putInt("device.major", version[0])
                        .putInt("device.minor", version[1])
                        .putInt("device.patch", version[2])
                        .apply();
            }
        }
        publishServiceState();
    }

    @Override
    public void setTimeOffset(long timeOffset) {
        DeviceStateSync.instance.setDeviceTime(timeOffset);
    }

    @Override
    public int getState() {
        return getComputedState(this);
    }

    @Override
    protected void startRecording() {
        CommandManager.INSTANCE.startRecording();
    }

    @Override
    protected void stopRecording() {
        CommandManager.INSTANCE.stopRecording();
    }

    @Override
    protected void stopStreaming() {
        CommandManager.INSTANCE.stopStream();
    }

    /** As in DeviceLeCommService, the device info requests follow the stream start. */
    @Override
    protected void startStreaming() {
        CommandManager.INSTANCE.startStream();
        CommandManager.INSTANCE.requestDeviceInfo();
    }

    @Override
    protected void syncClock() {
        CommandManager.INSTANCE.sendTimeSync();
    }

    @Override
    protected void setFriendlyName(String friendlyName) {
        CommandManager.INSTANCE.setFriendlyName(friendlyName);
    }

    @Override
    protected void setImpedanceTestLevel(int impLevel) {
        CommandManager.INSTANCE.sendMode(impLevel);
    }

    @Override
    protected void onGetFile(String filename) {
        CommandManager.INSTANCE.enqueueFileRequest(filename);
    }

    @Override
    protected void onRawData(byte[] rawData) {
        CommandManager.INSTANCE.sendBytes(rawData);
    }

    /** The command stream is closed once the commands still queued are answered. */
    @Override
    protected void disconnectRecorder() {
        CommandManager.INSTANCE.stopWriter();
    }

    @Override
    protected void onCustomCommand(int cmd, int arg1, Bundle extras) {
        switch (cmd) {
            case 112: // the PIN the recorder asked for
                CommandManager.INSTANCE.setPin(extras.getString("pin", ""));
                break;
            case 113: // a new PIN for the recorder, empty for none
                String pin = extras.getString("pin", "");
                CommandManager.INSTANCE.sendPin(pin);
                setHasPin(pin.length() != 0);
                publishServiceState();
                break;
            case 151: // a console forwarding the recorder being connected goes once that recorder is connected
                this.closeConsoleOnConnect = getRecorderAddress() != null;
                if (!this.closeConsoleOnConnect || isRecorderConnected()) {
                    closeConsole();
                }
                break;
            case 152:
                final byte[] data = extras.getByteArray("data");
                if (this.consoleWriter != null && data != null) {
                    this.consoleWriter.enqueueCommand(() -> data);
                }
                break;
            case 153: {
                String address = extras.getString("device");
                if (this.consoleConnection != null) {
                    closeConsole();
                }
                setConsoleAddress(address);
                this.consoleConnection = new ConsoleConnection(address, this, new BinaryFrameParser(this.consolePackets));
                this.consoleConnection.start();
                break;
            }
            case 170: { // the console's ADC stream: its channels, address and port (arg1)
                for (String key : extras.getStringArray("adcChannelInfoKeys")) {
                    SignalManager.instance.onAdcChannelInfo(new AdcChannel(extras.getByteArray(key)));
                }
                String address = extras.getString("device");
                setC1AdcAddress(address);
                if (this.adcConnection != null) {
                    this.adcConnection.close();
                }
                this.adcConnection = new CmdParserConnection(address, arg1, this);
                this.adcConnection.start();
                break;
            }
            default:
                break;
        }
    }

    /** Closes every stream; the recorder part runs once per connection. */
    @Override
    protected void disconnectDevice() {
        closeConsole();
        if (this.adcConnection != null) {
            this.adcConnection.close();
            this.adcConnection = null;
            setC1AdcAddress(null);
        }
        if (getRecorderAddress() == null) {
            return;
        }
        Logger.log.debug("disconnect()");
        closeRecorder();
        stopForegroundService();
        resetState();
        setRecorderAddress(null);
    }

    /** The readers are dropped first, so what they report while closing is ignored. */
    private void closeRecorder() {
        CmdReader cmd = this.cmdReader;
        KeepaliveBluetoothConnection data = this.dataReader;
        this.cmdReader = null;
        this.dataReader = null;
        if (cmd != null) {
            cmd.close();
        }
        if (data != null) {
            data.close();
        }
        if (this.pump != null) {
            this.pump.interrupt();
            this.pump = null;
        }
    }

    private void closeConsole() {
        this.closeConsoleOnConnect = false;
        if (this.consoleConnection != null) {
            this.consoleConnection.close();
            this.consoleConnection = null;
        }
        if (this.consoleWriter != null) {
            this.consoleWriter.stop();
            this.consoleWriter = null;
        }
        setConsoleConnected(false);
        setConsoleAddress(null);
        publishServiceState();
    }

    private void onError(String message) {
        Bundle data = new Bundle();
        data.putString("error", message);
        broadcastToClients(6, -1, -1, data);
    }

    /**
     * Command packets go to CommandManager (device info, challenges, results) and, like data
     * packets, to where each kind is kept; chunks of files being uploaded go to the command queue.
     */
    private static void onPacket(DevicePacket packet, DeviceState.Source source) {
        CommandManager.INSTANCE.handlePacket(packet);
        switch (packet.getPacketType()) {
            case 0xEE:
                PacketListenerHub.instance.dispatchBlob(packet);
                break;
            case 0xF2:
                DeviceRegistry.instance.storePortInfo(packet);
                break;
            case 0xF3:
                DeviceStateSync.instance.updateDeviceState(packet, source);
                break;
            case 0xF6:
                FileTransferCache.instance.writeChunk(packet);
                break;
            case 0xFA:
            case 0xFB:
            case 0xFC:
            case 0xFD:
            case 0xFE:
            case 0xFF:
                SignalManager.instance.onPacket(packet);
                break;
            default:
                break;
        }
    }

    private static final class PacketPump extends Thread {
        PacketPump() {
            super("DevicePacketPump");
        }

        @Override
        public void run() {
            MessageQueues queues = MessageQueues.instance;
            try {
                while (!isInterrupted()) {
                    byte[] bytes = (byte[]) queues.getControlQueue().poll(20L, TimeUnit.MILLISECONDS);
                    PacketStreamParser parser = SessionManager.instance.getCmdParser();
                    if (bytes != null && parser != null) {
                        parser.feed(bytes, 0, bytes.length);
                    }
                    bytes = (byte[]) queues.getAckQueue().poll();
                    parser = SessionManager.instance.getDataParser();
                    if (bytes != null && parser != null) {
                        parser.feed(bytes, 0, bytes.length);
                    }
                    Object packet;
                    while ((packet = queues.getCommandQueue().poll()) != null) {
                        onPacket((DevicePacket) packet, DeviceState.Source.Command);
                    }
                    while ((packet = queues.getDataQueue().poll()) != null) {
                        onPacket((DevicePacket) packet, DeviceState.Source.Data);
                    }
                    Object chunk = FileTransferCache.instance.getChunkQueue().poll();
                    if (chunk != null) {
                        CommandManager.INSTANCE.sendFileChunk((AuthenticateCommand) chunk);
                    }
                }
            } catch (InterruptedException e) {
                // disconnectDevice ends the pump
            }
        }
    }
}
