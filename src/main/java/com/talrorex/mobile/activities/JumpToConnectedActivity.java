package com.talrorex.mobile.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;

import com.talrorex.mobile.R;

import unnamed.ConnectionService;
import unnamed.IntentFactory;
import logging.Logger;

public class JumpToConnectedActivity extends Activity {

    public ConnectionService service;
    public final ConnectionService.ConnectionListener connectionListener = new ConnectionService.ConnectionListener() {
        @Override
        public void onEvent(int event, String a1Address, String consoleSerial, String consolePin) {
            Logger.debug("btServiceMessageAttached: %d %s %s %s", event, a1Address, consoleSerial, consolePin);
            super.onEvent(event, a1Address, consoleSerial, consolePin);
            if (a1Address != null) {
                Logger.debug("a1address null event");
                Intent a1Intent = IntentFactory.createA1Intent(JumpToConnectedActivity.this);
                JumpToConnectedActivity.this.startActivity(a1Intent);
            } else if (consoleSerial == null) {
                JumpToConnectedActivity.getService(JumpToConnectedActivity.this).resetState();
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification notification : manager.getActiveNotifications()) {
                    if (notification.getId() == 2) {
                        manager.cancel(2);
                        new Handler().post(this::startDeviceList);
                        break;
                    }
                }
            } else {
                Logger.debug("consoleAddress null event");
                Intent consoleIntent = IntentFactory.createConsoleIntent(JumpToConnectedActivity.this);
                JumpToConnectedActivity.this.startActivity(consoleIntent);
            }
            JumpToConnectedActivity.this.finish();
        }

        private void startDeviceList() {
            JumpToConnectedActivity.this.startActivity(new Intent(JumpToConnectedActivity.this, DeviceListActivity.class));
        }
    };

    public static ConnectionService getService(JumpToConnectedActivity activity) {
        return activity.service;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_layout);
        this.service = new ConnectionService(this.getApplicationContext(), connectionListener);
        this.service.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.service.stop();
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
