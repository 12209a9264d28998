/*
 * Runs a bound Android service that takes client commands through a Messenger, tracks recorder,
 * console and C1 ADC connection flags, and pushes packed state changes back to every attached
 * client. onCreate starts a HandlerThread whose ServiceHandler dispatches each incoming message by
 * its what code, either to a subclass hook such as connectDevice, startStreaming or onRawData, or
 * to the client list and keep-alive timer. The protected setters only store flags; nothing reaches
 * clients until publishServiceState packs them with computeState and broadcasts each of the three
 * state groups whose bits differ from the last value sent. Device state packets reach
 * setRecorderState through a listener that connectDevice registers and resetState removes.
 * startServiceForeground and stopForegroundService pair the foreground notification with a partial
 * wake lock.
 */
package com.talrorex.mobile.bluecomm;

import app.device.AppLog;
import app.device.ByteUtils;
import app.signal.DeviceRegistry;
import app.signal.DeviceStateSync;
import app.signal.FileTransferCache;
import app.signal.SessionHolder;
import app.signal.SessionManager;
import app.signal.SignalManager;
import app.signal.SignalScaling;

import device.packet.DeviceStatePacket;

import logging.Logger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Ref;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.DeviceListActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import java.util.ArrayList;

public abstract class DeviceCommServiceBase extends Service {
    private static final int MSG_A1_STOPSTREAM = 106;
    private static final int MSG_A1_STARTSTREAM = 107;
    private static final int MSG_A1_STARTREC = 108;
    private static final int MSG_A1_STOPREC = 109;
    private static final int MSG_A1_GETFILE = 110;

    // Raw data arrives as the byte array "msg" in the message bundle.
    private static final int MSG_A1_RAW_DATA = 111;

    /**
     * Bound to the HandlerThread looper created in onCreate, so every client command and every
     * keep-alive timeout runs one at a time on that thread. Any what code not matched below goes
     * to onCustomCommand with arg1 and the data bundle.
     */
    private static final class ServiceHandler extends Handler {
        final int MSG_CLIENT_ATTACH = 200;
        final int MSG_CLIENT_DETACH = 201;
        final int MSG_SERVICE_KEEPALIVE = 300;
        final int MSG_SERVICE_KEEPALIVE_SET_ENABLED = 301;
        final int MSG_A1_CONNECT = 104;
        final int MSG_A1_DISCONNECT = 105;
        final int MSG_A1_SYNC_CLOCK = 115;
        final int MSG_A1_SET_FRIENDLYNAME = 116;
        final int MSG_A1_SET_IMPEDANCETEST_LEVEL = 117;

        private final DeviceCommServiceBase service;

