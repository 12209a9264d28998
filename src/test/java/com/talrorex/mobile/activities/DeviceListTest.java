/*
 * Drives the app's launcher screen, and the screens it opens, under Robolectric, with every
 * manifest service created and registered for binding before each test and destroyed after it.
 * Each test launches DeviceListActivity through the package's launch intent, feeds device lists
 * into DeviceConnectionViewModel, and clicks rows, menu items and settings items. It follows the
 * screens the app starts by polling the shadow application's queue of started activities while
 * idling the main looper. Console and BLE recorder connections are answered by peers installed
 * through DeviceTest's RFCOMM shadow or its GATT interceptor. Static state that outlives a test
 * (the view-model factory, MockDevice's pin) is reset in setup or in finally blocks.
 */
package com.talrorex.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.talrorex.mobile.R;
import com.talrorex.mobile.bluecomm.DeviceTest;
import com.talrorex.mobile.bluecomm.DeviceTest.ShadowRfcommDevice;
import com.talrorex.mobile.fragments.DeviceListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.console.DeviceConnectionViewModel;
import app.device.ConnectionState;
import app.sensor.NoxDevice;
import mock.MockDevice;
import peer.ConsolePeer;
import ui.adapters.SettingsAdapter;
import ui.settings.DeviceSettingsFragment;

