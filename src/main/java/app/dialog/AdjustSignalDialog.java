/*
 * Shows two number fields filled with the channel's stored maximum and minimum from SignalScaling,
 * titled with the channel's label. When the positive button is pressed, it writes the typed pair
 * back as the channel's range. The channel id travels in the fragment arguments: Factory.create
 * sets it and onCreateDialog reads it, so the dialog still knows its channel when the framework
 * recreates it.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.talrorex.mobile.R;

import java.util.Locale;

import app.sensor.Channel;
import app.signal.SignalManager;
import app.signal.SignalScaling;

/**
 * Edits the value range that a trace shows for one channel (SignalScaling), opened by a double tap
 * on the trace.
 */
public final class AdjustSignalDialog extends DialogFragment {

    public static final Factory Companion = new Factory();

    public static final class Factory {
        private Factory() {
        }

        /** signalId is the channel id that SignalScaling keys its ranges by. */
        public final AdjustSignalDialog create(int signalId) {
            AdjustSignalDialog dialog = new AdjustSignalDialog();
            Bundle args = new Bundle();
            // The key must match the one onCreateDialog reads. An instance made without create has
            // no arguments and fails in requireArguments.
            args.putInt("signal_id", signalId);
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int signalId = requireArguments().getInt("signal_id");
        final SignalScaling scaling = SignalScaling.instance;
        View view = getLayoutInflater().inflate(R.layout.dialog_adjust_signal, null);
        final EditText maxText = view.findViewById(R.id.adjust_signal_max);
        final EditText minText = view.findViewById(R.id.adjust_signal_min);
        // With no stored range the fields start empty, so the range changes only once both fields
        // are filled in.
        if (scaling.hasChannelInfo(signalId)) {
            maxText.setText(String.format(Locale.US, "%s", scaling.getChannelInfo(signalId).getMax()));
            minText.setText(String.format(Locale.US, "%s", scaling.getChannelInfo(signalId).getMin()));
        }
        // An id that SignalManager does not know gives a dialog without a title.
        Channel channel = SignalManager.instance.getChannel(signalId);
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(channel != null ? channel.getLabel() : null)
                .setView(view)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Text that is no number, or a reversed or empty range, changes nothing.
                    try {
                        double min = Double.parseDouble(minText.getText().toString());
                        double max = Double.parseDouble(maxText.getText().toString());
                        // Equal bounds are refused too: min 5 and max 5 keep the old range.
                        if (min < max) {
                            scaling.setChannelRange(signalId, min, max);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
