/*
 * Adapts a one-argument function into a LiveData Observer by passing each changed value to it.
 * Equality and hash code follow the wrapped function, so two wrappers around the same function
 * count as the same observer when LiveData looks one up or removes it.
 */
package com.talrorex.mobile.fragments;

import util.Function;

import androidx.lifecycle.Observer;

import functions.Function1;

import kotlin.FunctionAdapter;

import java.util.Objects;

final class ObserverWrapper implements Observer, FunctionAdapter {

    private final Function1 function;

    ObserverWrapper(Function1 function) {
        this.function = function;
    }

    @Override
    public final Function getFunctionDelegate() {
        return function;
    }

    @Override
    public final void onChanged(Object value) {
        function.invoke(value);
    }

    @Override
    public final boolean equals(Object other) {
        // Any object that is both an Observer and a FunctionAdapter compares equal when its
        // delegate equals this one's, not only other ObserverWrapper instances.
        return other instanceof Observer && other instanceof FunctionAdapter
                ? Objects.equals(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate())
                : false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
