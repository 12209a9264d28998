/*
 * Wraps a list layout whose root view is itself the RecyclerView, so rootView and list point to
 * the same object.
 */
package app.binding;

import com.talrorex.mobile.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class ListBinding {
    private final RecyclerView rootView;
    public final RecyclerView list;

    private ListBinding(RecyclerView root, RecyclerView list) {
        this.rootView = root;
        this.list = list;
    }

    /**
     * No child lookup is done here. A null root fails early, and a root that is not a RecyclerView
     * fails at the cast.
     */
    public static ListBinding bind(View root) {
        if (root == null) {
            throw new NullPointerException("rootView");
        }
        RecyclerView list = (RecyclerView) root;
        return new ListBinding(list, list);
    }

    /**
     * parent must be non-null when attach is true, because addView is called on it.
     */
    public static ListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(R.layout.list, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public RecyclerView getRoot() {
        return rootView;
    }
}