        public ServiceHandler(Looper looper, DeviceCommServiceBase service) {
            super(looper);

            Logger.debug("ServiceHandler instantiation");
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            switch (msg.what) {
                case MSG_A1_CONNECT: {
                    Logger.debug("handlemessage: CMD_A1_CONNECT ");
                    // The bundle carries the address under "device" and the online flag under
                    // "isOnlineMode"; arg1 and arg2 are passed on as the data and command ports.
                    service.connectDevice(bundle.getString("device"), msg.arg1, msg.arg2, bundle.getBoolean("isOnlineMode"));

                    break;
                }

                case MSG_A1_STOPSTREAM:
                    Logger.debug("handlemessage:  CMD_A1_STOPSTREAM");
                    service.stopStreaming();
                    break;
                case MSG_A1_STARTSTREAM:
                    Logger.debug("handlemessage:  CMD_A1_STARTSTREAM");
                    service.startStreaming();
                    break;
                case MSG_A1_STARTREC:
                    Logger.debug("handlemessage:  CMD_A1_START_RECORDING");
                    service.startRecording();
                    break;

                case MSG_A1_STOPREC:
                    Logger.debug("handlemessage:  CMD_A1_STOP_RECORDING");
                    service.stopRecording();
                    break;

                case MSG_CLIENT_DETACH: {
                    Logger.debug("handlemessage: CMD_CLIENT_DETACH ");
                    // replyTo is the Messenger the client registered on attach;
                    // ArrayList.remove(Object) drops the first equal entry and does nothing if
                    // none matches.
                    getClients(service).remove(msg.replyTo);
                    break;
                }
                case MSG_A1_DISCONNECT: {
                    Logger.debug("handlemessage: CMD_A1_DISCONNECT ");
                    service.disconnectRecorder();
                    break;
                }
                case MSG_A1_SET_FRIENDLYNAME: {
                    Logger.debug("handlemessage: CMD_A1_SET_FRIENDLYNAME");
                    String name = bundle.getString("friendlyname");
                    service.setFriendlyName(name);
                    break;
                }
                case MSG_A1_SYNC_CLOCK: {
                    Logger.debug("handlemessage: CMD_A1_SYNC_CLOCK");
                    service.syncClock();
                    break;
                }
                case MSG_SERVICE_KEEPALIVE_SET_ENABLED: {
                    Logger.debug("handlemessage: CMD_SERVICE_KEEPALIVE_SET_ENABLED %d", msg.arg1);
                    setKeepAliveEnabled(service, msg.arg1 == 1);
                    // Each keep-alive stamps lastKeepAliveTime with System.nanoTime and posts a
                    // TimeoutRunnable holding that same stamp for 300,000 ms, five minutes. A
                    // timeout is still posted when arg1 is anything but 1, but its run then finds
                    // keepAliveEnabled false and does nothing.
                    setLastKeepAliveTime(service, System.nanoTime());
                    postDelayed(new TimeoutRunnable(getLastKeepAliveTime(service)), 300_000);
                    break;
                }

                case MSG_SERVICE_KEEPALIVE: {
                    // Reschedules the keep-alive timeout; the client is disconnected
                    // if no further keep-alive arrives in time.
                    setLastKeepAliveTime(service, System.nanoTime());
                    postDelayed(new TimeoutRunnable(getLastKeepAliveTime(service)), 300_000);
                    break;
                }

                case MSG_A1_GETFILE: {
                    final String fileName = bundle.getString("filename");
                    Logger.debug("handlemessage:  CMD_A1_GET_FILE %s", fileName);
                    service.onGetFile(fileName);
                    break;
                }
                case MSG_A1_RAW_DATA: {
                    final byte[] rawData = bundle.getByteArray("msg");
                    service.onRawData(rawData);
                    break;
                }

                case MSG_A1_SET_IMPEDANCETEST_LEVEL: {
                    Logger.debug("handlemessage: CMD_A1_SET_IMPEDANCETEST_LEVEL");
                    int impLevel = msg.arg1;
                    service.setImpedanceTestLevel(impLevel);
                    break;
                }

                case MSG_CLIENT_ATTACH: {
                    // The new client gets one MSG_STATE straight away with the packed state in
                    // arg1, arg2 set to -1, and whichever of the three addresses are non-null, so
                    // it need not wait for the next state change.
                    getClients(service).add(msg.replyTo);

                    Bundle addresses = new Bundle();
                    if (service.getRecorderAddress() != null)
                        addresses.putString("recorderAddress", service.getRecorderAddress());
                    if (service.getConsoleAddress() != null)
                        addresses.putString("consoleAddress", service.getConsoleAddress());
                    if (service.getC1AdcAddress() != null)
                        addresses.putString("c1AdcAddress", service.getC1AdcAddress());

                    sendMessageTo(service, msg.replyTo, MSG_STATE, getComputedState(service), -1, addresses);
                    break;
                }

                default:
                    service.onCustomCommand(msg.what, msg.arg1, bundle);
                    break;
            }
        }

        private final class TimeoutRunnable implements Runnable {
            private final long scheduledTime;

            public TimeoutRunnable(long scheduledTime) {
                this.scheduledTime = scheduledTime;
            }

            /**
             * Example: keep-alives at 0 s and 60 s post runnables stamped with those two nanoTime
             * values. At 300 s the first sees lastKeepAliveTime holding the 60 s stamp and
             * returns; at 360 s the second matches and, if enabled, disconnects. Any keep-alive
             * before then replaces the stamp and voids it too.
             */
            @Override
            public void run() {
                // If time out was not rescheduled, then disconnect device if enabled.
                if (getLastKeepAliveTime(service) == scheduledTime && isKeepAliveEnabled(service)) {
                    Logger.warn("Timeout occured, disconnecting");
                    service.disconnectDevice();
                }
            }
        }
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {}
    }

    // Message types sent to clients
    private static final int MSG_STATE = 1;
    /**
     * MSG_STATE goes only to a newly attached client; the other three are broadcast by
     * publishServiceState, one per state group. Each carries the full packed state in arg1, not
     * just its own group.
     */
    private static final int MSG_A1_STATE = 2;
    private static final int MSG_CON_STATE = 3;
    private static final int MSG_C1ADC_STATE = 5;

