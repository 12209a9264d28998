/*
 * Shows a waiting screen while it connects to the device service, then opens a screen chosen by
 * the service's first address update and closes itself. The listener is the only way out of this
 * screen. onCreate creates the client with it and binds, onAddressesChanged picks the next
 * activity and always finishes this one, and onDestroy disconnects the client that onCreate
 * created.
 */
package com.talrorex.mobile.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;

import com.talrorex.mobile.R;

import app.serial.DeviceServiceClient;
import logging.Logger;

public class JumpToConnectedActivity extends Activity {

    public DeviceServiceClient service;
    /**
     * The branch order matters. A recorder address wins even when a console address is also
     * present. A console address alone opens the console screen. With neither address, the client
     * is told to disconnect.
     */
    public final DeviceServiceClient.ServiceListener connectionListener = new DeviceServiceClient.ServiceListener() {
        @Override
        public void onAddressesChanged(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
            Logger.debug("btServiceMessageAttached: %d %s %s %s", state, recorderAddress, consoleAddress, c1AdcAddress);
            super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress);
            if (recorderAddress != null) {
                Logger.debug("a1address null event");
                Intent a1Intent = A1SessionActivity.Companion.createIntent(JumpToConnectedActivity.this);
                JumpToConnectedActivity.this.startActivity(a1Intent);
            } else if (consoleAddress == null) {
                JumpToConnectedActivity.getService(JumpToConnectedActivity.this).sendDisconnect();
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // With neither address, the device list opens only if a notification with id 2 is
                // active, and that notification is cancelled first. Otherwise no screen opens and
                // the activity simply finishes.
                for (StatusBarNotification notification : manager.getActiveNotifications()) {
                    if (notification.getId() == 2) {
                        manager.cancel(2);
                        // Posting defers the device list start until after this callback has
                        // returned, on the looper of the thread running the callback.
                        new Handler().post(this::startDeviceList);
                        break;
                    }
                }
            } else {
                Logger.debug("consoleAddress null event");
                Intent consoleIntent = ConsoleConnectedActivity.Companion.newIntent(JumpToConnectedActivity.this);
                JumpToConnectedActivity.this.startActivity(consoleIntent);
            }
            JumpToConnectedActivity.this.finish();
        }

        private void startDeviceList() {
            JumpToConnectedActivity.this.startActivity(new Intent(JumpToConnectedActivity.this, DeviceListActivity.class));
        }
    };

    public static DeviceServiceClient getService(JumpToConnectedActivity activity) {
        return activity.service;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_layout);
        this.service = new DeviceServiceClient(this.getApplicationContext(), connectionListener);
        this.service.startAndBind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate always assigns the client before this can run, so this call ends the connection
        // that startAndBind opened.
        this.service.disconnectService();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("onResume()");
    }
}
