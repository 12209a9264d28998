/*
 * Hosts the device settings screen: it inflates a toolbar-and-frame layout, places the settings
 * fragment under a fixed tag and binds a device service client for the activity's lifetime. While
 * resumed, a self-reposting runnable on the main-thread handler sends the service a keep-alive
 * each second, and onPause cancels it. Service state callbacks feed handleServiceState, which
 * sends the user back to the device list once the connection drops. Results from alert and
 * text-input dialogs arrive here and are passed to the fragment found by that tag, if it
 * implements the matching listener.
 */
package com.talrorex.mobile.activities;

import com.talrorex.mobile.R;
import app.binding.FrameScreenBinding;
import app.device.BottomInsetsKt;
import app.dialog.AlertDialogFragment;
import app.dialog.TextInputDialogFragment2;
import app.serial.DeviceServiceClient;
import ui.settings.DeviceSettingsFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public final class SettingsActivity extends AppCompatActivity
      implements AlertDialogFragment.AlertDialogListener, TextInputDialogFragment2.TextInputDialogListener {
   public static final Companion Companion = new Companion();
   private FrameScreenBinding binding;
   /**
    * Bound to the main looper, so pollRunnable and its keep-alive calls run on the UI thread.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Set true in onResume and false in onPause; pollRunnable checks it so that a run already
    * dequeued while pausing does not post itself again.
    */
   private boolean resumed;
   private DeviceServiceClient serviceMessageHandler;
   private boolean shouldFinish;
   /**
    * Both callbacks reduce to the state value; the addresses go to the base methods and are not
    * used here.
    */
   private final DeviceServiceClient.ServiceListener serviceListener = new DeviceServiceClient.ServiceListener() {
      @Override
      public void onServiceState(int state, String address) {
         super.onServiceState(state, address);
         SettingsActivity.this.handleServiceState(state);
      }

      @Override
      public void onAddressesChanged(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
         super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress);
         SettingsActivity.this.handleServiceState(state);
      }
   };
   // Sends the service a keep-alive once a second while the activity is resumed.
   private final Runnable pollRunnable = new Runnable() {
      @Override
      public void run() {
         if (SettingsActivity.this.resumed) {
            SettingsActivity.this.serviceMessageHandler.sendKeepAlive();
            // Re-posting keeps one pending run at a time; onResume posts the first run at once, so
            // the first keep-alive does not wait a second.
            SettingsActivity.this.handler.postDelayed(this, 1000L);
         }
      }
   };

   // Once state bit 2 has been reported, a later state of 0 returns to the device list.
   private final void handleServiceState(int state) {
      if ((state & 2) > 0) {
         this.shouldFinish = true;
      }

      // shouldFinish latches and is never cleared, so states 2, then 1, then 0 end the screen at
      // 0, while a 0 seen before any state with bit 2 is ignored.
      if (this.shouldFinish) {
         if (state == 0) {
            // The service is told to disconnect before the device list opens and this activity
            // finishes.
            this.serviceMessageHandler.sendDisconnect();
            this.startActivity(new Intent(this, DeviceListActivity.class));
            this.finish();
         }
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The binding is inflated before super.onCreate, and its root becomes the content view right
      // after it.
      this.binding = FrameScreenBinding.inflate(this.getLayoutInflater());
      super.onCreate(savedInstanceState);
      this.setContentView(this.binding.getRoot());
      this.setSupportActionBar(this.binding.toolbar);
      FrameLayout frame = this.binding.activityfragmentMainFrame;
      BottomInsetsKt.applyBottomInsets(this, frame);
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      Context applicationContext = this.getApplicationContext();
      // Uses the application context; onDestroy calls disconnectService to end the binding started
      // here.
      this.serviceMessageHandler = new DeviceServiceClient(applicationContext, this.serviceListener);
      this.serviceMessageHandler.startAndBind();
      // On recreation the fragment manager restores the fragment itself, and adding it again would
      // put a second instance under the same tag.
      if (savedInstanceState == null) {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         // This tag is the key every dialog forwarder below uses to find the fragment.
         transaction.add(R.id.frame_container, new DeviceSettingsFragment(), "fragment_tag_settings");
         transaction.commit();
      }

   }

   @Override
   public void onDestroy() {
      this.serviceMessageHandler.disconnectService();
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The up arrow only closes this screen; unlike handleServiceState it does not open the
      // device list.
      if (item.getItemId() == android.R.id.home) {
         this.finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      this.resumed = false;
      // Removes any pending keep-alive so none is sent while paused.
      this.handler.removeCallbacks(this.pollRunnable);
   }

   @Override
   public void onResume() {
      super.onResume();
      this.resumed = true;
      this.handler.post(this.pollRunnable);
   }

   // Dialog results are forwarded to the settings fragment.
   @Override
   public void onNegativeClick(int id, String tag, Bundle bundle) {
      Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("fragment_tag_settings");
      AlertDialogFragment.AlertDialogListener listener;
      // If the fragment is missing or does not implement the listener, the click is dropped
      // without any effect.
      if (fragment instanceof AlertDialogFragment.AlertDialogListener) {
         listener = (AlertDialogFragment.AlertDialogListener)fragment;
      } else {
         listener = null;
      }

      if (listener != null) {
         listener.onNegativeClick(id, tag, bundle);
      }

   }

   @Override
   public void onNeutralClick(int id, String tag, Bundle bundle) {
      Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("fragment_tag_settings");
      AlertDialogFragment.AlertDialogListener listener;
      if (fragment instanceof AlertDialogFragment.AlertDialogListener) {
         listener = (AlertDialogFragment.AlertDialogListener)fragment;
      } else {
         listener = null;
      }

      if (listener != null) {
         listener.onNeutralClick(id, tag, bundle);
      }

   }

   @Override
   public void onPositiveClick(int id, String tag, Bundle bundle) {
      Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("fragment_tag_settings");
      AlertDialogFragment.AlertDialogListener listener;
      if (fragment instanceof AlertDialogFragment.AlertDialogListener) {
         listener = (AlertDialogFragment.AlertDialogListener)fragment;
      } else {
         listener = null;
      }

      if (listener != null) {
         listener.onPositiveClick(id, tag, bundle);
      }

   }

   @Override
   public void onTextCancelled(int id, String tag) {
   }

   @Override
   public void onTextEntered(int id, String tag, String result) {
      // Only entered text is forwarded to the fragment; cancellation is not passed on.
      Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("fragment_tag_settings");
      TextInputDialogFragment2.TextInputDialogListener listener;
      if (fragment instanceof TextInputDialogFragment2.TextInputDialogListener) {
         listener = (TextInputDialogFragment2.TextInputDialogListener)fragment;
      } else {
         listener = null;
      }

      if (listener != null) {
         listener.onTextEntered(id, tag, result);
      }

   }

   public static final class Companion {
      private Companion() {
      }
   }
}
