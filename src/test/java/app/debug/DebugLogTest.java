/*
 * Drives the debug-log browser end to end from the device list activity, checking each step's
 * effect on the log files and on the views. The test writes today's log entry and an older dated
 * file, then opens settings from the menu, finds the debug row and opens the file list. On the
 * list it deletes the old file; on the detail screen it trims, shares and clears the remaining
 * one. Each tap is followed by idling the main looper, so that fragment transactions and posted
 * work finish before the assertions read the views.
 */
package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AppLog;

import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.DeviceListActivity;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.adapters.SettingsAdapter;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    /**
     * Settings' debug-log row opens the browser: the app log files are listed by name; one is
     * deleted from the list, another is opened by a tap on its row, trimmed, shared and cleared.
     */
    @Test
    public void logFilesAreListedShownTrimmedSharedAndDeleted() throws Exception {
        // Creates today's file in the log directory, which the rest of the test lists, opens and
        // finally clears.
        AppLog.write("Recorder connected");
        File dir = AppLog.Companion.getLogDirectory();
        // This is read before the older file is written, so the listing holds only what AppLog has
        // produced so far.
        File today = dir.listFiles()[0];
        File old = new File(dir, "2024-01-01.log");
        // A second file whose date-stamped name puts it at the first row of the list.
        Files.write(old.toPath(), "2024-01-01 10:00:00.000 I Old session\n".getBytes(StandardCharsets.UTF_8));

        // The view-model factory keeps the first Application it saw (one per process on a phone)
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Setting the static field to null makes the next view-model lookup build a factory for
        // this test's Application instead of reusing one from an earlier test in the same process.
        factory.set(null, null);
        // The settings list binds the device service; a bare one answers here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                RuntimeEnvironment.getApplication(), DeviceCommunicationService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // setup() runs create, start and resume, so the service binding registered above is
        // answered during start-up.
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        // The menu click only queues the fragment change; idling runs it so the settings fragment
        // exists for the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        ListView settings = activity.getSupportFragmentManager().findFragmentByTag("fragment_tag_settings").requireView().findViewById(R.id.list_view);
        // The debug row is found by its tag rather than a fixed position, so reordering the
        // settings list does not break the test; if no row carried the tag, the loop would run
        // past the adapter's end.
        int row = 0;
        while (!"debug_file".equals(((SettingsAdapter.SettingsItem) settings.getAdapter().getItem(row)).getTag())) {
            row++;
        }
        // No row view is passed; position and id are both the found row.
        settings.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        DebugFileListFragment list = (DebugFileListFragment) activity.getSupportFragmentManager().findFragmentByTag("DebugFileFragment");

        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        // Two rows: today's file and the older one.
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("2024-01-01.log", ((TextView) first.findViewById(R.id.file_name)).getText().toString());
        // Deleting removes the file from disk and from the list, taking the count from 2 to 1.
        first.findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists());
        assertEquals(1, rows.getAdapter().getItemCount());

        // The only row left is today's file; tapping it opens the detail fragment.
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LogDetailFragment detail = (LogDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("DebugFileDetailsFragment");
        TextView label = detail.requireView().findViewById(R.id.label);
        // then what the settings list's service client wrote
        assertTrue(label.getText().toString().matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I Recorder connected\n.* D .*"));

        shadowOf(activity).clickMenuItem(R.id.menu_trim_lines);
        // Trimming strips each line's timestamp and level, so lines start with the message; the
        // second line is the service client's entry.
        assertTrue(label.getText().toString().startsWith("Recorder connected\nServiceMessageHandler: connectService\n"));

        detail.requireView().findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the share intent, whose text is exactly what the label shows, trimmed
        // form included.
        assertEquals(label.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_clear_log);
        // Clearing deletes the file and updates the label at once, before any idling.
        assertFalse(today.exists());
        assertEquals("No logs available", label.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // After the list refreshes with no files left, its empty-state text is shown.
        assertEquals(View.VISIBLE, list.requireView().findViewById(R.id.emptyText).getVisibility());
    }
}
