/*
 * Supplies the CreationExtras used to build a view model. It returns the caller's producer result
 * when a producer was given and that result is non-null. Otherwise it falls back to the hosting
 * activity's default extras.
 */
package ui.settings;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ActivityCreationExtrasProvider extends Lambda implements Function0 {
    /**
     * Optional producer; null means always use the activity defaults.
     */
    final Function0 $extrasProducer;
    final Fragment $this_activityViewModels;

    public ActivityCreationExtrasProvider(Function0 function0, Fragment fragment) {
        super(0);
        this.$extrasProducer = function0;
        this.$this_activityViewModels = fragment;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        Function0 function0 = this.$extrasProducer;
        // A producer that exists but returns null also falls through to the activity defaults.
        if (function0 != null && (extras = (CreationExtras) function0.invoke()) != null) {
            return extras;
        }
        // requireActivity throws IllegalStateException when the fragment is not attached, so
        // invoke must run while it is attached.
        CreationExtras defaultExtras = this.$this_activityViewModels.requireActivity().getDefaultViewModelCreationExtras();
        return defaultExtras;
    }
}
