/*
 * Shows a single-choice list whose rows each have a text and a subtext drawn by RadioAdapter, and
 * reuses the positive-button handling of RadioDialogFragment to report the chosen row. The factory
 * stores the title, rows, starting index and routing data in the arguments, and onCreateDialog
 * turns them into adapter items and a list dialog. Selections reported by the adapter are copied
 * into the list view's checked state, which the inherited positive listener reads and
 * onSaveInstanceState stores for recreation.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.talrorex.mobile.R;
import ui.adapters.RadioAdapter;

public final class ChoiceDialogFragment extends RadioDialogFragment {

    public static final ChoiceDialogFactory Companion = new ChoiceDialogFactory();

    /**
     * Assigned in onCreateDialog; onSaveInstanceState and choiceListener both read it, so they
     * rely on the dialog having been built first.
     */
    private AlertDialog dialog;

    /**
     * Keeps the list view's single checked position in step with the row the adapter reports as
     * selected, so getCheckedItemPosition returns that row when "yes" is pressed.
     */
    private final RadioAdapter.OnSelectListener choiceListener = new RadioAdapter.OnSelectListener() {
        @Override
        public void onSelected(int position) {
            dialog.getListView().setItemChecked(position, true);
        }
    };

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // getCheckedItemPosition gives ListView.INVALID_POSITION when no row is checked, and that
        // value is then what gets restored.
        outState.putInt("selected_item_saved", dialog.getListView().getCheckedItemPosition());
    }

    public static final class ChoiceDialogFactory {
        private ChoiceDialogFactory() {
        }

        public final ChoiceDialogFragment newInstance(
                @NotNull String title, int checkedIndex,
                @NotNull String[] texts, @NotNull String[] subtexts,
                int fragmentTabNo, @NotNull String clickTagFromUser) {
            // Rows pair texts[i] with subtexts[i], so arrays of different lengths are rejected
            // before any fragment is made.
            if (texts.length != subtexts.length) throw new RuntimeException(("Texts should have equal length as subtexts"));
            final ChoiceDialogFragment choiceDialog = new ChoiceDialogFragment();
            final Bundle dialogFragmentArgs = new Bundle();
            dialogFragmentArgs.putString("title", title);
            dialogFragmentArgs.putInt("selected_item", checkedIndex);
            dialogFragmentArgs.putStringArray("texts", texts);
            dialogFragmentArgs.putStringArray("subtexts", subtexts);
            dialogFragmentArgs.putInt("fragment_tabno", fragmentTabNo);
            dialogFragmentArgs.putString("click_tag", clickTagFromUser);
            choiceDialog.setArguments(dialogFragmentArgs);
            return choiceDialog;
        }
    }

    /**
     *  Builds the choice dialog.
     *  After a recreation, the selected item is taken from the saved instance state,
     *  otherwise from the arguments. The check of the list item is posted to the list view.
     *
     * @param savedInstanceState    Bundle with saved instantiation info
     * @return  Dialog to be shown
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle dialogFragmentArgs = requireArguments();
        final String title = dialogFragmentArgs.getString("title");
        final int selectedItem;
        // The saved position takes precedence over the starting index, so a choice made before a
        // rotation is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_item_saved"))
           selectedItem = savedInstanceState.getInt("selected_item_saved");
        else selectedItem = dialogFragmentArgs.getInt("selected_item");
        final String[] texts = Objects.requireNonNull(dialogFragmentArgs.getStringArray("texts"));
        final String[] subtexts = Objects.requireNonNull(dialogFragmentArgs.getStringArray("subtexts"));

        final Context appContext = requireContext();
        final RadioAdapter choicesAdapter = new RadioAdapter(appContext, R.layout.list_item_radio,
                R.id.list_item_radio_text, R.id.list_item_radio_subtext,
                R.id.list_item_radio_handle, choiceListener);
        ArrayList<RadioAdapter.RadioItem> items = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i];
            String subtext = subtexts[i];
            // Locale.US keeps the digits ASCII, giving tags such as "choice0", "choice1" and
            // "choice2" for three rows.
            String tag = String.format(Locale.US, "choice%d", i);
            items.add(new RadioAdapter.RadioItem(text, subtext, tag));
        }
        choicesAdapter.addItems(items);
        choicesAdapter.setSelectedPosition(selectedItem);

        final FragmentActivity activity = requireActivity();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(title);
        // The base class item listener does nothing; row clicks are handled by the adapter's
        // listener, which is set on the list view below.
        builder.setAdapter(choicesAdapter, getItemClickListener());
        builder.setPositiveButton(getString(R.string.yes), getPositiveListener());
        // A null listener means "no" only closes the dialog without reporting a result.
        builder.setNegativeButton(getString(R.string.no), null);
        dialog = builder.create();
        final ListView listView = dialog.getListView();
        listView.setOnItemClickListener(choicesAdapter.getItemClickListener());
        listView.setClickable(true);
        // Single choice mode lets setItemChecked keep exactly one checked row for
        // getCheckedItemPosition to return.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.post(() -> checkItem(listView, selectedItem));
        return dialog;
    }

    private static void checkItem(ListView listView, int selectedItem) {
        listView.setItemChecked(selectedItem, true);
    }
}
