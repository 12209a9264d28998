/*
 * Binds the sensor_panel layout, a RelativeLayout root, to its title, EEG and body-sensor views,
 * two side panes and three included sub-layouts. Each included sub-layout is found by ID here and
 * then passed to its own binding class's bind, so the result nests EegControlsBinding,
 * SensorTabsBinding and FooterBinding objects. inflate creates the tree unattached, optionally
 * adds it to parent, and delegates to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.talrorex.mobile.R;
import com.talrorex.mobile.views.BodySensorsView;
import com.talrorex.mobile.views.EEGView;

public final class SensorPanelBinding {
    private final RelativeLayout rootView;
    /**
     * bandPanel, statusPanel and footerBinding hold binding wrappers rather than views; reach
     * their views through those objects.
     */
    public final EegControlsBinding bandPanel;
    public final BodySensorsView bodySensors;
    public final FooterBinding footerBinding;
    public final EEGView eegView;
    public final FrameLayout leftPane;
    public final FrameLayout rightPane;
    public final TextView title;
    public final SensorTabsBinding statusPanel;

    private SensorPanelBinding(RelativeLayout root, TextView title, EEGView eegView, EegControlsBinding bandPanel, SensorTabsBinding statusPanel, FrameLayout leftPane, FrameLayout rightPane, FooterBinding footerBinding, BodySensorsView bodySensors) {
        this.rootView = root;
        this.title = title;
        this.eegView = eegView;
        this.bandPanel = bandPanel;
        this.statusPanel = statusPanel;
        this.leftPane = leftPane;
        this.rightPane = rightPane;
        this.footerBinding = footerBinding;
        this.bodySensors = bodySensors;
    }

    /**
     * The same missing-ID scheme applies: i is set before each lookup, and a null result falls
     * through to the throw that names that ID. For example, if sensor_status_left is absent, the
     * band and panel sub-bindings have already been created but are discarded when the exception
     * is thrown.
     */
    public static SensorPanelBinding bind(View rootView) {
        int i = R.id.sensor_status_title;
        TextView title = (TextView) ViewBindings.findChildViewById(rootView, R.id.sensor_status_title);
        if (title != null) {
            i = R.id.sensor_status_eeg;
            EEGView eegView = (EEGView) ViewBindings.findChildViewById(rootView, R.id.sensor_status_eeg);
            if (eegView != null) {
                i = R.id.sensor_status_band;
                // child is reused for the three included sub-layouts, and each is checked for null
                // before its binding's bind is called.
                View child = ViewBindings.findChildViewById(rootView, R.id.sensor_status_band);
                if (child != null) {
                    EegControlsBinding bandPanel = EegControlsBinding.bind(child);
                    i = R.id.sensor_status_panel;
                    child = ViewBindings.findChildViewById(rootView, R.id.sensor_status_panel);
                    if (child != null) {
                        SensorTabsBinding statusPanel = SensorTabsBinding.bind(child);
                        i = R.id.sensor_status_left;
                        FrameLayout leftPane = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.sensor_status_left);
                        if (leftPane != null) {
                            i = R.id.sensor_status_right;
                            FrameLayout rightPane = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.sensor_status_right);
                            if (rightPane != null) {
                                i = R.id.sensor_status_footer;
                                child = ViewBindings.findChildViewById(rootView, R.id.sensor_status_footer);
                                if (child != null) {
                                    FooterBinding footerBinding = FooterBinding.bind(child);
                                    i = R.id.sensor_status_ss;
                                    BodySensorsView bodySensors = (BodySensorsView) ViewBindings.findChildViewById(rootView, R.id.sensor_status_ss);
                                    if (bodySensors != null) {
                                        // The root cast happens last, after every child is
                                        // confirmed, so a root of the wrong type shows up as a
                                        // ClassCastException.
                                        return new SensorPanelBinding((RelativeLayout) rootView, title, eegView, bandPanel, statusPanel, leftPane, rightPane, footerBinding, bodySensors);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The message carries the full resource name of the first ID that could not be found.
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * parent must be non-null when attach is true, since addView is called on it directly.
     */
    public static SensorPanelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(R.layout.sensor_panel, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }
}
