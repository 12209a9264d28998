package ui.settings;

import V0.g_2;

import androidx.lifecycle.Observer;

import i1.l_2;

import j1.s_2;

/**
 * Adapts a function to a LiveData Observer. Equality and hash come from the wrapped function, so
 * two wrappers of the same function are equal.
 */
final class FunctionObserver implements Observer, j1.n_2 {
    private final l_2 function;

    FunctionObserver(l_2 function) {
        s_2.e(function, "function");
        this.function = function;
    }

    @Override
    public final g_2 a() {
        return this.function;
    }

    @Override
    public final void onChanged(Object p0) {
        this.function.j(p0);
    }

    @Override
    public final boolean equals(Object other) {
        if ((other instanceof Observer) && (other instanceof j1.n_2)) {
            return s_2.a(a(), ((j1.n_2) other).a());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return a().hashCode();
    }
}
