/*
 * Wraps a fragment as a zero-argument function that returns a ViewModelStore, read through
 * y1().v() on each invoke, so the store is looked up only when a lazy view model asks for it.
 */
package com.talrorex.mobile.fragments;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import functions.Function0;

import kotlin.Lambda;

public final class ViewModelStoreOwnerSupplier extends Lambda implements Function0 {

    final Fragment fragment;

    public ViewModelStoreOwnerSupplier(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStore invoke() {
        return fragment.y1().v();
    }
}
