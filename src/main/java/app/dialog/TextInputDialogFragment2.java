/*
 * Asks the user for a line of text in a dialog built by TextInputDialog, then reports the entered
 * text or a cancellation to the hosting activity. The factory puts the title, starting text, input
 * type, tab number and click tag into the arguments, and onCreateDialog hands the text and input
 * type to TextInputDialog together with textListener. Confirm and cancel from that dialog, and a
 * cancel by the back button, are forwarded to the activity, which is captured in onAttach and
 * released in onDetach. Each report carries the tab number and click tag, so the activity can tell
 * which request it answers.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

import app.dialog2.TextInputDialog;

public final class TextInputDialogFragment2 extends DialogFragment {

    /**
     * Listeners for (Alert)Dialog Fragments click events.
     */
    public interface TextInputDialogListener {
        /**
         * fragmentNo is the tab number given to the factory, and tag is the click tag.
         */
        void onTextEntered(int fragmentNo, @NotNull String tag, @NotNull String text);

        void onTextCancelled(int fragmentNo, @NotNull String tag);
    }

    public static final TextInputDialogFactory Companion = new TextInputDialogFactory();

    public static final class TextInputDialogFactory {
        private TextInputDialogFactory() {
            // Empty private constructor to prevent instantiation of Companion object.
        }

        @NotNull
        public final TextInputDialogFragment2 newInstance(
                @Nullable String dialogTitle, @Nullable String text,
                @Nullable String clickTag, int fragmentTagNo, int inputType) {
            final Bundle dialogFragmentArgs = new Bundle();
            final TextInputDialogFragment2 textInputDialog = new TextInputDialogFragment2();
            dialogFragmentArgs.putString("title", dialogTitle);
            dialogFragmentArgs.putString("text", text);
            dialogFragmentArgs.putInt("input_type", inputType);
            dialogFragmentArgs.putInt("fragment_tabno", fragmentTagNo);
            dialogFragmentArgs.putString("click_tag", clickTag);
            textInputDialog.setArguments(dialogFragmentArgs);
            return textInputDialog;
        }

        /**
         * When bit 0x10 of mask is set, the inputType argument is ignored and TYPE_CLASS_TEXT is
         * used; for example, mask 0x10 with TYPE_CLASS_NUMBER still yields a text field. mask2 is
         * not read.
         */
        public static TextInputDialogFragment2 newInstance(TextInputDialogFactory factory, String dialogTitle, String text, String clickTag, int fragmentTabNo, int inputType, int mask, Object mask2) {
            final int inputTypeInt = (mask & 0x10) != 0 ? InputType.TYPE_CLASS_TEXT : inputType;
            return factory.newInstance(dialogTitle, text, clickTag, fragmentTabNo, inputTypeInt);
        }
    }

    /**
     * Set from the activity in onAttach and cleared in onDetach.
     */
    @Nullable
    private TextInputDialogListener listener;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = requireArguments();
        @Nullable
        final String title = args.getString("title");
        final FragmentActivity activity = requireActivity();

        final TextInputDialog textInputDialog = new TextInputDialog(
                activity, TextInputDialogFragment2.this.textListener, args.getString("text"),
                args.getInt("input_type"), 0);

        final AlertDialog alertDialog = textInputDialog.buildDialog();
        // title is null when the factory was given no title.
        alertDialog.setTitle(title);
        Window window = alertDialog.getWindow();
        // Opens the soft keyboard together with the dialog so the user can type at once; getWindow
        // can return null, hence the check.
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return alertDialog;
    }

    /**
     * Bridges TextInputDialog's callbacks to the activity, rereading the tag and tab number from
     * the arguments on each call; requireNonNull throws when the factory was given a null click
     * tag.
     */
    private final TextInputDialog.TextInputListener textListener = new TextInputDialog.TextInputListener() {

        @Override
        public void onConfirm(@NotNull EditText view, @NotNull String text) {
            final String tag = Objects.requireNonNull(requireArguments().getString("click_tag"));

            final int tabNo = requireArguments().getInt("fragment_tabno");
            assert listener != null;
            listener.onTextEntered(tabNo, tag, text);
        }

        @Override
        public void onCancel(@NotNull EditText view) {
            final String tag = Objects.requireNonNull(requireArguments().getString("click_tag"));

            final int tabNo = requireArguments().getInt("fragment_tabno");
            assert listener != null;
            listener.onTextCancelled(tabNo, tag);
        }
    };

    // Called when the dialog is cancelled, for example by the back button.
    @Override
    public void onCancel(@NotNull DialogInterface dialog) {
        // The null check skips the report once the fragment has been detached and the listener
        // cleared.
        if (listener != null) {
            final String fragmentTag = Objects.requireNonNull(requireArguments().getString("click_tag"));
            listener.onTextCancelled(requireArguments().getInt("fragment_tabno"), fragmentTag);
        }
    }

    /**
     * Called when a fragment is first attached to its activity.
     * Casts the activity that is active at the moment of attaching the fragment to the listener.
     * A ClassCastException is thrown if this activity has forgotten to implement
     * the dialog interface.
     *
     * @param context The activity (as a Context) that is attaching the fragment.
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (TextInputDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement TextDialogClickedListener");
        }
    }
}
