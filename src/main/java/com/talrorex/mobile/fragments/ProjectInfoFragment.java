package com.talrorex.mobile.fragments;

import app.binding.ItemPairBinding;

import util.Lazy;
import util.LazyKt;

import collections.CollectionsKt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;

import model.Item;
import model.LicenseProject;

/**
 * Shows a LicenseProject's name and the name of one of its items. The project must be in the
 * arguments under "project", as Companion.newInstance stores it.
 */
public final class ProjectInfoFragment extends Fragment {

    public static final Companion Companion = new Companion();

    // Only valid between onCreateView and F0.
    private ItemPairBinding _binding;

    /**
     * Read once, on first access, from the "project" argument. Without that argument there is no
     * project to show.
     */
    private final Lazy viewModelLazy = LazyKt.lazy(() -> BundleCompat.getParcelable(z1(), "project", LicenseProject.class));

    private ItemPairBinding getBinding() {
        return _binding;
    }

    private LicenseProject getViewModel() {
        return (LicenseProject) viewModelLazy.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        _binding = ItemPairBinding.inflate(inflater, container, false);
        return getBinding().getRoot();
    }

    @Override
    public void F0() {
        // Unlike DeviceListFragment, nothing here uses the binding during teardown, so it can be
        // cleared before super.F0.
        _binding = null;
        super.F0();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getBinding().label.setText(getViewModel().getName());
        getBinding().value.setText(((Item) CollectionsKt.E(getViewModel().getItems())).getName());
    }

    public static final class Companion {

        private Companion() {}

        /** Factory method */
        public final ProjectInfoFragment newInstance(LicenseProject project) {
            ProjectInfoFragment fragment = new ProjectInfoFragment();
            Bundle bundle = new Bundle();
            // This key must match the one read in viewModelLazy.
            bundle.putParcelable("project", project);
            fragment.G1(bundle);

            return fragment;
        }
    }
}
