/*
 * Wraps a fragment as a zero-argument function that returns a ViewModelProvider.Factory, read
 * through y1().P() on each invoke, for use as a lazy view model's factory producer.
 */
package com.talrorex.mobile.fragments;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.Lambda;

import functions.Function0;

public final class FactorySupplier extends Lambda implements Function0 {

    final Fragment fragment;

    public FactorySupplier(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        return fragment.y1().P();
    }
}
