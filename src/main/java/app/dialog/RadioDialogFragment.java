/*
 * Shows a plain single-choice list of strings and, when "yes" is pressed, publishes the checked
 * position through the Fragment Result API instead of calling the activity directly. The factory
 * stores the title, items, starting index and routing data in the arguments, and onCreateDialog
 * reads them back. Both listeners are exposed to subclasses, so ChoiceDialogFragment can build its
 * own list yet report results the same way.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentKt;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.talrorex.mobile.R;

public class RadioDialogFragment extends DialogFragment {

    public static final RadioDialogFactory Companion = new RadioDialogFactory();

    /**
     * Does nothing, because the single-choice list tracks the checked row itself and the position
     * is read only when "yes" is pressed.
     */
    private final DialogInterface.OnClickListener itemClickListener = (dialog, position) -> {};

    protected final DialogInterface.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    protected final DialogInterface.OnClickListener getItemClickListener() {
        return itemClickListener;
    }

    /**
     * Posts a result under the key "radioDialogPositiveClicked" carrying the click tag, the tab
     * number and the checked position, for whatever result listener is registered with the
     * fragment manager for that key. If no row is checked the position is
     * ListView.INVALID_POSITION.
     */
    private DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
        final AlertDialog alertDialog = (AlertDialog) dialog;
        final ListView listView = alertDialog.getListView();
        final int position = listView.getCheckedItemPosition();
        final Bundle listenerBundle = new Bundle();
        String tag = Objects.requireNonNull(requireArguments().getString("click_tag"));
        final int fragmentTabNo = requireArguments().getInt("fragment_tabno");
        listenerBundle.putString("tag", tag);
        listenerBundle.putInt("fragmentNo", fragmentTabNo);
        listenerBundle.putInt("position", position);
        FragmentKt.setFragmentResult(RadioDialogFragment.this, "radioDialogPositiveClicked", listenerBundle);
    };

    public static final class RadioDialogFactory {
        private RadioDialogFactory() {
        }

        public final RadioDialogFragment newInstance(
                @NotNull String title, int checkedIndex,
                ArrayList<String> items, int fragmentTabNo,
                @NotNull String clickTagFromUser) {
            final RadioDialogFragment radioDialogFragment = new RadioDialogFragment();
            final Bundle dialogFragmentArgs = new Bundle();
            dialogFragmentArgs.putString("title", title);
            dialogFragmentArgs.putInt("position", checkedIndex);
            dialogFragmentArgs.putStringArrayList("items", items);
            dialogFragmentArgs.putInt("fragment_tabno", fragmentTabNo);
            dialogFragmentArgs.putString("click_tag", clickTagFromUser);
            radioDialogFragment.setArguments(dialogFragmentArgs);
            return radioDialogFragment;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to row 0 when there is no "position" argument.
        final int checkedIndex = requireArguments().getInt("position", 0);
        final ArrayList<String> items = requireArguments().getStringArrayList("items");
        final String title = requireArguments().getString("title");
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setTitle(title);
        builder.setSingleChoiceItems( (items != null) ?items.toArray(new String[0]) : null, checkedIndex, itemClickListener);
        builder.setPositiveButton(getString(R.string.yes), positiveListener);
        // A null listener means "no" dismisses the dialog without posting a result.
        builder.setNegativeButton(getString(R.string.no), null);
        final AlertDialog dialog = builder.create();
        return dialog;
    }
}
