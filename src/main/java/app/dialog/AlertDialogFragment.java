/*
 * Shows a confirmation dialog whose title, prompt, button labels and routing data travel in the
 * fragment arguments, so they survive the fragment being recreated. The factory in Companion packs
 * those arguments, onCreateDialog reads them back to build a Material dialog, and one shared click
 * listener reports the pressed button to the hosting activity. The activity is captured as the
 * listener in onAttach and dropped in onDetach, so the reference does not outlive the attachment.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.talrorex.mobile.R;

public final class AlertDialogFragment extends DialogFragment {

    /**
     * Listener of a dialog click.
     */
    public interface AlertDialogListener {
        /**
         * Each callback receives the tab number and click tag the dialog was created with, plus
         * the optional bundle given to the factory, so one activity can tell several dialogs
         * apart.
         */
        void onPositiveClick(int tabNo, @NotNull String tag, @Nullable Bundle data);
        void onNeutralClick(int tabNo, @NotNull String tag, @Nullable Bundle data);
        void onNegativeClick(int tabNo, @NotNull String tag, @Nullable Bundle data);
    }

    /**
     * Set from the attaching activity in onAttach and cleared in onDetach.
     */
    @Nullable
    private AlertDialogListener listener;

    /**
     * Filled in onCreateDialog from the "click_bundle" argument; it stays null when the factory
     * got no bundle.
     */
    @Nullable
    private Bundle clickBundle;

    /**
     * All three buttons share this listener; the which value picks the callback, and the tag and
     * tab number are reread from the arguments on each click. A missing "click_tag" argument makes
     * requireNonNull throw.
     */
    private final DialogInterface.OnClickListener clickListener = (dialog, which) -> {
        final String clickTag = Objects.requireNonNull(requireArguments().getString("click_tag"));
        final int tabNo = requireArguments().getInt("fragment_tabno");
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE -> listener.onPositiveClick(tabNo, clickTag, clickBundle);
            case DialogInterface.BUTTON_NEUTRAL -> listener.onNeutralClick(tabNo, clickTag, clickBundle);
            case DialogInterface.BUTTON_NEGATIVE -> listener.onNegativeClick(tabNo, clickTag, clickBundle);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static final AlertDialogFactory Companion = new AlertDialogFactory();

    public static final class AlertDialogFactory {
        private AlertDialogFactory() {
        }

        /**
         * Passes R.string.no in the neutral slot and -1 for the negative one, so the "no" button,
         * when shown, reports through onNeutralClick; with negativeVisible false only the "yes"
         * button appears.
         */
        public final AlertDialogFragment newInstanceWithOptionalNegative(
                String title, String prompt, int fragmentTabNo, String clickTag, boolean negativeVisible) {
            return newInstance(title, prompt, fragmentTabNo, clickTag, R.string.yes,
                    negativeVisible ? R.string.no : -1, -1, null);
        }

        /**
         * A resource id of -1 for the neutral or negative button leaves that button out, while the
         * positive button is added in every case.
         */
        public final AlertDialogFragment newInstance(
                String title, String prompt, int fragmentTagNo, String clickTag,
                int positiveResId, int neutralResId, int negativeResId, Bundle clickBundle) {
            final AlertDialogFragment alertDialog = new AlertDialogFragment();
            final Bundle dialogFragmentArgs = new Bundle();
            dialogFragmentArgs.putString("title", title);
            dialogFragmentArgs.putString("prompt", prompt);
            dialogFragmentArgs.putInt("fragment_tabno", fragmentTagNo);
            dialogFragmentArgs.putString("click_tag", clickTag);
            dialogFragmentArgs.putInt("positive_res_id", positiveResId);
            dialogFragmentArgs.putInt("neutral_res_id", neutralResId);
            dialogFragmentArgs.putInt("negative_res_id", negativeResId);
            if (clickBundle != null) {
                dialogFragmentArgs.putBundle("click_bundle", clickBundle);
            }
            alertDialog.setArguments(dialogFragmentArgs);
            return alertDialog;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final String title = args.getString("title");
        final String prompt = args.getString("prompt");
        final int positiveResId = args.getInt("positive_res_id");
        final int neutralResId = args.getInt("neutral_res_id");
        final int negativeResId = args.getInt("negative_res_id");
        clickBundle = args.getBundle("click_bundle");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setTitle(title)
                .setMessage(prompt)
                .setPositiveButton(positiveResId, clickListener);
        // For example, newInstanceWithOptionalNegative with negativeVisible false stores -1 in
        // both slots, so both checks fail and the dialog has only its positive button.
        if (neutralResId > -1) builder.setNeutralButton(neutralResId, clickListener);
        if (negativeResId > -1) builder.setNegativeButton(negativeResId, clickListener);
        final AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Called when a fragment is first attached to its activity.
     * Check if the activity that is active at the moment of attaching the fragment has implemented
     * the dialog interface.
     *
     * @param context The activity (as a Context) that is attaching the fragment
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AlertDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement DialogClickedListener");
        }
    }
}
