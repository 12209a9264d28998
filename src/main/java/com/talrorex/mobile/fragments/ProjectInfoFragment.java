/*
 * Shows one licensed project as a label/value pair: the project's name and the name of its first
 * item. The companion's newInstance puts the project into the arguments Bundle under the key
 * "project". It is read back lazily on first use in onViewCreated, so it is restored along with
 * the arguments when the fragment is recreated.
 */
package com.talrorex.mobile.fragments;

import app.binding.ItemPairBinding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

import model.Item;
import model.LicenseProject;

public final class ProjectInfoFragment extends Fragment {

    public static final Companion Companion = new Companion();

    // Only valid between onCreateView and onDestroyView.
    private ItemPairBinding _binding;

    /**
     * Holds the LicenseProject read from the arguments; requireArguments throws if no arguments
     * were set, and getParcelable gives null for a missing key, so instances should come from
     * newInstance.
     */
    private final Lazy viewModelLazy = LazyKt.lazy(() -> BundleCompat.getParcelable(requireArguments(), "project", LicenseProject.class));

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
    public void onDestroyView() {
        // Unlike DeviceListFragment, nothing here uses the binding during teardown, so it can be
        // cleared before super.onDestroyView.
        _binding = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getBinding().label.setText(getViewModel().getName());
        // CollectionsKt.first throws NoSuchElementException on an empty item list, so the project
        // needs at least one item; only the first item's name is shown.
        getBinding().value.setText(((Item) CollectionsKt.first(getViewModel().getItems())).getName());
    }

    public static final class Companion {

        private Companion() {}

        /** Factory method */
        public final ProjectInfoFragment newInstance(LicenseProject project) {
            // The project goes into the arguments rather than a constructor because the system
            // recreates fragments with the no-argument constructor and restores only their
            // arguments.
            ProjectInfoFragment fragment = new ProjectInfoFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("project", project);
            fragment.setArguments(bundle);

            return fragment;
        }
    }
}