/**
 * The app's front door: the device list, the settings it opens, the demo recorder and NFC launch,
 * run through the screens and the manifest's services as the Android host runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Both are set in startServices. The preferences are the "settings" file whose flags the tests
     * write before launch and check after clicks.
     */
    private Application app;
    private SharedPreferences settings;
    /**
     * Every controller created in startServices is kept here so stopServices can destroy each one
     * after the test.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Creates the manifest's services, so that bindService() reaches them. */
    @Before
    public void startServices() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The view-model factory keeps the first Application it saw (one per process on a phone)
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // For each manifest service, the created instance's binder is registered under both the
        // explicit intent and its component. A bindService from the app then connects to this
        // instance.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
            services.add(controller);
            Service service = controller.get();
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** Ends the services' connections, so that none outlives its test. */
    @After
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services) {
            // Destroying each controller runs its service's onDestroy, which ends its connections.
            controller.destroy();
        }
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by this many milliseconds and runs every task due in
        // that time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The device service answers on its own threads, its clients on the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds. Each round gives the main looper 50 ms, then sleeps 50 ms of
        // real time so background threads can post their results. That is about 10 s of sleep
        // before the final check fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the app starts this screen, and returns the intent that starts it. */
    private Intent waitForScreen(Class<?> screen) throws InterruptedException {
        // A one-element array carries the match out of the lambda, whose captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes the intent from the queue. Intents for other screens
            // are therefore dropped while waiting, and no later wait can see them.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private DeviceListActivity launch() {
        // Goes through the manifest's launcher intent, so the test fails if no MAIN/LAUNCHER
        // activity is declared. setup() runs create, start and resume, and the idle lets posted
        // fragment and list work finish.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class, launcher).setup();
        idle(100);
        return controller.get();
    }

    private static RecyclerView deviceRows(DeviceListActivity activity) {
        return activity.findViewById(R.id.summaryRecyclerView);
    }

    private static String rowName(RecyclerView rows, int i) {
        // getChildAt indexes only the rows laid out on screen, and a row's name is read from its
        // item_four_text_view.
        return ((TextView) rows.getChildAt(i).findViewById(R.id.item_four_text_view)).getText().toString();
    }

    private static DeviceSettingsFragment openSettings(DeviceListActivity activity) {
        // The cast yields null if no fragment with that tag was added, and the test then fails on
        // first use.
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        idle(100);
        return (DeviceSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_tag_settings");
    }

    /** Clicks the settings row with this tag, as a tap on it does. */
    private static void clickRow(DeviceSettingsFragment fragment, String tag) {
        ListView list = fragment.requireView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (tag.equals(((SettingsAdapter.SettingsItem) list.getAdapter().getItem(i)).getTag())) {
                // The click gets a newly built row view from the adapter, with the index as both
                // position and id. Tags are compared exactly, and a missing tag fails the test
                // rather than doing nothing.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle(10);
                return;
            }
        }
        throw new AssertionError("no row " + tag);
    }

    @Test
    public void theLauncherShowsTheDeviceList() {
        DeviceListActivity activity = launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeviceListFragment);
        // Fresh preferences leave the demo device off, so with no devices reported the list has no
        // rows while the name field shows.
        assertEquals(0, deviceRows(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nameText).getVisibility());
    }

    @Test
    public void elevenTapsOnTheVersionRowListTheDemoDevice() {
        DeviceListActivity activity = launch();
        DeviceSettingsFragment fragment = openSettings(activity);

        for (int i = 0; i < 10; i++) {
            // The tap count is exact: after ten taps the stored flag is still false, and the
            // eleventh writes it true.
            clickRow(fragment, "version");
        }
        assertFalse(settings.getBoolean("allow_demo_device", false));
        clickRow(fragment, "version");
        assertTrue(settings.getBoolean("allow_demo_device", false));

        // Back leaves settings, and the list, rebuilt with the flag on, shows the demo device as
        // its only row.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(100);
        RecyclerView rows = deviceRows(activity);
        assertEquals(1, rows.getChildCount());
        assertEquals("Demo device", rowName(rows, 0));
    }

    @Test
    public void choosingTheDemoDeviceConnectsAndOpensTheSession() throws InterruptedException {
        // Permissions are granted and the demo flag is written before launch, so the first row is
        // the demo device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        settings.edit().putBoolean("allow_demo_device", true).apply();
        DeviceListActivity activity = launch();

        deviceRows(activity).getChildAt(0).performClick();
        waitForScreen(A1SessionActivity.class);
        // Opening the session finishes the device list.
        assertTrue(activity.isFinishing());

        // the jump-to-connected screen finds the connected recorder
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before
        }
        // The loop above has emptied the queue, so the next session intent can only come from this
        // activity finding the connection.
        Robolectric.buildActivity(JumpToConnectedActivity.class).setup();
        waitForScreen(A1SessionActivity.class);
    }

    @Test
    public void settingsTogglesAreStored() {
        DeviceSettingsFragment fragment = openSettings(launch());

        clickRow(fragment, "sync_device_clock");
        // Each getBoolean default is the opposite of the expected value, so an assertion passes
        // only if the key was written. A second click on the same row toggles it back.
        assertFalse(settings.getBoolean("sync_device_clock", true));
        clickRow(fragment, "disconnectwhenidle");
        assertFalse(settings.getBoolean("disconnectwhenidle", true));
        clickRow(fragment, "sync_device_clock");
        assertTrue(settings.getBoolean("sync_device_clock", false));
    }

    @Test
    public void theLicenceScreenListsTheOpenSourceProjects() throws InterruptedException {
        clickRow(openSettings(launch()), "oss");
        // The licence screen is built from the very intent the app started, with whatever extras
        // the app put on it.
        LicenseActivity licenses = Robolectric.buildActivity(LicenseActivity.class, waitForScreen(LicenseActivity.class)).setup().get();

        assertEquals("Open source software libraries", licenses.getTitle().toString());
        ViewGroup projects = licenses.findViewById(R.id.project_list);
        // Four project rows are expected; the first pairs the library's name label with its
        // licence value.
        assertEquals(4, projects.getChildCount());
        assertEquals("Kotlin Standard Library", ((TextView) projects.getChildAt(0).findViewById(R.id.item_pair_label)).getText().toString());
        assertEquals("Apache License 2.0", ((TextView) projects.getChildAt(0).findViewById(R.id.item_pair_value)).getText().toString());
    }

    /** Consoles show only online, recorders only offline; the demo device always, first. */
    @Test
    public void theListFollowsTheConnectionModeAndAnUnpreparedConsoleDoesNotConnect() {
        // Both flags are written before launch, so the list starts in online mode with the demo
        // device allowed.
        settings.edit().putBoolean("allow_demo_device", true).putBoolean("isinonlinemode", true).apply();
        DeviceListActivity activity = launch();
        DeviceConnectionViewModel viewModel = new ViewModelProvider(activity).get(DeviceConnectionViewModel.class);
        NoxDevice console = new NoxDevice.NoxDeviceBuilder("00:11:22:33:44:55", NoxDevice.DeviceType2.C1).setNick("Ward 3").build();
        NoxDevice recorder = new NoxDevice.NoxDeviceBuilder("00:11:22:33:44:66", NoxDevice.DeviceType2.A1).setNick("Bed 4").build();

        // The recorder comes first in the list given, yet the rows show the demo device and then
        // the console. In online mode the recorder is left out, and the demo row leads.
        viewModel.setDevices(Arrays.asList(recorder, console));
        idle(100);
        RecyclerView rows = deviceRows(activity);
        assertEquals(2, rows.getChildCount());
        assertEquals("Demo device", rowName(rows, 0));
        assertEquals("Ward 3", rowName(rows, 1));

        // This console is built without a status mask, unlike the one in listConsole. Tapping it
        // shows the "Device not ready" dialog and leaves the view model disconnected.
        rows.getChildAt(1).performClick();
        idle(100);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Device not ready", title.getText().toString());
        assertEquals(ConnectionState.Disconnected, viewModel.getConnectionState().getValue());

        // Writing the preference alone does not change the rows. refreshOnlineMode makes the view
        // model read it again, and the recorder takes the console's place.
        settings.edit().putBoolean("isinonlinemode", false).apply();
        viewModel.refreshOnlineMode();
        idle(100);
        assertEquals(Arrays.asList("Demo device", "Bed 4"), Arrays.asList(rowName(rows, 0), rowName(rows, 1)));
    }

    private static String subText(ConsoleConnectedActivity activity, String tag) {
        // Returns null when no item has the tag, so a waitFor on equals keeps polling instead of
        // throwing while the screen is still filling in.
        ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).requireView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingsAdapter.SettingsItem item = (SettingsAdapter.SettingsItem) list.getAdapter().getItem(i);
            if (tag.equals(item.getTag())) {
                return item.getSubText();
            }
        }
        return null;
    }

    /**
     * The address shared by listConsole and the console tests, which give it to ConsolePeer so
     * that the listed device and the peer behind the sockets agree.
     */
    private static final String CONSOLE = "00:11:22:33:44:77";

    private DeviceListActivity listConsole() {
        // Lists exactly one console, in online mode with Bluetooth permissions granted, and
        // returns the launched list.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        settings.edit().putBoolean("isinonlinemode", true).apply();
        DeviceListActivity list = launch();
        new ViewModelProvider(list).get(DeviceConnectionViewModel.class).setDevices(Collections.singletonList(
                new NoxDevice.NoxDeviceBuilder(CONSOLE, NoxDevice.DeviceType2.C1).setNick("Ward 3").setStatusMask(16).build()));
        idle(100);
        return list;
    }

    /** A console's settings button opens the console screen: its status read, its network written and read back. */
    @Test
    @Config(shadows = ShadowRfcommDevice.class)
    public void aConsoleShowsItsStatusAndTakesNetworkSettings() throws Exception {
        // ShadowRfcommDevice reads this static peer each time the app creates a socket, so it is
        // set before the tap that connects.
        ShadowRfcommDevice.console = new ConsolePeer(CONSOLE);
        // The card button opens the console screen; a tap on the row itself connects through the
        // console instead, as the forwarding test does.
        deviceRows(listConsole()).getChildAt(0).findViewById(R.id.card_button).performClick();

        ConsoleConnectedActivity console = Robolectric.buildActivity(ConsoleConnectedActivity.class,
                waitForScreen(ConsoleConnectedActivity.class)).setup().get();
        // The test waits for the serial number; once it has arrived, the name and address from the
        // same status are checked without waiting.
        waitFor(() -> "C1-0001".equals(subText(console, "serialno")));
        assertEquals("Console", subText(console, "friendly_name"));
        assertEquals("192.168.1.10", subText(console, "ip_address"));

        shadowOf(console).clickMenuItem(R.id.menuNetwork);
        // The network menu reads the network settings, and the gateway appearing shows that read
        // has finished.
        waitFor(() -> "192.168.1.1".equals(subText(console, "gateway_ip")));
        // the first pool address is kept as an offset from the network address: it stays when the console moves
        console.onTextEntered(0, "dhcp_server_first_ip_address", "192.168.1.100");
        waitFor(() -> "192.168.1.100".equals(subText(console, "dhcp_server_first_ip_address")));
        console.onTextEntered(0, "ip_address", "192.168.1.20");
        waitFor(() -> "192.168.1.20".equals(subText(console, "ip_address")));
        // Only the address was written, so the mask reads back unchanged.
        assertEquals("255.255.255.0", subText(console, "network_mask"));
        assertEquals("192.168.1.100", subText(console, "dhcp_server_first_ip_address"));
        // a new password is kept for the console's address and goes with the next requests
        console.onTextEntered(0, "password", "secret");
        // No wait follows the password; the name change sent after it is the request whose
        // read-back is waited for.
        console.onTextEntered(0, "friendly_name", "Ward 3");
        waitFor(() -> "Ward 3".equals(subText(console, "friendly_name")));

        shadowOf(console).clickMenuItem(R.id.menuDisconnect);
        // Disconnect returns to the device list and finishes the console screen.
        waitForScreen(DeviceListActivity.class);
        assertTrue(console.isFinishing());
    }

    /** A console screen left before its first status asks the console nothing once it is gone. */
    @Test
    @Config(shadows = ShadowRfcommDevice.class)
    public void aConsoleScreenThatIsLeftStopsAskingTheConsole() throws Exception {
        ShadowRfcommDevice.console = new ConsolePeer(CONSOLE);
        deviceRows(listConsole()).getChildAt(0).findViewById(R.id.card_button).performClick();
        ActivityController<ConsoleConnectedActivity> screen = Robolectric.buildActivity(ConsoleConnectedActivity.class,
                waitForScreen(ConsoleConnectedActivity.class)).setup();
        // Half a second lets the screen start its first requests before it is left.
        idle(500);

        screen.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.get().isFinishing());
        // Finishing alone does not run the later lifecycle under Robolectric, so the controller
        // drives pause, stop and destroy itself.
        screen.pause().stop().destroy();
        // Three seconds of looper time run any task the screen had scheduled. With no assertion
        // after this, the test fails only if one of those tasks throws.
        idle(3000);
    }

    /** Choosing a console's row reaches the recorder it forwards (here the demo recorder) and opens its session. */
    @Test
    @Config(shadows = ShadowRfcommDevice.class)
    public void aRecorderReachedThroughAConsoleOpensTheSession() throws Exception {
        // The peer is given the demo recorder's address, so the recorder the console forwards to
        // is the demo device.
        ShadowRfcommDevice.console = new ConsolePeer(NoxDevice.helper.createDemoDevice().getBda());
        deviceRows(listConsole()).getChildAt(0).performClick();

        waitForScreen(A1SessionActivity.class);
        SharedPreferences connection = app.getSharedPreferences("device.conn", Context.MODE_PRIVATE);
        // Waits until the "device.conn" preferences hold the expected serial for the connection
        // made through the console.
        waitFor(() -> "123456789".equals(connection.getString("device.serial", null)));
    }

    /** Answers the latest text prompt: the list's PIN prompt, or the settings' text input. */
    private void enterPin(String pin) throws InterruptedException {
        // The latest dialog must be showing and hold a text field before typing; the positive
        // button then submits what was typed.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && pinField() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        pinField().setText(pin);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** An A1s row (BLE) asks for the recorder's PIN, again after a wrong one, and opens the session with live samples. */
    @Test
    public void anA1sRowAsksForThePinAndOpensTheSession() throws Exception {
        // MockDevice's static pin is set by reflection, and the finally block writes it back so no
        // later test sees this PIN.
        Field pin = MockDevice.class.getDeclaredField("pin");
        pin.setAccessible(true);
        pin.set(null, "2468");
        try {
            tapA1sRow();
            // The wrong PIN comes first, so the second enterPin passes only if the prompt is shown
            // again.
            enterPin("1111");
            enterPin("2468");

            // The session is built from the intent the list started; samples filling channel 6
            // show that the stream is live.
            Robolectric.buildActivity(A1SessionActivity.class, waitForScreen(A1SessionActivity.class)).setup();
            waitFor(() -> DeviceTest.hasSamples(6));
        } finally {
            pin.set(null, "");
        }
    }

    /** A PIN set from an A1s session's settings reaches the recorder and reads as set; an empty one as not set. */
    @Test
    public void anA1sSessionSetsTheRecorderPin() throws Exception {
        Field pin = MockDevice.class.getDeclaredField("pin");
        pin.setAccessible(true);
        try {
            tapA1sRow();
            A1SessionActivity session = Robolectric.buildActivity(A1SessionActivity.class, waitForScreen(A1SessionActivity.class)).setup().get();
            shadowOf(session).clickMenuItem(R.id.cmd_settings);
            // The settings menu item starts SettingsActivity, which is built here from the started
            // intent; its fragment is looked up by tag.
            DeviceSettingsFragment fragment = (DeviceSettingsFragment) Robolectric.buildActivity(SettingsActivity.class,
                    waitForScreen(SettingsActivity.class)).setup().get().getSupportFragmentManager().findFragmentByTag("fragment_tag_settings");
            // pinRow stays null until the adapter lists the devicepin item, so the clicks wait for
            // it.
            waitFor(() -> pinRow(fragment) != null);

            clickRow(fragment, "devicepin");
            enterPin("4321");
            // Both sides must agree: the recorder's static field holds the new PIN, and the row's
            // text reads as set.
            waitFor(() -> "4321".equals(recorderPin(pin)) && app.getString(R.string.ui_pinset).equals(pinRow(fragment)));
            clickRow(fragment, "devicepin");
            enterPin("");
            // Entering nothing must leave the recorder's field empty and the row reading as not
            // set.
            waitFor(() -> recorderPin(pin).isEmpty() && app.getString(R.string.ui_pinnotset).equals(pinRow(fragment)));
        } finally {
            pin.set(null, "");
        }
    }

    /** Taps an A1s row whose recorder the BLE stand-in serves. */
    private void tapA1sRow() throws Exception {
        // The GATT peer is installed before launch and tap, so the connection the tap starts is
        // answered by it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        DeviceTest.serveGatt(app, "00:11:22:33:44:66");
        DeviceListActivity list = launch();
        new ViewModelProvider(list).get(DeviceConnectionViewModel.class).setDevices(Collections.singletonList(
                new NoxDevice.NoxDeviceBuilder("00:11:22:33:44:66", NoxDevice.DeviceType2.A1s).setNick("Bedside").build()));
        idle(100);
        deviceRows(list).getChildAt(0).performClick();
    }

    private static EditText pinField() {
        // Tries the list prompt's dialogPadding field first, then the settings input's editText.
        // Null from both means the dialog has no text field yet, which enterPin's wait treats as
        // not ready.
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.dialogPadding);
        return field != null ? field : ShadowDialog.getLatestDialog().findViewById(R.id.editText);
    }

    private static String recorderPin(Field pin) {
        try {
            // The checked exception is wrapped so the read can sit inside a waitFor lambda.
            return (String) pin.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static String pinRow(DeviceSettingsFragment fragment) {
        ListView list = fragment.requireView().findViewById(R.id.list_view);
        // Null while the adapter has no devicepin item.
        SettingsAdapter.SettingsItem row = ((SettingsAdapter) list.getAdapter()).findItem("devicepin");
        return row == null ? null : row.getSubText();
    }

    private static Intent nfcIntent(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // An NDEF Text payload is one status byte, then the language code, then the text. The
        // status byte's high bit clear selects UTF-8 and its low six bits give the code length,
        // here 2. For "abc" the payload is 6 bytes, with the text from offset 3.
        byte[] payload = new byte[body.length + 3];
        payload[0] = 2; // UTF-8, language code "en"
        payload[1] = 'e';
        payload[2] = 'n';
        System.arraycopy(body, 0, payload, 3, body.length);
        // A well-known-type Text record with an empty id, sent as a one-element message array in
        // the discovery intent's extras.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});
    }

    /** A console's tag opens the device list in online mode with its address; others are ignored. */
    @Test
    public void anNfcTagOpensTheDeviceListForItsConsole() {
        // A tag with seven fields is rejected: the screen finishes, starts nothing and leaves
        // online mode off.
        NfcLaunchActivity bad = Robolectric.buildActivity(NfcLaunchActivity.class, nfcIntent("1;2;3;4;5;6;7")).setup().get();
        assertTrue(bad.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(settings.getBoolean("isinonlinemode", false));

        // The eight-field tag is accepted: its seventh field comes back as the started device
        // list's extra, and online mode is switched on.
        NfcLaunchActivity good = Robolectric.buildActivity(NfcLaunchActivity.class,
                nfcIntent("17;rev;rev;B3;A2;000123456;00:11:22:33:44:55;ck")).setup().get();
        assertTrue(good.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", started.getStringExtra("intent_key_c1_via_a1_bda"));
        assertTrue(settings.getBoolean("isinonlinemode", false));
    }
}
