/*
 * Robolectric tests for two list adapters: the settings list and the check-groups drop-down. In
 * the settings list, row taps pass through the adapter's own item-click listener and a caller's
 * veto. In the check-groups drop-down, a group row drives the checked states of its children. Each
 * test fills an adapter with items, drives it through real views or getDropDownView, and then
 * reads state back from both the views and the adapter's items.
 */
package ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.talrorex.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

    /** A row tap flips its box; the item keeps the new state only when the listener allows it. */
    @Test
    public void settingsListTogglesCheckOnlyWhenAllowed() {
        // A set-up activity gives the ListView a window and theme, so its rows can be inflated and
        // laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsAdapter adapter = new SettingsAdapter(activity, new SettingsAdapter.ItemListener() {
            @Override
            public boolean canToggleCheck(SettingsAdapter.SettingsItem item, boolean checked) {
                // Toggles are vetoed by tag alone: only the item tagged locked is refused,
                // whatever checked state is requested.
                return !item.getTag().equals("locked");
            }

            @Override
            public boolean canClickItem(SettingsAdapter.SettingsItem item) {
                // Item clicks are always refused, so the assertions below depend only on the
                // toggle veto.
                return false;
            }
        });
        // Rows 1 and 2 are the ones tapped below, and they are found again through their tags
        // screen and locked.
        adapter.setItems(new ArrayList<>(Arrays.asList(
                new SettingsAdapter.SettingsItem("Display", "display"),
                new SettingsAdapter.SettingsItem("Keep screen on", "", false, "screen", true),
                new SettingsAdapter.SettingsItem("Locked option", "", false, "locked", true))));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // The click listener comes from the adapter, so performItemClick goes through the same
        // toggle path as a user's tap.
        list.setOnItemClickListener(adapter.getItemClickListener());
        activity.setContentView(list);
        // Runs pending main-looper work so the list lays out its children; getChildAt has nothing
        // to return before that.
        shadowOf(Looper.getMainLooper()).idle();

        // The listener allows the screen row, so both its CheckBox view and the stored item become
        // checked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
        assertTrue(adapter.findItem("screen").getChecked());

        // canToggleCheck refuses the locked row, so its view and its item both stay unchecked.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertFalse(((CheckBox) list.getChildAt(2).findViewById(R.id.checkBox)).isChecked());
        assertFalse(adapter.findItem("locked").getChecked());
    }

    /** Tapping a group sets all its children to the group's new state and tells the listener. */
    @Test
    public void checkGroupTapChecksAllChildren() {
        Context context = ApplicationProvider.getApplicationContext();
        // A one-element array lets the lambda count change callbacks while the local stays
        // effectively final.
        int[] changes = new int[1];
        CheckGroupsSpinnerAdapter adapter = new CheckGroupsSpinnerAdapter(context, () -> changes[0]++);
        // F3 and F4 name the group as their parent, and their last arguments, 1 and 2, are the
        // keys checked in the state arrays below.
        CheckGroupsSpinnerAdapter.CheckGroupsItem eeg = new CheckGroupsSpinnerAdapter.CheckGroupsItem("EEG", "eeg", null, false, -1);
        adapter.setItems(new ArrayList<>(Arrays.asList(eeg,
                new CheckGroupsSpinnerAdapter.CheckGroupsItem("F3", "f3", eeg, false, 1),
                new CheckGroupsSpinnerAdapter.CheckGroupsItem("F4", "f4", eeg, false, 2))));
        // Only F3 is checked, so the group is partly checked and its own state still reads false.
        SparseBooleanArray states = new SparseBooleanArray();
        states.put(1, true);
        adapter.setCheckedStates(states);
        assertFalse(eeg.getChecked());
        // Clears any count caused by setCheckedStates, so only the tap is measured.
        changes[0] = 0;

        // A drop-down row built without a recycled view or parent; tapping its text1 view acts as
        // the group tap.
        View group = adapter.getDropDownView(0, null, null);
        group.findViewById(R.id.text1).performClick();

        SparseBooleanArray checked = adapter.getCheckedStates();
        assertTrue(checked.get(1) && checked.get(2));
        assertTrue(eeg.getChecked());
        // The tap produces exactly one callback for the whole group, not one per child.
        assertEquals(1, changes[0]);
    }
}
