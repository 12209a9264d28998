/*
 * Binds the main_screen layout, whose root is a FrameLayout, to typed references for its header,
 * list, footer, buttons and other children. inflate creates the view tree without attaching it,
 * optionally adds it to parent, then delegates to bind. bind either finds every child and returns
 * a fully populated object or throws, so no field of a returned instance is null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;

public final class MainScreenBinding {
    private final FrameLayout rootView;
    public final ImageButton backButton;
    public final FrameLayout container;
    /**
     * divider is kept as a plain View because bind only checks that it exists and never casts it.
     */
    public final View divider;
    public final TextView emptyText;
    public final RelativeLayout footer;
    public final RelativeLayout header;
    public final ListView listView;
    public final RelativeLayout panel;
    public final ImageButton menuButton;

    private MainScreenBinding(FrameLayout root, RelativeLayout header, ListView listView, RelativeLayout footer, View divider, TextView emptyText, FrameLayout container, ImageButton backButton, RelativeLayout panel, ImageButton menuButton) {
        this.rootView = root;
        this.header = header;
        this.listView = listView;
        this.footer = footer;
        this.divider = divider;
        this.emptyText = emptyText;
        this.container = container;
        this.backButton = backButton;
        this.panel = panel;
        this.menuButton = menuButton;
    }

    /**
     * Lookups run in a fixed order, each nested inside the previous success. i is updated before
     * each lookup, so the exception names the first missing ID. For example, with header and list
     * present but footer absent, i is main_screen_footer when control falls through, and the later
     * IDs are never searched.
     */
    public static MainScreenBinding bind(View rootView) {
        int i = R.id.main_screen_header;
        RelativeLayout header = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.main_screen_header);
        if (header != null) {
            i = R.id.main_screen_ListView;
            ListView listView = (ListView) ViewBindings.findChildViewById(rootView, R.id.main_screen_ListView);
            if (listView != null) {
                i = R.id.main_screen_footer;
                RelativeLayout footer = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.main_screen_footer);
                if (footer != null) {
                    i = R.id.main_screen_divider;
                    View divider = ViewBindings.findChildViewById(rootView, R.id.main_screen_divider);
                    if (divider != null) {
                        i = R.id.main_screen_empty_text;
                        TextView emptyText = (TextView) ViewBindings.findChildViewById(rootView, R.id.main_screen_empty_text);
                        if (emptyText != null) {
                            i = R.id.main_screen_fragment;
                            FrameLayout container = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.main_screen_fragment);
                            if (container != null) {
                                i = R.id.main_screen_back_button;
                                ImageButton backButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.main_screen_back_button);
                                if (backButton != null) {
                                    i = R.id.main_screen_panel;
                                    RelativeLayout panel = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.main_screen_panel);
                                    if (panel != null) {
                                        i = R.id.main_screen_menu_button;
                                        ImageButton menuButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.main_screen_menu_button);
                                        if (menuButton != null) {
                                            // The root is cast to FrameLayout only after all
                                            // children are found, so a root of the wrong type
                                            // surfaces as a ClassCastException rather than a
                                            // missing-view message.
                                            return new MainScreenBinding((FrameLayout) rootView, header, listView, footer, divider, emptyText, container, backButton, panel, menuButton);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID back into its package:type/name form so the message
        // is readable.
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * The layout is inflated with attachToRoot false, so the returned view is the layout root
     * itself. When attach is true, parent must be non-null, since addView is called on it.
     */
    public static MainScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(R.layout.main_screen, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
