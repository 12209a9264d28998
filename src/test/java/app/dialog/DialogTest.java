/*
 * Shows choice and radio dialog fragments in a bare AppCompatActivity and checks the bundle each
 * posts when its positive button is pressed. showInActivity registers a listener for the
 * "radioDialogPositiveClicked" result key that stores the bundle in the shared result field. It
 * then shows the fragment and idles the looper so the dialog exists. Each test taps rows or not,
 * presses OK, idles so the result is delivered, and reads position, tag and, for the choice
 * dialog, the fragment number.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talrorex.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * A one-element array so the listener lambda can assign it; JUnit builds a new test instance
     * per method, so results do not leak between tests.
     */
    private final Bundle[] result = new Bundle[1];

    /** The row tapped in the choice list is what the positive button reports. */
    @Test
    public void choiceDialogReportsTappedRow() {
        AlertDialog dialog = showInActivity(ChoiceDialogFragment.Companion.newInstance("Recording type", 0,
                new String[] {"Sleep", "Respiratory", "Custom"}, new String[] {"PSG", "PG", ""}, 2, "rec_type"));
        ListView list = dialog.getListView();
        // Taps row 1, "Respiratory", among the three.
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, result[0].getInt("position"));
        assertEquals("rec_type", result[0].getString("tag"));
        // The 2 passed to newInstance comes back as fragmentNo.
        assertEquals(2, result[0].getInt("fragmentNo"));
    }

    /** The plain radio list reports its checked row, the argument one when nothing is tapped. */
    @Test
    public void radioDialogReportsCheckedRow() {
        AlertDialog dialog = showInActivity(RadioDialogFragment.Companion.newInstance("Units", 1,
                new ArrayList<>(Arrays.asList("Metric", "Imperial")), 0, "units"));
        // With no tap, the reported row is the preselected one passed as the second argument, 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result[0].getInt("position"));

        // A second dialog in a new activity; its result overwrites the first in the same slot.
        dialog = showInActivity(RadioDialogFragment.Companion.newInstance("Units", 1,
                new ArrayList<>(Arrays.asList("Metric", "Imperial")), 0, "units"));
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, result[0].getInt("position"));
        assertEquals("units", result[0].getString("tag"));
    }

    private AlertDialog showInActivity(DialogFragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, since appcompat dialogs need an AppCompat
        // theme.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Both dialog kinds post under this key, so one listener serves both tests.
        fm.setFragmentResultListener("radioDialogPositiveClicked", activity, (key, bundle) -> result[0] = bundle);
        fragment.show(fm, "dialog");
        // Idling commits the show transaction, so requireDialog finds a created dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.requireDialog();
    }
}
