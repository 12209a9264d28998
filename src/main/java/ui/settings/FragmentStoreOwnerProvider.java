package ui.settings;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * Supplies the view model store. requireActivity().getViewModelStore() is read on every call to
 * invoke(); nothing is cached here.
 */
public final class FragmentStoreOwnerProvider extends Lambda implements Function0 {
    final Fragment $this_viewModels;

    public FragmentStoreOwnerProvider(Fragment fragment) {
        super(0);
        this.$this_viewModels = fragment;
    }

    @Override
    public final ViewModelStore invoke() {
        return this.$this_viewModels.requireActivity().getViewModelStore();
    }
}
