/*
 * Robolectric tests of the recording session screen and its tabs, driven through a Handler that
 * setUp registers as the binder returned whenever the app binds DeviceCommunicationService. That
 * handler records each command code, remembers every reply-to client, and answers file requests by
 * writing chunks into the shared FileTransferCache; state() pushes a service state to all
 * remembered clients. Tests seed the process-wide singletons FileTransferCache, SignalManager and
 * DeviceStateSync directly. They then work the tabs, dialogs and list rows, advancing the main
 * looper with idle so that posted work and timeouts run. One test instead binds the real service
 * with its demo recorder and polls with waitFor.
 */
package ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.activities.DeviceListActivity;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.views.EEGView;
import com.talrorex.mobile.views.SingleTraceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import app.binding.MainScreenBinding;
import app.binding.TraceScreenBinding;
import app.device.AesCipher;
import app.device.SensorListLoader;
import app.device.SubjectInfo;
import app.sensor.Channel;
import app.sensor.NoxDevice;
import app.sensor.SignalTypes;
import app.serial.DeviceServiceClient;
import app.signal.DeviceState;
import app.signal.DeviceStateSync;
import app.signal.FileTransferCache;
import app.signal.SignalManager;
import device.packet.ChannelDataPacket;
import device.packet.ChannelInfoPacket;
import device.packet.DeviceStatePacket;
import device.packet.FilePacket;
import device.packet.RangePacket;
import ui.adapters.SettingsAdapter;

