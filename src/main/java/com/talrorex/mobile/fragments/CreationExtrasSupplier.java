/*
 * Supplies CreationExtras lazily as a zero-argument function: an optional producer is asked first
 * and its non-null result is returned; otherwise the extras are read from the fragment through
 * y1().a().
 */
package com.talrorex.mobile.fragments;

import androidx.fragment.app.Fragment;

import viewmodel.CreationExtras;

import functions.Function0;

import kotlin.Lambda;

public final class CreationExtrasSupplier extends Lambda implements Function0 {

    final Function0 extrasProducer;
    final Fragment fragment;

    public CreationExtrasSupplier(Function0 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }

    @Override
    public final CreationExtras invoke() {
        Function0 producer = extrasProducer;
        CreationExtras extras;
        // A null producer and a producer that returns null are handled alike, and both reach the
        // fallback below.
        if (producer != null) {
            extras = (CreationExtras) producer.invoke();
            if (extras != null) {
                return extras;
            }
        }
        extras = fragment.y1().a();
        return extras;
    }
}
