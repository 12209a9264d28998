package ui.settings;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.sensor.SignalTypes;

/**
 * The recording templates of the recorder (RECTEMP.GZ). Other screens show a template by its title.
 */
public final class TemplateFragment extends Fragment {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** The name the template carries in RECTEMP.GZ. */
        public final String getTemplateTitle(Context ctx, SignalTypes template) {
            return template.getName();
        }
    }
}
