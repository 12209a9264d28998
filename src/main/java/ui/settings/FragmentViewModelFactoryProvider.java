/*
 * Returns, on each a() call, the ViewModelProvider.Factory from the fragment's y1().P(); nothing
 * is kept between calls.
 */
package ui.settings;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import i1.a_2;

import j1.t_2;

public final class FragmentViewModelFactoryProvider extends t_2 implements a_2 {
    final Fragment $this_viewModels;

    public FragmentViewModelFactoryProvider(Fragment fragment) {
        super(0);
        this.$this_viewModels = fragment;
    }

    @Override
    public final ViewModelProvider.Factory a() {
        return this.$this_viewModels.y1().P();
    }
}
