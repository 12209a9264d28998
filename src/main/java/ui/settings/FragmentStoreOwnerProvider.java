/*
 * Returns, on each a() call, the ViewModelStore from the fragment's y1().v(); nothing is kept
 * between calls.
 */
package ui.settings;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import i1.a_2;

import j1.t_2;

public final class FragmentStoreOwnerProvider extends t_2 implements a_2 {
    final Fragment $this_viewModels;

    public FragmentStoreOwnerProvider(Fragment fragment) {
        super(0);
        this.$this_viewModels = fragment;
    }

    @Override
    public final ViewModelStore a() {
        return this.$this_viewModels.y1().v();
    }
}