    /**
     * Raw recorder state from device packets; computeState maps only its bits 0 and 1, to flags 4
     * and 8. recorderMode 2 maps to flag 256.
     */
    private int recorderState = 0;
    private int recorderMode = 0;

    private String recorderAddress = null;
    private String consoleAddress = null;
    private String c1AdcAddress = null;

    private boolean recorderConnected = false;
    private boolean recording = false;
    private boolean dataConnected = false;
    private boolean streaming = false;
    private boolean consoleConnected = false;
    private boolean consolePrimary = false;
    private boolean loggedIn = false;
    private boolean pinRequested = false;
    private boolean pinSent = false;
    private boolean hasPin = false;
    private boolean c1AdcStreaming = false;
    private boolean c1AdcConnected = false;

    private boolean onlineMode = false;

    /**
     * Last broadcast value of each group, kept masked to that group's bits. They start at 0, so a
     * group that stays all zero is never broadcast.
     */
    private int publishedRecorderState = 0;
    private int publishedConsoleState = 0;
    private int publishedAdcState = 0;

    /**
     * The PowerManager is fetched on first use by startServiceForeground; it may be null, which
     * that method checks.
     */
    private final Lazy powerManagerLazy = LazyKt.lazy(() -> createPowerManager(this));

    private PowerManager.WakeLock wakeLock;
    private android.os.Handler handler;

    /**
     * Messengers of attached clients, added on MSG_CLIENT_ATTACH and removed on MSG_CLIENT_DETACH
     * or when a broadcast send to them fails.
     */
    private final ArrayList clients = new ArrayList();

    /**
     * Unlike broadcastToClients, a failed send here only prints the trace and leaves the client in
     * the list.
     */
    private final void sendMessage(Messenger messenger, int msgType, int serverState, int connState, Bundle extras) {
        Message msg = Message.obtain(null, msgType);
        msg.arg1 = serverState;
        msg.arg2 = connState;
        msg.setData(extras);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * ByteUtils gets the raw recorder state here and then, from publishServiceState, the packed
     * state.
     */
    private final void setRecorderState(int newState, int mode) {
        recorderState = newState;
        recorderMode = mode;
        Logger.debug("setRecorderState(%d, %d) ", newState, mode);
        ByteUtils.instance.updateState(this.recorderState);
        publishServiceState();
    }

    /**
     * Only ORs a bit in and never clears one, so computeState relies on the IntRef starting at 0.
     */
    private static final void setFlag(Ref.IntRef state, boolean value, int flag) {
        if (value) {
            state.element |= flag;
        }
    }

    private final PowerManager getPowerManager() {
        return (PowerManager)powerManagerLazy.getValue();
    }

    // Bits 0-15: recorder, bits 16-19: console, bits 20-23: C1 ADC.
    private final int computeState() {
        // Example: recorder address set, recorder connected, data stream not connected,
        // recorderState 3, mode 0. The result is 1 | 4 | 8 = 0x0D. A group whose address is null
        // stays all zero.
        final Ref.IntRef state = new Ref.IntRef();
        if (recorderAddress != null) {
            // Bit 1 is set while recording or streaming, or while the recorder is connected
            // without the data stream. Bit 2 needs both connected. With both connected and neither
            // recording nor streaming, only bit 2 is set.
            setFlag(state, (recording || streaming || recorderConnected && !dataConnected), 1);
            setFlag(state, (recorderConnected && dataConnected), 2);
            setFlag(state, (recorderState & 1) > 0, 4);
            setFlag(state, (recorderState & 2) > 0, 8);
            setFlag(state, loggedIn, 16);
            setFlag(state, pinRequested, 32);
            setFlag(state, pinSent, 64);
            setFlag(state, hasPin, 128);
            setFlag(state, recorderMode == 2, 256);
        }

        // Console flags sit at bits 16 and 17 (0x10000, 0x20000) and ADC flags at bits 20 and 21
        // (0x100000, 0x200000), inside the masks 0xF0000 and 0xF00000 that publishServiceState
        // compares.
        if (consoleAddress != null) {
            setFlag(state, consolePrimary, 65536);
            setFlag(state, consoleConnected, 131072);
        }

        if (c1AdcAddress != null) {
            setFlag(state, c1AdcStreaming, 1048576);
            setFlag(state, c1AdcConnected, 2097152);
        }

        return state.element;
    }

    /**
     * ContextCompat.getSystemService returns null when the service isn't available, so callers of
     * getPowerManager must check.
     */
    private static final PowerManager createPowerManager(DeviceCommServiceBase service) {
        return (PowerManager) ContextCompat.getSystemService(service, PowerManager.class);
    }

    protected abstract void startRecording();

    protected abstract void stopRecording();

    protected abstract void stopStreaming();

    protected abstract void startStreaming();

    protected abstract void syncClock();

    protected abstract void disconnectDevice();

    /**
     * Calls disconnectDevice unless both the recorder and the data stream are connected.
     */
    protected void disconnectRecorder() {
        Logger.debug("disconnectRecorder()");
        if (!this.recorderConnected || !this.dataConnected)
            disconnectDevice();
    }

    protected abstract void onGetFile(String filename);

    protected abstract void onRawData(byte[] rawData);

    protected abstract void onCustomCommand(int cmd, int arg1, Bundle extras);

    protected abstract void setFriendlyName(String friendlyName);

    protected abstract void setImpedanceTestLevel(int impLevel);

    protected final String getRecorderAddress() {
        return recorderAddress;
    }

    /**
     * An address that fails checkBluetoothAddress, such as null or lower-case hex instead of the
     * form 00:11:22:AA:BB:CC, returns before any state changes. Otherwise resetState runs first
     * because it removes deviceStateListener; adding the listener before the reset would undo it
     * at once.
     */
    protected void connectDevice(String address, int dataPort, int cmdPort, boolean onlineMode) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Logger.error("Device address was invalid (%s)", address);
            return;
        }