/**
 * The recording session (A1SessionActivity and its tabs), with the demo recorder behind the device
 * service, and, for the cases the demo recorder does not play (files it lacks, refused uploads,
 * impedance values, states), a stand-in service that answers as the service does: files arrive in
 * FileTransferCache chunk by chunk, uploads are answered with put-file results, channel packets go
 * to SignalManager, device states to DeviceStateSync.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Each deviceState call advances this by 1,000,000. The field is static, so it is not reset
     * between tests and successive packets never repeat a time.
     */
    private static long deviceTime = 50_000_000_000L;

    /**
     * A shared singleton: setUp flushes it before each test, and the tests both seed it and read
     * uploaded files back from it.
     */
    private final FileTransferCache files = FileTransferCache.instance;
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * One handler per test instance; setUp binds a Messenger on it, so every session launched in
     * the test talks to this handler.
     */
    private final RecorderService recorder = new RecorderService();

    /**
     * Plays the device service for the session's clients: a file asked for is sent as the
     * recorder sends it (its chunks, then an empty one) or reported missing; the service state
     * goes to every client.
     */
    private final class RecorderService extends Handler {
        /**
         * Maps a file name to its contents and is filled by launch before the activity starts; any
         * name missing here is marked as a failed transfer.
         */
        final Map<String, byte[]> storedFiles = new HashMap<>();
        /**
         * Holds every replyTo seen. Being a set, it notifies a client that sent several commands
         * only once per state.
         */
        final Set<Messenger> clients = new HashSet<>();
        /**
         * Each msg.what in arrival order, repeats included, so tests can check with contains that
         * a command was sent.
         */
        final List<Integer> commands = new ArrayList<>();

        RecorderService() {
            // Bound to the main looper, so messages are handled only while the tests idle that
            // looper.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            commands.add(msg.what);
            if (msg.replyTo != null) {
                clients.add(msg.replyTo);
            }
            // A message with what 'n' carries a file name. A stored file is written as chunk 0
            // holding all its data, followed by an empty chunk at index 1.
            if (msg.what == 'n') {
                String name = msg.getData().getString("filename");
                byte[] data = storedFiles.get(name);
                if (data != null) {
                    files.writeChunk(new FilePacket(name, 0, data));
                    files.writeChunk(new FilePacket(name, 1, new byte[0]));
                } else {
                    // Names with no stored contents are marked failed in the cache with code 2.
                    files.setFileTransferFailed(name, 2);
                }
            }
        }

        /**
         * Sends the state as arg1 of a message with what 2, then idles 300 ms so clients handle it
         * before the caller asserts. Only clients that have already sent a message with replyTo
         * are reached.
         */
        void state(int state) throws RemoteException {
            for (Messenger client : clients) {
                client.send(Message.obtain(null, 2, state, 0));
            }
            idle(300);
        }
    }

    @Before
    public void setUp() {
        // Both are process-wide singletons, so without these flushes files and channels from an
        // earlier test would leak into the next.
        files.flushAll();
        SignalManager.instance.flush();
        // From here on, any bindService to the device service component yields a Messenger on this
        // test's recorder.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, DeviceCommunicationService.class), new Messenger(recorder).getBinder());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by this many milliseconds and runs every message
        // that falls due. Timeouts fire only when the looper is idled long enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static byte[] patientFile(SubjectInfo patient) throws Exception {
        // Patient files are the subject's XML encrypted by AesCipher, as US-ASCII bytes; tests
        // read uploads back by reversing both steps.
        return AesCipher.encrypt(patient.toXml()).getBytes(StandardCharsets.US_ASCII);
    }

    /** Starts a session with a recorder that holds these files (name, contents pairs). */
    private A1SessionActivity launch(Object... onRecorder) {
        // Arguments alternate name and contents. An odd count runs past the array on the last
        // name, and arguments of the wrong type fail their casts.
        for (int i = 0; i < onRecorder.length; i += 2) {
            recorder.storedFiles.put((String) onRecorder[i], (byte[]) onRecorder[i + 1]);
        }
        // Files are stored before setup so they are already in place when the new session asks for
        // them; the 500 ms idle lets those requests and answers complete.
        A1SessionActivity activity = Robolectric.buildActivity(A1SessionActivity.class).setup().get();
        idle(500);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T showTab(A1SessionActivity activity, int tab) {
        ((ViewPager2) activity.findViewById(R.id.a1session_pager)).setCurrentItem(tab, false);
        idle(500);
        // FragmentStateAdapter tags each page fragment with "f" plus its item id, which is the
        // position unless getItemId is overridden; the cast to T is unchecked.
        return (T) activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
    }

    private static AlertDialog dialog(A1SessionActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // When no fragment has that tag, the assertion fails with the tag as its message.
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void click(A1SessionActivity activity, String tag, int button) {
        dialog(activity, tag).getButton(button).performClick();
        // Lets work posted by the button's click handler run before the caller asserts.
        idle(100);
    }

    private static SettingsAdapter.SettingsItem row(ListView list, String tag) {
        return ((SettingsAdapter) list.getAdapter()).findItem(tag);
    }

    /**
     * Searches the adapter for the tag, because performItemClick needs a position while findItem
     * returns only the item. An unknown tag fails with an AssertionError.
     */
    private static int position(ListView list, String tag) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (tag.equals(((SettingsAdapter.SettingsItem) adapter.getItem(i)).getTag())) {
                return i;
            }
        }
        throw new AssertionError(tag);
    }

    /**
     * Depth-first search for the first EditText in a view tree, or null if there is none; the
     * input dialog's field is reached only through its window's decor view.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a patient row; the recording on the recorder is kept and edited ("Edit existing"). */
    private static void tapPatientRow(A1SessionActivity activity, ListView list, String tag) {
        // ListView accepts a null view in performItemClick; the position alone selects the row for
        // the listener.
        list.performItemClick(null, position(list, tag), 0);
        idle(100);
        // This prompt is not always shown, so its absence is not treated as a failure.
        if (activity.getSupportFragmentManager().findFragmentByTag("edit_disallowed") != null) {
            click(activity, "edit_disallowed", DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /** Taps a patient row and enters this text in its dialog. */
    private static void editPatientField(A1SessionActivity activity, ListView list, String tag, String text) {
        tapPatientRow(activity, list, tag);
        // The same tag names whichever input dialog the tapped row opened. Its first EditText gets
        // the text, and the positive button confirms it.
        AlertDialog input = dialog(activity, "tag_dialogfragment");
        findEditText(input.getWindow().getDecorView()).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static String title(A1SessionActivity activity, String tag) {
        // Reads the title argument the dialog fragment was created with, not the text drawn on
        // screen.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireArguments().getString("title");
    }

    /** The demo recorder answers from its own threads, one command at a time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 30 s of wall-clock time, idling the looper between checks so replies
        // posted from the service's threads get handled. The final assert fails the test if the
        // limit runs out.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            // Gives the service's own threads time to run between polls.
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Connects the demo recorder as the device list does, with the list's own client. */
    private DeviceServiceClient connectDemoRecorder(DeviceServiceClient.ServiceListener state) throws InterruptedException {
        DeviceServiceClient client = new DeviceServiceClient(context, state);
        client.connect(NoxDevice.helper.createDemoDevice().getBda(), false);
        // Returns only once the service state reported to the listener has the bit with value 16
        // set.
        waitFor(() -> (state.getServiceState() & 16) > 0);
        return client;
    }

    /** The demo recorder (mock.MockDevice) behind DeviceCommunicationService. */
    @Test
    public void patientDetailsAreSavedOnTheDemoRecorderAndReadBackWithItsLiveSignals() throws Exception {
        // The permissions are granted before the real service is created and bound.
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ServiceController<DeviceCommunicationService> service = Robolectric.buildService(DeviceCommunicationService.class).create();
        // For this test only, the handler registered in setUp is replaced with the real service's
        // binder.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, DeviceCommunicationService.class), service.get().onBind(null));
        // An empty subclass that relies on the interface's default methods; the waits below read
        // its getServiceState.
        DeviceServiceClient.ServiceListener state = new DeviceServiceClient.ServiceListener() {
        };
        DeviceServiceClient deviceList = connectDemoRecorder(state);
        try {
            SubjectInfo earlier = new SubjectInfo();
            earlier.setId("P-17");
            files.uploadFile(patientFile(earlier), "PATINF.NPF"); // left by an earlier session
            // Waits until the outgoing state is Done, so the file is on the demo recorder before
            // the link is dropped.
            waitFor(() -> files.getOutgoingState("PATINF.NPF").getState() == FileTransferCache.FileState.TransitState.Done);
            deviceList.sendDisconnect(); // this forgets the files the app holds
            // The state must fall back to 0 before the next connect.
            waitFor(() -> state.getServiceState() == 0);

            connectDemoRecorder(state);
            A1SessionActivity activity = Robolectric.buildActivity(A1SessionActivity.class).setup().get();
            PatientConfigFragment patient = showTab(activity, 0);
            MainScreenBinding screen = MainScreenBinding.bind(patient.requireView());
            // The ID row fills in only after PATINF.NPF has been read back from the recorder.
            waitFor(() -> "P-17".equals(row(screen.listView, "patient_id").getSubText()));
            editPatientField(activity, screen.listView, "patient_fullname", "Ada Lovelace");
            // The menu button saves the patient, and the save is reported in a dialog whose title
            // argument is checked below.
            screen.menuButton.performClick();
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("notify_file_put_error") != null);
            assertEquals(activity.getString(R.string.config_put_saved_title), title(activity, "notify_file_put_error"));
            deviceList.sendDisconnect(); // the recorder is gone: the session closes
            // The session notices the lost link only while waitFor idles the looper.
            waitFor(activity::isFinishing);

            // The next session reads the details back from the recorder and shows its signals.
            connectDemoRecorder(state);
            A1SessionActivity again = Robolectric.buildActivity(A1SessionActivity.class).setup().get();
            PatientConfigFragment reread = showTab(again, 0);
            waitFor(() -> "Ada Lovelace".equals(row(MainScreenBinding.bind(reread.requireView()).listView, "patient_fullname").getSubText()));
            SessionTraceFragment traces = showTab(again, 4);
            ListView rows = traces.requireView().findViewById(R.id.signal_view).findViewById(R.id.cellList);
            // Waits until the first channel holds samples from the demo recorder's stream.
            waitFor(() -> rows.getAdapter().getCount() > 0 && ((Channel) rows.getAdapter().getItem(0)).hasSamples());
            // A fixed 480 by 800 measure and layout makes the list create the row views that
            // getChildAt reads.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            // The first row view must draw the first channel listed in the adapter.
            assertEquals(((Channel) rows.getAdapter().getItem(0)).getChannelId(), ((SingleTraceView) rows.getChildAt(0)).getSignalId());
        } finally {
            // Runs even when an assertion fails: it disconnects, waits for state 0, then destroys
            // the service so the next test starts without it.
            deviceList.sendDisconnect();
            waitFor(() -> state.getServiceState() == 0);
            service.destroy();
        }
    }

    /** A recorder holding none of the session's files, as on a first run. */
    @Test
    public void aRecorderWithoutFilesStillOpensTheSession() throws Exception {
        // No files are stored, so each file request is marked as a failed transfer.
        A1SessionActivity activity = launch();
        assertTrue(recorder.commands.contains((int) 'k')); // the stream is asked for
        // The state reaches the clients the session registered while starting; the disconnect item
        // then asks for confirmation instead of disconnecting at once.
        recorder.state(1);
        shadowOf(activity).clickMenuItem(R.id.cmd_disconnect);
        idle(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("disconnect_confirm"));

        // the patient tab offers a blank patient to save, bio-cal the built-in procedure
        PatientConfigFragment patient = showTab(activity, 0);
        assertEquals(View.VISIBLE, MainScreenBinding.bind(patient.requireView()).footer.getVisibility());
        BiocalFragment biocal = showTab(activity, 3);
        // The state is sent after the bio-cal tab exists, so that tab's client receives it too.
        recorder.state(1 | 4);
        assertEquals("Eyes open, look straight ahead for 30 seconds", TraceScreenBinding.bind(biocal.requireView()).subtitleText.getText().toString());
    }

    @Test
    public void aNewRecordingWritesTheSetUpToSetupIni() throws Exception {
        SubjectInfo old = new SubjectInfo();
        old.setFullName("Previous Patient");
        // SETUP.INI holds a template, a setting, an empty BatteryType and a pending entry;
        // PATINF.NPF holds a named patient.
        A1SessionActivity activity = launch("SETUP.INI", ("[Setup]\nTemplateId=PSG-2\n[Settings]\nSAS=1\nBatteryType=\n"
                + "[Entry1]\nStart=2030-01-02 22:00:00\nState=Pending\n").getBytes(StandardCharsets.US_ASCII), "PATINF.NPF", patientFile(old));
        PatientConfigFragment patient = showTab(activity, 0);
        MainScreenBinding screen = MainScreenBinding.bind(patient.requireView());

        // Editing the recorder's recording is not allowed yet: choose a new recording instead.
        screen.listView.performItemClick(null, position(screen.listView, "patient_fullname"), 0);
        idle(100);
        click(activity, "edit_disallowed", DialogInterface.BUTTON_POSITIVE);
        click(activity, "new_recording_prompt", DialogInterface.BUTTON_POSITIVE);

        // Template and settings go on, the planned entries and empty settings do not.
        assertEquals("[Setup]\nTemplateId=PSG-2\n[Settings]\nSAS=1\n", new String(files.readFile("SETUP.INI"), StandardCharsets.US_ASCII));
        // An upload stays Requested until a put-file result arrives for it.
        assertEquals(FileTransferCache.FileState.TransitState.Requested, files.getOutgoingState("SETUP.INI").getState());
        // The new patient file decrypts to a blank subject, so the previous name is not carried
        // over.
        SubjectInfo fresh = new SubjectInfo(AesCipher.decrypt(new String(files.readFile("PATINF.NPF"), StandardCharsets.US_ASCII)));
        assertEquals("", fresh.getFullName());
        assertTrue(patient.isSessionPending());

        // Once both files get result 0, the session stops being pending and the dialog title
        // reports a new recording.
        files.setPutFileResult("SETUP.INI", 0, true);
        files.setPutFileResult("PATINF.NPF", 0, true);
        idle(500);
        assertFalse(patient.isSessionPending());
        assertEquals(activity.getString(R.string.config_put_new_recording_title), title(activity, "notify_file_put_error"));
    }

    @Test
    public void theSetUpTabSavesTheChosenTemplateToSetupIni() throws Exception {
        // Only the first two entries of the loaded list are used, so it must hold at least two;
        // the raw ArrayList needs casts.
        ArrayList templates = SensorListLoader.INSTANCE.loadSensors(context, null); // the recorder has none of its own
        String first = ((SignalTypes) templates.get(0)).getTemplateId();
        SignalTypes second = (SignalTypes) templates.get(1);
        A1SessionActivity activity = launch("SETUP.INI", ("[Setup]\nTemplateId=" + first + "\n[Settings]\n"
                + "[Entry1]\nStart=2030-01-02 22:00:00\nState=Pending\n").getBytes(StandardCharsets.US_ASCII));
        DeviceSettingsFragment2 setup = showTab(activity, 1);
        MainScreenBinding screen = MainScreenBinding.bind(setup.requireView());
        // The row whose index matches the TemplateId in SETUP.INI starts checked.
        assertTrue(row(screen.listView, "template_0").getChecked());
        assertEquals(second.getName(), row(screen.listView, "template_1").getText());

        screen.listView.performItemClick(null, position(screen.listView, "template_1"), 0);
        idle(100);
        click(activity, "edit_disallowed", DialogInterface.BUTTON_NEGATIVE); // edit the recorder's recording
        assertTrue(row(screen.listView, "template_1").getChecked());
        // Leaving the tab with an unsaved choice is held back: the pager stays on page 1 and
        // notify_unsaved appears.
        activity.findViewById(R.id.a1session_tabcontainer_sensors).performClick();
        idle(200);
        ViewPager2 pager = activity.findViewById(R.id.a1session_pager);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("notify_unsaved"));

        screen.menuButton.performClick();
        String saved = new String(files.readFile("SETUP.INI"), StandardCharsets.UTF_8);
        // Saving rewrites only TemplateId and keeps the pending [Entry1] section, unlike starting
        // a new recording, which drops it.
        assertTrue(saved, saved.startsWith("[Setup]\nTemplateId=" + second.getTemplateId() + "\n[Settings]\n"));
        assertTrue(saved, saved.endsWith("\n[Entry1]\nStart=2030-01-02 22:00:00\nState=Pending\n"));
        assertFalse(setup.isSetupComplete());
        activity.findViewById(R.id.a1session_tabcontainer_device).performClick(); // busy while saving
        recorder.state(1); // as the save sets off
        // The tab change asked for during the save is not applied, even after the state update
        // idles the looper.
        assertEquals(1, pager.getCurrentItem());
        // With result 0 for SETUP.INI and 1000 ms of idling, the prompt argument reads
        // config_put_saved.
        files.setPutFileResult("SETUP.INI", 0, true);
        idle(1000);
        assertEquals(activity.getString(R.string.config_put_saved), ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("notify_file_put_error")).requireArguments().getString("prompt"));

        recorder.state(1 | 4); // recording: no edits
        screen.listView.performItemClick(null, position(screen.listView, "template_0"), 0);
        idle(100);
        // While bit 4 is set in the state, tapping a template row does not check it.
        assertFalse(row(screen.listView, "template_0").getChecked());
        assertFalse(setup.isSetupComplete());
        activity.findViewById(R.id.a1session_tabcontainer_device).performClick();
        idle(500);
        // Page 5 is the device tab, so the tap is applied once no save is running.
        assertEquals(5, pager.getCurrentItem());
        activity.findViewById(R.id.a1session_tabcontainer_traces).performClick(); // the pager drops the first tabs
        idle(500);
        activity.findViewById(R.id.a1session_tabcontainer_patient).performClick();
        recorder.state(1 | 4); // reaches the dropped tabs' clients too
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aRefusedOrUnansweredUploadIsReported() throws Exception {
        // The recorder holds an empty subject; the edit below gives the session something to
        // upload.
        A1SessionActivity activity = launch("PATINF.NPF", patientFile(new SubjectInfo()));
        PatientConfigFragment patient = showTab(activity, 0);
        MainScreenBinding screen = MainScreenBinding.bind(patient.requireView());
        editPatientField(activity, screen.listView, "patient_id", "X1");
        screen.menuButton.performClick();
        // Result 3 makes the prompt argument of notify_file_put_error read config_put_failed.
        files.setPutFileResult("PATINF.NPF", 3, true); // refused
        idle(500);
        assertEquals(activity.getString(R.string.config_put_failed), ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("notify_file_put_error")).requireArguments().getString("prompt"));

        screen.menuButton.performClick();
        // No result is set this time, so only the expiry of the time limit produces the
        // unconfirmed prompt; a shorter idle would leave the upload waiting.
        idle(31_000); // no answer within the transfer's time limit
        assertEquals(activity.getString(R.string.config_put_unconfirmed), ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("notify_file_put_error")).requireArguments().getString("prompt"));
    }

    @Test
    public void unsavedPatientChangesHoldTheTabUntilReverted() throws Exception {
        SubjectInfo onRecorder = new SubjectInfo();
        onRecorder.setFullName("Kept Name");
        A1SessionActivity activity = launch("PATINF.NPF", patientFile(onRecorder));
        PatientConfigFragment patient = showTab(activity, 0);
        ListView list = MainScreenBinding.bind(patient.requireView()).listView;
        editPatientField(activity, list, "patient_fullname", "Changed Name");
        // The tab reports setup complete as soon as a field is edited, before anything is saved.
        assertTrue(patient.isSetupComplete());

        ViewPager2 pager = activity.findViewById(R.id.a1session_pager);
        activity.findViewById(R.id.a1session_tabcontainer_sensors).performClick();
        idle(200);
        // The tab change is held back by notify_unsaved, so the pager stays on page 0.
        assertEquals(0, pager.getCurrentItem());
        click(activity, "notify_unsaved", DialogInterface.BUTTON_NEGATIVE); // back to the saved settings
        idle(500);
        assertEquals("Kept Name", row(list, "patient_fullname").getSubText());
        assertFalse(patient.isSetupComplete());
        // The negative button reverts to the recorder's values: the name returns, setup complete
        // clears, and the pager moves on to page 2, the sensors tab that was tapped.
        assertEquals(2, pager.getCurrentItem()); // and on to the tab that was asked for
    }

    /** The date picker works in UTC midnights; confirming it keeps the birth date west and east of UTC. */
    @Test
    public void theBirthDatePickerKeepsTheChosenDayAwayFromUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The static formatter keeps the zone it was given, so the test sets it to each zone and
        // restores it in finally.
        Field field = SubjectInfo.class.getDeclaredField("dateFormat"); // its zone is fixed at class load
        field.setAccessible(true);
        SimpleDateFormat stored = (SimpleDateFormat) field.get(null);
        TimeZone storedZone = stored.getTimeZone();
        try {
            // One zone behind UTC and one ahead. Worked example: March 2 at 00:00 UTC is March 1
            // at 19:00 in New York, so a UTC midnight read as local time would show the previous
            // day there.
            for (String id : new String[] {"America/New_York", "Asia/Tokyo"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                stored.setTimeZone(TimeZone.getDefault());
                // This instance uses the zone just made default, and set changes only the date
                // while keeping the current time of day.
                Calendar born = Calendar.getInstance();
                born.set(1985, Calendar.MARCH, 2);
                SubjectInfo onRecorder = new SubjectInfo();
                onRecorder.setDateOfBirth(born);
                // Clears the file the previous iteration read, so this session loads the patient
                // stored for the current zone.
                files.flushAll();
                A1SessionActivity activity = launch("PATINF.NPF", patientFile(onRecorder));
                ListView list = MainScreenBinding.bind(showTab(activity, 0).requireView()).listView;
                tapPatientRow(activity, list, "patient_dob");
                DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_dialogfragment");
                // Confirms without picking a day, so the shown date must equal the one stored on
                // the recorder.
                picker.requireDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick(); // the date as offered
                idle(100);
                // The expected text is the birth date in the platform's medium date format for the
                // current zone, with the zone id as the failure message.
                assertEquals(id, android.text.format.DateFormat.getMediumDateFormat(activity).format(born.getTime()), row(list, "patient_dob").getSubText());
            }
        } finally {
            // Restores both the default zone and the formatter's zone, so later tests see the
            // original settings.
            TimeZone.setDefault(zone);
            stored.setTimeZone(storedZone);
        }
    }

    @Test
    public void theSessionEndsWhenTheRecorderIsGone() throws Exception {
        A1SessionActivity activity = launch();
        recorder.state(1 | 0x100); // connected and recording
        assertEquals(activity.getString(R.string.status_recording), ShadowToast.getTextOfLatestToast());
        // State 0 makes the session send the disconnect command, finish, and start
        // DeviceListActivity.
        recorder.state(0);
        assertTrue(activity.isFinishing());
        assertTrue(recorder.commands.contains((int) 'i')); // disconnect
        assertEquals(DeviceListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the stream, which writes the gzip trailer before the bytes are
        // read.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void bioCalibrationStepsThroughTheRecorderTemplateWhileRecording() throws Exception {
        // BIOCAL.GZ is a gzipped procedures XML with one procedure of two steps, each giving an
        // action, ID, channel and expected result.
        A1SessionActivity activity = launch("BIOCAL.GZ", gzip("<Procedures><Procedure><Name>Standard PSG</Name>"
                + "<Step><Action>Look left, then right</Action><ID>0b6f2c1e-1d2a-4c3b-9e8f-7a6b5c4d3e2f</ID><Channel>EOG</Channel><Result>Opposite deflections</Result></Step>"
                + "<Step><Action>Clench the teeth</Action><ID>1c7a3d2f-2e3b-4d4c-8f9a-8b7c6d5e4f3a</ID><Channel>EMG</Channel><Result>Chin EMG bursts</Result></Step>"
                + "</Procedure></Procedures>"));
        BiocalFragment biocal = showTab(activity, 3);
        TraceScreenBinding screen = TraceScreenBinding.bind(biocal.requireView());
        // The header with the start button is shown while nothing is being recorded.
        assertEquals(View.VISIBLE, screen.headerBinding.getRoot().getVisibility()); // start recording first
        screen.headerBinding.startRecordingButton.performClick();
        idle(100);
        assertTrue(recorder.commands.contains((int) 'l'));

        // Once the state shows recording, the first step appears, with its action as the subtitle
        // and its expected result as the title.
        recorder.state(1 | 4); // connected, recording data
        assertEquals("Look left, then right", screen.subtitleText.getText().toString());
        assertEquals("Opposite deflections", screen.titleText.getText().toString());
        // With two steps, Previous is disabled on the first and a single Next disables Next on the
        // second.
        assertFalse(screen.controlsBinding.previousButton.isEnabled());
        screen.controlsBinding.nextButton.performClick();
        assertEquals("Clench the teeth", screen.subtitleText.getText().toString());
        assertFalse(screen.controlsBinding.nextButton.isEnabled());
        screen.actionButton.performClick(); // marks the step in the recording
        idle(100);
        assertTrue(recorder.commands.contains((int) 'o'));
    }

    private static byte[] int16(int... values) {
        // Each value becomes a little-endian 16-bit sample; the cast keeps only the low 16 bits,
        // so values outside the short range wrap. Worked example: 4700 is 0x125C and is stored as
        // 0x5C then 0x12.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    /** A recorder channel (100 Hz, 16-bit) with two packets of samples around a time stamp. */
    private static void channel(int id, int polarity, String type, int... samples) {
        // The info packet goes first so the data packets have a channel to land in. A range packet
        // sits between the two data packets, and the second data packet's first argument is 2 ×
        // samples.length, the byte length of the first packet's data (6 for three samples).
        SignalManager signals = SignalManager.instance;
        signals.onPacket(new ChannelInfoPacket(id, 1, polarity, 0, 0L, 1L, 32767L, 100, 0, "V", "", "", type));
        signals.onPacket(new ChannelDataPacket(0, id, int16(samples)));
        signals.onPacket(new RangePacket(1_000_000L, id, id));
        signals.onPacket(new ChannelDataPacket(2L * samples.length, id, int16(samples)));
    }

    private static void impedance(int id, String type, int ohms) {
        // The same packet sequence as channel, for an impedance channel with unit Ohm and type
        // prefixed Imp.; one sample holds the ohm value, so the second packet's first argument is
        // 2.
        SignalManager signals = SignalManager.instance;
        signals.onPacket(new ChannelInfoPacket(id, 1, 0, 0, 0L, 1L, 32767L, 1, 0, "Ohm", "", "", "Imp." + type));
        signals.onPacket(new ChannelDataPacket(0, id, int16(ohms)));
        signals.onPacket(new RangePacket(1_000_000L, id, id));
        signals.onPacket(new ChannelDataPacket(2, id, int16(ohms)));
    }

    /** The recorder's state packet; mode 2 is its impedance-check mode. */
    private static void deviceState(int mode) {
        // The time advances before each packet so no two state packets share a time.
        deviceTime += 1_000_000L;
        DeviceStateSync.instance.updateDeviceState(new DeviceStatePacket(1, deviceTime, 0, 3, 0L, mode, "A1", 0), DeviceState.Source.Command);
    }

    @Test
    public void impedancesAreListedInTheColourOfTheirState() {
        // Channels, impedances and the device state are all fed in before launch, so the session
        // starts with them already in the singletons.
        channel(20, 0, "EEG-C3", 1, 2, 3);
        channel(22, 0, "EEG-O1", 1, 2, 3);
        impedance(21, "EEG-C3", 4700);
        impedance(23, "EEG-O1", 30000);
        deviceState(2);
        A1SessionActivity activity = launch();
        SensorsFragment sensors = showTab(activity, 2);
        View view = sensors.requireView();
        view.findViewById(R.id.head_button).performClick();
        // The view ends on the list display, whose rows fill grid_table.
        view.findViewById(R.id.list_button).performClick();
        idle(300);

        TableLayout table = view.findViewById(R.id.grid_table);
        TextView c3 = null;
        TextView o1 = null;
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView value = table.getChildAt(i).findViewById(R.id.value);
            // Rows are found by their formatted value, 4700 as 4.7 kΩ and 30000 as 30.0 kΩ, so the
            // order of the table rows does not matter.
            if (value != null && "4.7 k\u2126".contentEquals(value.getText())) {
                c3 = value;
            } else if (value != null && "30.0 k\u2126".contentEquals(value.getText())) {
                o1 = value;
            }
        }
        assertNotNull(c3);
        assertNotNull(o1);
        assertEquals(ContextCompat.getColor(activity, R.color.impedance_green), c3.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.impedance_red), o1.getCurrentTextColor());
    }

    @Test
    public void impedanceStatesFollowTheLimitsOfThePolarity() {
        // The companion object is used through the ElectrodeRenderer type. For Unipolar, 4999 maps
        // to Green and 5000 to Yellow, so the green range ends at 4999.
        EEGView.ElectrodeRenderer rules = EEGView.Companion;
        assertEquals(EEGView.SensorState.Off, rules.getStateForValue(Channel.Polarity.Unipolar, -1));
        assertEquals(EEGView.SensorState.Green, rules.getStateForValue(Channel.Polarity.Unipolar, 4999));
        assertEquals(EEGView.SensorState.Yellow, rules.getStateForValue(Channel.Polarity.Unipolar, 5000));
        assertEquals(EEGView.SensorState.Green, rules.getStateForValue(Channel.Polarity.Bipolar, 9999));
        assertEquals(EEGView.SensorState.Red, rules.getStateForValue(Channel.Polarity.Bipolar, 40000));
        assertEquals(EEGView.SensorState.Disconnected, rules.getStateForValue(Channel.Polarity.Unipolar, 250000));
        // each state's range starts right after the one before it
        assertEquals(rules.getUpperLimit(Channel.Polarity.Bipolar, EEGView.SensorState.Green) + 1,
                rules.getLowerLimit(Channel.Polarity.Bipolar, EEGView.SensorState.Yellow));
        // The limits are inclusive: each state's lower limit is the previous state's upper limit
        // plus one, so no value falls between two states.
        assertEquals(rules.getUpperLimit(Channel.Polarity.Unipolar, EEGView.SensorState.Red) + 1,
                rules.getLowerLimit(Channel.Polarity.Unipolar, EEGView.SensorState.Disconnected));
    }

    @Test
    public void theDeviceTabShowsTheRecorderAndItsFiles() {
        // Channel 5 is an auxiliary channel whose label is checked below; the recorder's files
        // supply the serial, firmware, battery type and a setup with no entry.
        channel(5, 1, "Resp.Pressure", 10, 20, 30, 40);
        deviceState(0);
        A1SessionActivity activity = launch("DEVICE.INI", "[DeviceInfo]\nSerialNumber=901234567\n[DigitalBoard]\nFirmware=1.4.2\n".getBytes(StandardCharsets.US_ASCII),
                "SETUP.INI", "[Setup]\nTemplateId=PSG-2\n[Settings]\nSAS=0\nBatteryType=NiMH\n".getBytes(StandardCharsets.US_ASCII));
        DeviceSetupFragment device = showTab(activity, 5);
        // Extra idle time lets the device tab read both files before its rows are checked.
        idle(600);

        ListView list = device.requireView().findViewById(R.id.splitListView);
        assertEquals("901234567", row(list, "serial").getSubText());
        assertEquals("1.4.2", row(list, "firmware_version").getSubText());
        assertEquals("3", row(list, "num_recordings").getSubText());
        // The battery row shows the empty-level text followed by the BatteryType from SETUP.INI in
        // parentheses.
        assertEquals(activity.getString(R.string.battery_level_empty) + " (NiMH)", row(list, "battery_status").getSubText());
        // A1 is the name that deviceState puts in its state packet.
        assertEquals("A1", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.settings_planned_not_planned), row(list, "planned_time").getSubText());
        String label = SignalManager.instance.getChannel(5).getLabel();
        // The signals row names channel 5 by the label SignalManager gives it.
        assertEquals(activity.getString(R.string.setup_has_aux_channels, label), row(list, "signals").getSubText());
    }
}
