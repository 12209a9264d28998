/*
 * Sends commands to a device communication service through Android Messenger IPC and delivers the
 * service's replies to a ServiceListener. Every command becomes a what code, two int arguments and
 * an optional Bundle, and goes through dispatch. Before the service is bound, dispatch queues the
 * command and starts and binds the service. When the binding completes, onServiceConnected first
 * sends code 200, then drains the queue in order, then sends any connect request held by connect.
 * A flag saved in shared preferences selects the LE service class or the classic one.
 */
package app.serial;

import app.device.AppLog;
import app.protocol.AuthenticateCommand;
import app.sensor.AdcChannel;
import app.sensor.Packet;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import logging.Logger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.bluecomm.DeviceLeCommService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceServiceClient {
    public static final Companion Companion = new Companion(null);
    private final Context context;
    /**
     * Sent and emptied by onServiceConnected.
     */
    private final ArrayList pendingMessages;
    /**
     * Set to true in onServiceConnected and to false in onServiceDisconnected. dispatch sends when
     * it is true and queues when it is false.
     */
    private boolean connected;
    private Messenger remoteMessenger;
    /**
     * Attached as replyTo on outgoing messages, so the service's replies arrive at
     * incomingHandler.
     */
    private final Messenger replyMessenger;
    private final DeviceServiceClient.IncomingHandler incomingHandler;
    /**
     * Together with pendingAddress, this holds one connect request until the binding completes; a
     * later connect call replaces the earlier address.
     */
    private boolean connectRequested;
    private String pendingAddress;
    private final ServiceConnection serviceConnection;
    /**
     * Selects which service class startAndBind and stopCommService use.
     */
    private boolean useLowEnergy;
    /**
     * Set by startAndBind and cleared by disconnectService; it prevents unbindService from being
     * called without a binding.
     */
    private boolean bound;

    public DeviceServiceClient(final Context ctx, DeviceServiceClient.ServiceListener listener) {
        this.context = ctx;
        this.pendingMessages = new ArrayList();
        this.incomingHandler = new DeviceServiceClient.IncomingHandler(listener);
        this.replyMessenger = new Messenger(this.incomingHandler);
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DeviceServiceClient.this.remoteMessenger = new Messenger(service);
                DeviceServiceClient.this.connected = true;
                // Because connected is already true here, this and the queued messages below go
                // straight to the service and are not queued again.
                DeviceServiceClient.this.dispatch('È', -1, -1, null, true);
                Iterator iterator = DeviceServiceClient.this.pendingMessages.iterator();

                // Send everything that was queued while the service was not bound.
                while(iterator.hasNext()) {
                    Object element = iterator.next();
                    DeviceServiceClient.QueuedMessage queued = (DeviceServiceClient.QueuedMessage)element;
                    DeviceServiceClient.this.dispatch(queued.getWhat(), queued.getArg1(), queued.getArg2(), queued.getBundle(), queued.isReplyRequested());
                }
                DeviceServiceClient.this.pendingMessages.clear();

                // connect() only records the address; the connect message is sent here, after the
                // queue, with data port 1, command port 2 and offline mode.
                if (DeviceServiceClient.this.connectRequested) {
                    DeviceServiceClient.this.connectRequested = false;
                    DeviceServiceClient.this.sendConnect(DeviceServiceClient.this.pendingAddress, 1, 2, false);
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                DeviceServiceClient.this.remoteMessenger = null;
                DeviceServiceClient.this.connected = false;
            }
        };
        // Restores the transport chosen by the last connect call; if nothing was saved, it
        // defaults to false, the classic service.
        this.useLowEnergy = ctx.getSharedPreferences("conn.meta", Context.MODE_PRIVATE).getBoolean("conn.meta.isble", false);
    }

    /**
     * While not connected, each call adds to the queue and calls startAndBind again, so three
     * calls made before binding start and bind the service three times. The Bundle is kept by
     * reference until it is sent.
     */
    private final void dispatch(int what, int arg1, int arg2, Bundle bundle, boolean replyRequested) {
        if (!this.connected) {
            this.pendingMessages.add(new DeviceServiceClient.QueuedMessage(what, arg1, arg2, bundle, replyRequested));
            this.startAndBind();
        } else {
            // Char codes widen to int here; for example, 'h' is 104.
            Message msg = Message.obtain(null, what);
            msg.setData(bundle);
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            // Every call in this class passes true, so every message carries the reply messenger.
            if (replyRequested) {
                msg.replyTo = this.replyMessenger;
            }

            try {
                Messenger messenger = this.remoteMessenger;
                if (messenger != null) {
                    messenger.send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    public final void sendConsoleCommand(Packet command) {
        Bundle b = new Bundle();
        AppLog.INSTANCE.d("Issuing console command: " + command.getKind());
        Logger.INSTANCE.i("Issuing console command: " + command.getKind());
        b.putByteArray("data", command.getRawBytes());
        // Code 152, with the command's raw bytes under the key "data".
        this.dispatch('\u0098', -1, -1, b, true);
    }

    public final void sendRawData(byte[] bytes) {
        Bundle b = new Bundle();
        b.putByteArray("msg", bytes);
        this.dispatch('o', -1, -1, b, true);
    }

    public final void sendPin(String pin) {
        Bundle b = new Bundle();
        b.putString("pin", pin);
        this.dispatch('p', -1, -1, b, true);
    }

    public final void sendKeepAlive() {
        // Code 300, with no arguments.
        this.dispatch('\u012c', -1, -1, null, true);
    }

    public final void stopCommService() {
        // Uses the current flag, so after connect has switched transport this stops the class for
        // the new transport.
        Intent i = new Intent(this.context, this.useLowEnergy ? DeviceLeCommService.class : DeviceCommunicationService.class);
        this.context.stopService(i);
    }

    public final void sendConnect(String address, int dataPort, int cmdPort, boolean isOnlineMode) {
        Bundle b = new Bundle();
        b.putString("device", address);
        b.putBoolean("isOnlineMode", isOnlineMode);
        // The data port and command port travel in arg1 and arg2; the address and the online flag
        // travel in the Bundle.
        this.dispatch('h', dataPort, cmdPort, b, true);
    }

    public final void connect(String address, boolean isBle) {
        AppLog.INSTANCE.d("ServiceMessageHandler: a1Connect");
        // The flag must be set before startAndBind so the matching service class is bound, and it
        // is saved for the next instance. maxChunkSize also follows the transport.
        boolean sameTransport = this.connected && this.useLowEnergy == isBle;
        this.useLowEnergy = isBle;
        // This is a static value, so the chunk size changes for every user of AuthenticateCommand.
        AuthenticateCommand.maxChunkSize = this.useLowEnergy ? 2048 : 219;
        this.context.getSharedPreferences("conn.meta", Context.MODE_PRIVATE).edit().putBoolean("conn.meta.isble", this.useLowEnergy).apply();
        if (sameTransport) {
            this.sendConnect(address, 1, 2, false);
            return;
        }
        this.connectRequested = true;
        this.pendingAddress = address;
        this.startAndBind();
    }

    public final void sendDisconnect() {
        this.dispatch('i', -1, -1, null, true);
    }

    public final void changePin(String newPin) {
        Bundle b = new Bundle();
        b.putString("pin", newPin);
        this.dispatch('q', -1, -1, b, true);
    }

    public final void setFriendlyName(String friendlyName) {
        Bundle bundle = new Bundle();
        bundle.putString("friendlyname", friendlyName);
        this.dispatch('t', -1, -1, bundle, true);
    }

    public final void setKeepAliveEnabled(boolean enabled) {
        // Code 301, with arg1 set to 1 to enable and 0 to disable.
        this.dispatch('\u012d', enabled ? 1 : 0, 0, null, true);
    }

    public final void sendImpedanceMode() {
        // Same what code as sendNormalMode; arg1 2 versus 1 tells them apart.
        this.dispatch('u', 2, -1, null, true);
    }

    public final void sendStartRecording() {
        this.dispatch('l', -1, -1, null, true);
    }

    public final void sendStartStream() {
        this.dispatch('k', -1, -1, null, true);
    }

    public final void sendNormalMode() {
        this.dispatch('u', 1, -1, null, true);
    }

    public final void sendStopRecording() {
        this.dispatch('m', -1, -1, null, true);
    }

    public final void sendStopStream() {
        this.dispatch('j', -1, -1, null, true);
    }

    public final void sendSyncClock() {
        this.dispatch('s', -1, -1, null, true);
    }

    /**
     * Each channel's bytes are stored in the Bundle under its channelId as a string, and the list
     * of keys is stored under "adcChannelInfoKeys" so the receiver can find them. For channels 3
     * and 7, the keys are "3" and "7". If two channels share an id, the second one's bytes
     * overwrite the first, but the key is listed twice.
     */
    public final void sendAdcChannelInfo(String address, int arg1, ArrayList c1AdcChannelInfos) {
        Bundle b = new Bundle();
        ArrayList keyList = new ArrayList();

        Iterator iterator = c1AdcChannelInfos.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            AdcChannel channel = (AdcChannel)element;
            String key = String.valueOf(channel.getChannelInfo().channelId);
            keyList.add(key);
            b.putByteArray(key, channel.toBytes());
        }

        String[] keys = new String[keyList.size()];
        keyList.toArray(keys);
        b.putStringArray("adcChannelInfoKeys", keys);
        b.putString("device", address);
        // Code 170, with the caller's arg1 passed through.
        this.dispatch('ª', arg1, -1, b, true);
    }

    /**
     * Nothing prevents repeated calls; each one starts and binds again, and bound is set without
     * checking what bindService returned.
     */
    public final void startAndBind() {
        AppLog.INSTANCE.d("ServiceMessageHandler: connectService");
        Intent i = new Intent(this.context, this.useLowEnergy ? DeviceLeCommService.class : DeviceCommunicationService.class);
        this.context.startService(i);
        // Started as well as bound so the service keeps running after unbinding.
        this.context.bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.bound = true;
    }

    public final void consoleDisconnect() {
        Logger.INSTANCE.e("consoleDisconnect called");
        // Code 151.
        this.dispatch('\u0097', -1, -1, null, true);
    }

    public final void consolePair(String address) {
        AppLog.INSTANCE.d("Console pair " + address);
        // When not connected, dispatch also calls startAndBind, so this path starts and binds
        // twice.
        this.startAndBind();
        Bundle b = new Bundle();
        b.putString("device", address);
        this.dispatch('\u0099', -1, -1, b, true);
    }

    public final void disconnectService() {
        // Messages the service already sent no longer reach the listener. If connected, 'É' (201)
        // is sent first. Any binding, made or still pending, is then released; connected and
        // remoteMessenger stay.
        this.incomingHandler.listener = null;
        if (this.connected) {
            // The listener is already null at this point, so any reply to this message is ignored
            // by the handler.
            this.dispatch('É', -1, -1, null, true);
        }
        if (this.bound) {
            this.bound = false;
            this.context.unbindService(this.serviceConnection);
        }

    }

    public final void requestFile(String filename) {
        Logger.INSTANCE.i("get file: %s", filename);
        Bundle b = new Bundle();
        b.putString("filename", filename);
        this.dispatch('n', -1, -1, b, true);
    }

    /**
     * Keeps the latest service state and device addresses reported by the service. Subclasses
     * override the callbacks; an override that does not call super leaves these fields unchanged.
     */
    public abstract static class ServiceListener {
        private String recorderAddress;
        private String consoleAddress;
        private String c1AdcAddress;
        private int serviceState;

        public void onError(String error) {
        }

        public void onServiceState(int state, String address) {
            Logger.INSTANCE.e("Set service state: %d", this.serviceState);
            this.serviceState = state;
            this.recorderAddress = address;
        }

        public void onAddressesChanged(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
            this.serviceState = state;
            this.recorderAddress = recorderAddress;
            this.consoleAddress = consoleAddress;
            this.c1AdcAddress = c1AdcAddress;
        }

        /**
         * This method is final, so a c1 ADC address update always records both values.
         */
        public final void onC1AdcAddress(int state, String c1AdcAddress) {
            this.serviceState = state;
            this.c1AdcAddress = c1AdcAddress;
        }

        public void onConsoleResponse(int requestID, int responseCode, JSONObject data) {
        }

        public void onConsoleAddress(int state, String address) {
            this.serviceState = state;
            this.consoleAddress = address;
        }

        public final int getServiceState() {
            return this.serviceState;
        }

        public final String getRecorderAddress() {
            return this.recorderAddress;
        }

        public final String getConsoleAddress() {
            return this.consoleAddress;
        }
    }

    /**
     * Holds the arguments of one dispatch call until the service is bound.
     */
    private static final class QueuedMessage {
        private int arg1;
        private int what;
        private int arg2;
        private Bundle bundle;
        private boolean replyRequested;

        public QueuedMessage(int what, int arg1, int arg2, Bundle bundle, boolean replyRequested) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.bundle = bundle;
            this.replyRequested = replyRequested;
        }

        public final int getArg1() {
            return this.arg1;
        }

        public final int getArg2() {
            return this.arg2;
        }

        public final Bundle getBundle() {
            return this.bundle;
        }

        public final boolean isReplyRequested() {
            return this.replyRequested;
        }

        public final int getWhat() {
            return this.what;
        }
    }

    /**
     * Uses the no-argument Handler constructor, so it runs on the Looper of the thread that builds
     * the client, and that thread must have a Looper.
     */
    private static final class IncomingHandler extends Handler {
        /**
         * This field is not final, so disconnectService can detach the listener; every case below
         * checks it for null before use.
         */
        private DeviceServiceClient.ServiceListener listener;

        public IncomingHandler(DeviceServiceClient.ServiceListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            AppLog.INSTANCE.d("Incoming BT message: " + msg.what);
            JSONObject response;
            DeviceServiceClient.ServiceListener target;
            // Codes 1 to 6 carry service state in arg1; any other code is ignored after the log
            // line.
            switch(msg.what) {
                case 1:
                    target = this.listener;
                    if (target != null) {
                        // Code 1 carries all three addresses in the data Bundle.
                        target.onAddressesChanged(msg.arg1, msg.getData().getString("recorderAddress"), msg.getData().getString("consoleAddress"), msg.getData().getString("c1AdcAddress"));
                    }
                    break;
                case 2:
                    target = this.listener;
                    if (target != null) {
                        target.onServiceState(msg.arg1, msg.getData().getString("msg"));
                    }
                    break;
                case 3:
                    target = this.listener;
                    if (target != null) {
                        target.onConsoleAddress(msg.arg1, msg.getData().getString("msg"));
                    }
                    break;
                case 4:
                    target = this.listener;
                    if (target != null) {
                        byte[] responseBytes = msg.getData().getByteArray("data");
                        // If the data is missing, the handler returns early, after a warning,
                        // without calling the listener.
                        if (responseBytes == null) {
                            Logger.INSTANCE.w("C1 console response was null");
                            return;
                        }

                        String str = new String(responseBytes, Charsets.UTF_8);

                        try {
                            response = new JSONObject(str);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }

                        // arg1 is passed as the request id and arg2 as the response code.
                        target.onConsoleResponse(msg.arg1, msg.arg2, response);
                    }
                    break;
                case 5:
                    target = this.listener;
                    if (target != null) {
                        target.onC1AdcAddress(msg.arg1, msg.getData().getString("msg"));
                    }
                    break;
                case 6:
                    String error = msg.getData().getString("error");
                    if (error == null) {
                        // A missing error string becomes an empty string, so onError never
                        // receives null.
                        error = "";
                    }

                    target = this.listener;
                    if (target != null) {
                        target.onError(error);
                    }
            }

        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
