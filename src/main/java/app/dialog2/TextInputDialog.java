/*
 * Shows a text prompt. The constructor inflates an edit field, prefills it with text, applies
 * inputType and selects all of it, and buildDialog wraps that field in a non-cancelable Material
 * alert with OK and Cancel buttons. Both buttons route through handleButton, which clears focus
 * and reports the outcome to the listener. The field's text is saved to and restored from the
 * instance-state Bundle under the key "text".
 */
package app.dialog2;

import com.talrorex.mobile.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.binding.EditTextItemBinding;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TextInputDialog extends AlertDialog {
    private EditTextItemBinding binding;
    private final TextInputListener listener;

    public interface TextInputListener {
        void onCancel(EditText editText);

        void onConfirm(EditText editText, String text);
    }

    // Default-argument constructor: bit 16 of mask means themeResId was omitted and becomes 0.
    public TextInputDialog(Context context, TextInputListener textInputListener, String text, int inputType, int themeResId, int mask, DefaultConstructorMarker marker) {
        this(context, textInputListener, text, inputType, (mask & 16) != 0 ? 0 : themeResId);
    }

    public TextInputDialog(Context context, TextInputListener listener, String text, int inputType, int themeResId) {
        super(context, themeResId);
        this.listener = listener;
        // The binding is inflated with the dialog's own inflater and kept, because handleButton
        // and the state methods read binding.editText later.
        EditTextItemBinding inflate = EditTextItemBinding.inflate(getLayoutInflater());
        this.binding = inflate;
        AppCompatEditText editText = inflate.editText;
        editText.setText(text);
        editText.setInputType(inputType);
        // selectAll highlights the prefilled text so that typing replaces it.
        editText.selectAll();
    }

    private static final void onPositiveClick(TextInputDialog dialog, DialogInterface dialogInterface, int which) {
        dialog.handleButton(which);
    }

    private static final void onNegativeClick(TextInputDialog dialog, DialogInterface dialogInterface, int which) {
        dialog.handleButton(which);
    }

    /**
     * Only BUTTON_POSITIVE and BUTTON_NEGATIVE are handled; any other code is
     * ignored. With a null listener nothing happens, not even clearFocus.
     */
    private final void handleButton(int buttonId) {
        TextInputListener listener = this.listener;
        if (listener != null) {
            AppCompatEditText editText = this.binding.editText;
            editText.clearFocus();
            switch (buttonId) {
                case DialogInterface.BUTTON_NEGATIVE:
                    listener.onCancel(editText);
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    // String.valueOf converts the field's content, so the listener receives a
                    // plain String rather than the live editable object.
                    listener.onConfirm(editText, String.valueOf(editText.getText()));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the value stored under "text" by onSaveInstanceState, so the key must match
        // the one used there.
        this.binding.editText.setText(savedInstanceState.getString("text"));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle outState = super.onSaveInstanceState();
        outState.putString("text", String.valueOf(this.binding.editText.getText()));
        return outState;
    }

    /**
     * The returned AlertDialog is a separate, builder-created dialog that hosts this dialog's edit
     * view. The button lambdas capture this instance, so clicks reach its handleButton and
     * listener.
     */
    public final AlertDialog buildDialog() {
        TextInputDialog self = this;
        AlertDialog alertDialogCreate = new MaterialAlertDialogBuilder(getContext()).setPositiveButton(R.string.label_ok, (dialogInterface, which) -> {
            onPositiveClick(self, dialogInterface, which);
        }).setNegativeButton(R.string.cancel, (dialogInterface, which) -> {
            onNegativeClick(self, dialogInterface, which);
        }).setCancelable(false).setView(this.binding.getRootView()).create();
        return alertDialogCreate;
    }
}