        resetState();
        this.onlineMode = onlineMode;
        this.recorderAddress = address;

        DeviceStateSync.instance.addListener(this.deviceStateListener);
        SessionManager.instance.prepare();
    }

    /**
     * Walks the list from the end so that clients.remove(i) after a RemoteException doesn't shift
     * an unvisited client into index i and skip it. A fresh Message is obtained for each client,
     * since one Message can't be sent twice. extras may be null.
     */
    protected final void broadcastToClients(int msgType, int serverState, int connState, Bundle extras) {

        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                Message msg = Message.obtain(null, msgType);
                msg.setData(extras);
                msg.arg1 = serverState;
                msg.arg2 = connState;
                ((Messenger) clients.get(i)).send(msg);
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }

    }

    protected final void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    protected final void setPinSent(boolean pinSent) {
        this.pinSent = pinSent;
    }

    protected final void setPinRequested(boolean pinRequested) {
        this.pinRequested = pinRequested;
    }

    protected final void setRecorderAddress(String address) {
        recorderAddress = address;
    }

    protected final void setRecording(boolean recording) {
        this.recording = recording;
    }

    protected final void setRecorderConnected(boolean recorderConnected) {
        this.recorderConnected = recorderConnected;
    }

    protected final void setDataConnected(boolean dataConnected) {
        this.dataConnected = dataConnected;
    }

    protected final void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }

    protected final String getConsoleAddress() {
        return consoleAddress;
    }

    protected final void setConsoleAddress(String address) {
        consoleAddress = address;
    }

    protected final void setConsoleConnected(boolean consoleConnected) {
        this.consoleConnected = consoleConnected;
    }

    protected final String getC1AdcAddress() {
        return c1AdcAddress;
    }

    protected final void setC1AdcAddress(String address) {
        c1AdcAddress = address;
    }

    protected final void setC1AdcConnected(boolean c1AdcConnected) {
        this.c1AdcConnected = c1AdcConnected;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a Messenger over the same handler, so all clients' messages queue
        // into ServiceHandler.handleMessage.
        Messenger messenger = new Messenger(handler);
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getLooper blocks until the new thread has prepared its looper, so handler exists before
        // onBind can hand it out.
        HandlerThread thread = new HandlerThread("AcmeHealthBackgroundService");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new ServiceHandler(looper, this);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(serviceCheckReceiver, new IntentFilter("com.talrorex.mobile.CHECK_SERVICE"));
    }

    @Override
    public void onDestroy() {
        Logger.debug("onDestroy()");
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(serviceCheckReceiver);
        super.onDestroy();
        // disconnectDevice is called while the looper still runs; quitSafely then lets messages
        // already due finish and drops later ones, such as pending TimeoutRunnables.
        disconnectDevice();
        handler.getLooper().quitSafely();
    }

    protected final boolean isRecorderConnected() {
        return recorderConnected;
    }

    protected final boolean isDataConnected() {
        return dataConnected;
    }

    protected final boolean isOnlineMode() {
        return onlineMode;
    }

    protected final void startServiceForeground() {
        AppLog.instance.log("DeviceCommService: startServiceForeground");

        // Start as Foreground Service with Notification
        Context applicationContext = this.getApplicationContext();
        Intent intent = new Intent(applicationContext, DeviceListActivity.class);
        // Newer Android versions reject a PendingIntent without a mutability flag;
        // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 1 instead of making
        // another.
        final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 1, intent, PENDING_INTENT_FLAGS);
        String channelId = "com.talrorex.mobile";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "Acme Health Service", NotificationManager.IMPORTANCE_NONE);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = ContextCompat.getSystemService(this, NotificationManager.class);
        if (notificationManager != null)
            notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(applicationContext, channelId).setOngoing(true)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(false)
            .setTicker(applicationContext.getString(R.string.service_notification_ticker))
            .setContentTitle(applicationContext.getString(R.string.service_notification_title))
            .setContentText(applicationContext.getString(R.string.service_notification_text))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(contentIntent);

        Notification serviceNotification = notification.build();

        // Android Q and later take a foreground service type, here connected device. Notification
        // id 2 is fixed, so a repeat call updates the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            this.startForeground(2, serviceNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else
            this.startForeground(2, serviceNotification);

        // A new partial wake lock is made only when none is held; a lock still held from an
        // earlier call is kept, so repeated calls don't stack acquisitions.
        if (((wakeLock == null) || (wakeLock != null && !wakeLock.isHeld()))) {
            PowerManager powerManager = getPowerManager();
            wakeLock = powerManager != null ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acmehealth:bluetooth-wakelock") : null;

            if (wakeLock != null)
                wakeLock.acquire();

            Logger.debug("Acquiring wake lock");
        }
    }

    protected final void stopForegroundService() {
        Logger.debug("stopForeground()");
        // STOP_FOREGROUND_REMOVE also removes the notification. The lock is released and cleared
        // so the next startServiceForeground creates a fresh one.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        if (this.wakeLock != null)
            wakeLock.release();

        wakeLock = null;
    }

    /**
     * Clears the recorder flags and the session, signal, scaling and file caches. The addresses,
     * the console and ADC flags, and onlineMode are left untouched. setRecorderState publishes
     * the cleared recorder state while recorderAddress is still set.
     */
    protected final void resetState() {
        SessionHolder.instance.clearService();
        this.recorderState = 0;
        this.recording = false;
        this.recorderConnected = false;
        this.streaming = false;
        this.dataConnected = false;
        this.pinRequested = false;
        this.pinSent = false;
        this.loggedIn = false;
        this.hasPin = false;
        setRecorderState(0, 0);
        SessionManager.instance.clear();
        SignalManager.instance.flush();
        SignalScaling.instance.resetAll();
        FileTransferCache.instance.flushAll();
        SessionManager.instance.clear();
        DeviceStateSync.instance.removeListener(this.deviceStateListener);
    }

    /**
     * computeState is re-run for each read, so every comparison and broadcast uses the flags as
     * they are at that moment. Each of the three groups is checked against its last published
     * value with its own mask, and a change broadcasts the whole packed state with the group's
     * address in a "msg" bundle, or a null bundle when the address is unset.
     */
    protected final void publishServiceState() {
        ByteUtils.instance.updateState(computeState());
        AppLog.instance.log("DeviceCommService: publishServiceState: " +computeState());
        if ((this.computeState() & 0xFFFF) != this.publishedRecorderState) {
            // Example: published recorder group 0x01, new 0x0D. Bit 8 was clear and is now set, so
            // signals, scaling and the device registry are flushed, then MSG_A1_STATE goes out
            // with 0x0D and 0x0D is stored. A later change from 0x0D to 0x09 clears bit 4, sets
            // neither bit anew, and is broadcast without a flush.
            if ((this.publishedRecorderState & 8) == 0 && (this.computeState() & 8) > 0
                    || (this.publishedRecorderState & 4) == 0 && (this.computeState() & 4) > 0) {
                Logger.warn("Appstate changed, flushing all data, new state: 0x%X ", this.computeState());
                Logger.warn("Service state %s", this.computeState());
                SignalManager.instance.flush(false);
                SignalScaling.instance.resetAll();
                DeviceRegistry.instance.clear();
            }

            final Ref.ObjectRef<Bundle> bb = new Ref.ObjectRef<>();
            String address = this.recorderAddress;
            if (address != null) {
                final Bundle bundle = new Bundle();
                bundle.putString("msg", address);
                bb.element = bundle;
            }

            Logger.debug("Publishing recorder state, current state 0x%08X", this.computeState());
            this.broadcastToClients(MSG_A1_STATE, this.computeState(), -1, (Bundle) bb.element);
            this.publishedRecorderState = this.computeState() & 0xFFFF;
        }

        if ((this.computeState() & 0xF0000) != this.publishedConsoleState) {
            final Ref.ObjectRef<Bundle> bb = new Ref.ObjectRef<>();
            String consoleAddress = this.consoleAddress;
            if (consoleAddress != null) {
                final Bundle bundle = new Bundle();
                bundle.putString("msg", consoleAddress);
                bb.element = bundle;
            }

            Logger.debug("Publishing console state, current state 0x%08X", this.computeState());
            broadcastToClients(MSG_CON_STATE, this.computeState(), -1, (Bundle) bb.element);
            this.publishedConsoleState = computeState() & 0xF0000;
        }

        if ((this.computeState() & 0xF00000) != this.publishedAdcState) {
            final Ref.ObjectRef<Bundle> bb = new Ref.ObjectRef<>();
            String c1AdcAddress = this.c1AdcAddress;
            if (c1AdcAddress != null) {
                final Bundle bundle = new Bundle();
                bundle.putString("msg", c1AdcAddress);
                bb.element = bundle;
            }

            Logger.debug("Publishing c1 adc state, current state 0x%08X", this.computeState());
            this.broadcastToClients(MSG_C1ADC_STATE, this.computeState(), -1, (Bundle) bb.element);
            this.publishedAdcState = this.computeState() & 0xF00000;
        }
    }

    /**
     * ServiceHandler, its TimeoutRunnable and deviceStateListener reach the service's private
     * state through these static accessors.
     */
    public static final long getLastKeepAliveTime(DeviceCommServiceBase service) {
        return service.lastKeepAliveTime;
    }

    public static final void setLastKeepAliveTime(DeviceCommServiceBase service, long time) {
        service.lastKeepAliveTime = time;
    }

    public static final boolean isKeepAliveEnabled(DeviceCommServiceBase service) {
        return service.keepAliveEnabled;
    }

    public static final void setKeepAliveEnabled(DeviceCommServiceBase service, boolean enabled) {
        service.keepAliveEnabled = enabled;
    }

    /**
     * Returns the live list, so the handler's add and remove change clients directly.
     */
    public static final ArrayList getClients(DeviceCommServiceBase service) {
        return service.clients;
    }

    public static final int getComputedState(DeviceCommServiceBase service) {
        return service.computeState();
    }

    public static final void setRecorderStateFrom(DeviceCommServiceBase service, int newState, int mode) {
        service.setRecorderState(newState, mode);
    }

    public static final void sendMessageTo(DeviceCommServiceBase service, Messenger messenger, int msgType, int serverState, int connState, Bundle extras) {
        service.sendMessage(messenger, msgType, serverState, connState, extras);
    }

    /**
     * Answers a local CHECK_SERVICE broadcast with ACTION_SERVICE_STATUS carrying a1Address and
     * consoleAddress when each is set; the C1 ADC address isn't included. Registered in onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver serviceCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.talrorex.mobile.CHECK_SERVICE".equals(intent.getAction())) {
                Intent response = new Intent("com.talrorex.mobile.ACTION_SERVICE_STATUS");
                String a1Address = DeviceCommServiceBase.this.getRecorderAddress();
                if (a1Address != null)
                    response.putExtra("a1Address", a1Address);
                String consoleAddress = DeviceCommServiceBase.this.getConsoleAddress();
                if (consoleAddress != null)
                    response.putExtra("consoleAddress", consoleAddress);
                LocalBroadcastManager.getInstance((Context)DeviceCommServiceBase.this).sendBroadcast(response);
            }
        }
    };

    /**
     * False until a SET_ENABLED message arrives with arg1 1, so timeouts do nothing before that.
     */
    private boolean keepAliveEnabled;
    /**
     * nanoTime stamp of the latest keep-alive; it marks the one TimeoutRunnable whose run can
     * still act.
     */
    private long lastKeepAliveTime;

    /**
     * Every device state packet sets recorderState to its state and recorderMode to its
     * mode, then publishes. The listener is registered in connectDevice and removed in
     * resetState.
     */
    private final DeviceStateSync.DeviceStateListener deviceStateListener = new DeviceStateSync.DeviceStateListener() {
        @Override
        public void onDeviceState(DeviceStatePacket deviceState) {
            Logger.debug("new device state received!");
            setRecorderStateFrom(DeviceCommServiceBase.this, deviceState.state, deviceState.mode);
        }
    };
}
