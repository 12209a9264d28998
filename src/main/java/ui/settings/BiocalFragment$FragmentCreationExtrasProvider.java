/*
 * Supplies the CreationExtras for a view model lookup. The optional producer is asked first, and
 * its result is used when it is non-null. When there is no producer, or it returns null, the host
 * activity's default creation extras are used instead. requireActivity throws
 * IllegalStateException when the fragment is not attached.
 */
package ui.settings;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BiocalFragment$FragmentCreationExtrasProvider extends Lambda<CreationExtras> implements Function0<CreationExtras> {
    final Function0 creationExtrasProducer;
    final Fragment fragment;

    public BiocalFragment$FragmentCreationExtrasProvider(Function0 creationExtrasProducer, Fragment fragment) {
        super(0);
        this.creationExtrasProducer = creationExtrasProducer;
        this.fragment = fragment;
    }

    @Override
    public final CreationExtras invoke() {
        Function0 var1 = this.creationExtrasProducer;
        CreationExtras var2;
        if (var1 != null) {
            var2 = (CreationExtras) var1.invoke();
            if (var2 != null) {
                return var2;
            }
        }

        var2 = this.fragment.requireActivity().getDefaultViewModelCreationExtras();
        return var2;
    }
}
