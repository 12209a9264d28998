/*
 * Supplies creation extras for a view model. It returns the producer's result when a producer is
 * given and that result is non-null, and otherwise returns the value of y1().a() on the fragment.
 */
package ui.settings;

import androidx.fragment.app.Fragment;

import i1.a_2;

import j1.t_2;

public final class FragmentCreationExtrasProvider extends t_2 implements a_2 {
    final a_2 $extrasProducer;
    final Fragment $this_viewModels;

    public FragmentCreationExtrasProvider(a_2 extrasProducer, Fragment fragment) {
        super(0);
        this.$extrasProducer = extrasProducer;
        this.$this_viewModels = fragment;
    }

    @Override
    public final P.a_2 a() {
        P.a_2 extras;
        a_2 extrasProducer = this.$extrasProducer;
        if (extrasProducer != null && (extras = (P.a_2) extrasProducer.a()) != null) {
            return extras;
        }
        return this.$this_viewModels.y1().a();
    }
}
