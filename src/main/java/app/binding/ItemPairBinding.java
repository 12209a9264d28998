/*
 * Wraps an inflated item_pair layout, a LinearLayout holding a label and a value TextView, as
 * typed fields. inflate builds the view and hands it to bind, which looks up both children by ID
 * and throws, naming the first one it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

public final class ItemPairBinding {
    private final LinearLayout rootView;
    public final TextView label;
    public final TextView value;

    private ItemPairBinding(LinearLayout root, TextView label, TextView value) {
        this.rootView = root;
        this.label = label;
        this.value = value;
    }

    /**
     * i always holds the ID of the lookup in progress. If label is absent, the message names
     * item_pair_label; if only value is absent, it names item_pair_value.
     */
    public static ItemPairBinding bind(View rootView) {
        int i = R.id.item_pair_label;
        TextView label = (TextView) ViewBindings.findChildViewById(rootView, R.id.item_pair_label);
        if (label != null) {
            i = R.id.item_pair_value;
            TextView value = (TextView) ViewBindings.findChildViewById(rootView, R.id.item_pair_value);
            if (value != null) {
                return new ItemPairBinding((LinearLayout) rootView, label, value);
            }
        }
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ItemPairBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(R.layout.item_pair, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
