/*
 * Lists nearby devices in a RecyclerView and starts connections through a shared
 * DeviceConnectionViewModel. Three LiveData streams from that view model drive the screen. Each
 * change of the update counter reloads the visible device list into the adapter. The scanning and
 * online-mode flags together decide whether the scanning section and the empty-list message are
 * shown. Each bound row picks its labels, icon and click actions from the device type and, for C1
 * devices, from the state decoded from the status mask. Clicks end in connectToDevice, sometimes
 * after a console state is set.
 */
package com.talrorex.mobile.fragments;

import app.binding.ItemCardBinding;
import app.binding.SummaryBinding;
import app.console.DeviceConnectionViewModel;
import app.device.AppLog;
import app.sensor.NoxDevice;

import ui.settings.CreationExtrasSupplier;
import ui.settings.FactorySupplier;
import ui.settings.FunctionObserver;
import ui.settings.StoreSupplier;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorex.mobile.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.internal.Reflection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DeviceListFragment extends Fragment {

    // Only valid between onCreateView and onDestroyView.
    private SummaryBinding _binding;

    /**
     * The adapter belongs to the fragment, not the view, so it outlives each view and is detached
     * in onDestroyView.
     */
    private final Lazy adapterLazy = LazyKt.lazy(() -> new DeviceAdapter());

    /**
     * Nothing is resolved until the first getViewModel call, which happens in onViewCreated or
     * onResume, after the fragment is attached.
     */
    private final Lazy viewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(this,
            Reflection.getOrCreateKotlinClass(DeviceConnectionViewModel.class), new StoreSupplier(this),
            new CreationExtrasSupplier(null, this), new FactorySupplier(this));

    /**
     * Returns the field unchecked, so callers must only use it while the view exists; outside that
     * window it is null.
     */
    private SummaryBinding getBinding() {
        return _binding;
    }

    private DeviceAdapter getAdapter() {
        return (DeviceAdapter) adapterLazy.getValue();
    }

    private DeviceConnectionViewModel getViewModel() {
        return (DeviceConnectionViewModel) viewModelLazy.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = SummaryBinding.inflate(inflater, container, false);
        return getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The RecyclerView belongs to the destroyed view, while the adapter belongs to the
        // fragment, so they are unlinked here; this needs the binding and must come before it is
        // cleared.
        getBinding().recyclerView.setAdapter(null);
        _binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asked again on every resume, so the online-mode observer updates the label and the
        // scanning section when the user returns.
        getViewModel().refreshOnlineMode();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Decoration, layout manager and adapter are set on every new view because each
        // onCreateView inflates a fresh RecyclerView; only the adapter instance is reused.
        Context context = getBinding().recyclerView.getContext();
        DividerItemDecoration deviderItemDecoration = new DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
        );
        getBinding().recyclerView.addItemDecoration(deviderItemDecoration);
        getBinding().recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        getBinding().recyclerView.setAdapter(getAdapter());
        // Each LiveData is routed to one update method. The lambdas return Unit because
        // FunctionObserver wraps a Function1.
        getViewModel().getScanning().observe(getViewLifecycleOwner(), new FunctionObserver(value -> {
            // The observers are tied to getViewLifecycleOwner, so delivery stops at onDestroyView,
            // when the binding they touch becomes null.
            updateScanning((Boolean) value);
            return Unit.INSTANCE;
        }));
        getViewModel().getUpdateCounter().observe(getViewLifecycleOwner(), new FunctionObserver(value -> {
            updateDevices((Integer) value);
            return Unit.INSTANCE;
        }));
        getViewModel().getOnlineMode().observe(getViewLifecycleOwner(), new FunctionObserver(value -> {
            updateScanningLabel((Boolean) value);
            return Unit.INSTANCE;
        }));
    }

    /**
     * Keeps its own copy of the device list, replaced wholesale by setDevices; it is an inner
     * class so row clicks can reach the fragment's view model and dialog.
     */
    public final class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        private final List<NoxDevice> devices = new ArrayList<>();

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemCardBinding binding = ItemCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new DeviceViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            Context context = holder.itemView.getContext();
            // Rows are recycled, so every view the C1 branch may hide, disable or dim is restored
            // first; otherwise a reused row could keep a previous device's greyed-out look or
            // extra labels.
            holder.resetViews();

            NoxDevice device = devices.get(position);

            // TextUtils.isEmpty treats null and "" alike, so both show the unnamed-device string.
            String deviceName = TextUtils.isEmpty(device.getNick()) ? context.getString(R.string.name_unnamed_device) : device.getNick();
            holder.getBinding().labelFour.setText(deviceName);

            // special handling for NOX C1
            if (device.getDeviceType() == NoxDevice.DeviceType2.C1) {
                NoxDevice.DeviceState deviceState = NoxDevice.helper.stateFromStatusMask(device.getStatusMask());
                holder.getBinding().iconImage.setImageResource(R.drawable.ic_nox_c1_128);

                // Zero-padded to nine digits, so serial 1234 becomes 000001234; a serial of 0
                // leaves the label empty instead.
                String deviceBaseSerialText = String.format(Locale.US, "%09d", device.getDeviceSerial());
                String deviceBaseSerial = device.getDeviceSerial() == 0 ? "" : context.getString(R.string.serial_format, "C1", deviceBaseSerialText);
                holder.getBinding().labelTwo.setText(deviceBaseSerial);

                // The second serial is shown only after the device leaves NotPrepared and reports
                // a positive recorder serial; otherwise the A1 label still appears, with an empty
                // serial part.
                boolean hasDeviceSerialB = deviceState != NoxDevice.DeviceState.NotPrepared && device.getRecorderSerial() > 0;
                String deviceSerialBText = hasDeviceSerialB ? String.format(Locale.US, "%09d", device.getRecorderSerial()) : "";

                holder.getBinding().labelThree.setVisibility(View.VISIBLE);
                holder.getBinding().labelThree.setText(context.getString(R.string.serial_format, "A1", deviceSerialBText));

                holder.getBinding().labelOne.setVisibility(View.VISIBLE);
                // Of the handled states, only Invalid clears this flag.
                boolean canConnect = true;
                switch (deviceState) {
                    case NotPrepared:
                        holder.getBinding().labelOne.setText(R.string.label_reset_device);
                        break;
                    case Standby:
                        holder.getBinding().labelOne.setText(R.string.label_ready_to_record);
                        break;
                    case Recording:
                        holder.getBinding().labelOne.setText(R.string.label_recording);
                        break;
                    case Streaming:
                        holder.getBinding().labelOne.setText(R.string.label_streaming);
                        break;
                    case Invalid:
                        holder.getBinding().labelOne.setVisibility(View.GONE);
                        canConnect = false;
                        break;
                }

                // The button is made visible even for Invalid rows, where it is dimmed and has no
                // listener.
                holder.getBinding().actionButton.setVisibility(View.VISIBLE);
                // Listeners are set to null so a recycled row cannot fire a previous device's
                // click; the dimming and disabling are undone by resetViews on the next bind.
                if (!canConnect) {
                    holder.getBinding().labelFour.setEnabled(false);
                    holder.getBinding().labelTwo.setEnabled(false);
                    holder.getBinding().labelOne.setEnabled(false);
                    holder.getBinding().iconImage.setAlpha(0.5f);
                    holder.getBinding().actionButton.setAlpha(0.5f);
                    holder.getBinding().getRoot().setEnabled(false);
                    holder.getBinding().actionButton.setOnClickListener(null);
                    holder.getBinding().getRoot().setOnClickListener(null);
                } else {
                    // The two click targets differ in the console state set before
                    // connectToDevice: Off for the action button, StartedConsoleConnection for a
                    // row tap.
                    holder.getBinding().actionButton.setOnClickListener(v -> {
                        AppLog.INSTANCE.i("Connecting to device settings " + device.getBda());
                        getViewModel().setConsoleState(DeviceConnectionViewModel.ConsoleState.Off);
                        getViewModel().connectToDevice(device);
                    });
                    holder.getBinding().getRoot().setOnClickListener(v -> {
                        // deviceState is captured at bind time, so a tap acts on the state the row
                        // shows; a NotPrepared device gets the not-ready dialog and no connection
                        // attempt.
                        if (deviceState == NoxDevice.DeviceState.NotPrepared) {
                            showDialog();
                        } else {
                            AppLog.INSTANCE.i("Connecting to device " + device.getBda());
                            getViewModel().setConsoleState(DeviceConnectionViewModel.ConsoleState.StartedConsoleConnection);
                            getViewModel().connectToDevice(device);
                        }
                    });
                }
            } else {
                // Only type T3 gets the T3 icon, and every other non-C1 type gets the T2 icon;
                // these rows keep the action button invisible and connect on a row tap.
                int resId = device.getDeviceType() == NoxDevice.DeviceType2.T3
                        ? R.drawable.ic_nox_t3_128 : R.drawable.ic_nox_t2_128;
                holder.getBinding().iconImage.setImageResource(resId);
                // The serial is shown unpadded here, unlike the nine-digit C1 format.
                holder.getBinding().labelTwo.setText(context.getString(R.string.serial_number_format, "" + device.getDeviceSerial()));
                holder.getBinding().getRoot().setOnClickListener(v -> {
                    getViewModel().connectToDevice(device);
                    AppLog.INSTANCE.i("Connecting to device " + device.getBda());
                });
            }
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Copies the contents, so later changes to the caller's list do not reach the adapter;
         * notifyDataSetChanged rebinds every row because no diff is computed.
         */
        public final void setDevices(List<NoxDevice> devices) {
            this.devices.clear();
            this.devices.addAll(devices);
            notifyDataSetChanged();
        }

        public final class DeviceViewHolder extends RecyclerView.ViewHolder {

            private final ItemCardBinding binding;

            public DeviceViewHolder(ItemCardBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }

            public final ItemCardBinding getBinding() {
                return binding;
            }

            /**
             * Restores the defaults the C1 branch can change: labelTwo visible, labelThree and
             * labelOne gone, the action button invisible but still taking layout space, and full
             * enablement and opacity.
             */
            public final void resetViews() {
                binding.labelTwo.setVisibility(View.VISIBLE);
                binding.labelThree.setVisibility(View.GONE);
                binding.labelOne.setVisibility(View.GONE);
                binding.actionButton.setVisibility(View.INVISIBLE);

                binding.labelFour.setEnabled(true);
                binding.labelTwo.setEnabled(true);
                binding.labelOne.setEnabled(true);
                binding.iconImage.setAlpha(1.0f);
                binding.actionButton.setAlpha(1.0f);
                binding.getRoot().setEnabled(true);
            }
        }
    }

    /**
     * Used as the positive-button handler; it does nothing, so the button only dismisses the
     * dialog.
     */
    private void onDialogButton(DialogInterface dialog, int i) {
        // Closed
    }

    private void showDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_device_not_ready)
                .setMessage(R.string.label_device_not_ready)
                .setPositiveButton(R.string.button_text_continue, this::onDialogButton).create().show();
    }

    /**
     * The counter's value is ignored; a change only signals that getVisibleDevices must be read
     * again.
     */
    private void updateDevices(Integer dummy) {
        List<NoxDevice> devices = getViewModel().getVisibleDevices();
        getAdapter().setDevices(devices);

        // The empty message shows only when scanning is known to be false, so an unset scanning
        // value hides it.
        boolean visibleText = Boolean.FALSE.equals(getViewModel().getScanning().getValue()) && getViewModel().getVisibleDevices().isEmpty();
        getBinding().connectdeviceNoDevicesFound.setVisibility(visibleText ? View.VISIBLE : View.GONE);
    }

    private void updateScanning(boolean isScanning) {
        // updateScanningLabel also sets this section's visibility, using the same rule.
        boolean showDetails = isScanning || Boolean.TRUE.equals(getViewModel().getOnlineMode().getValue());
        getBinding().connectdeviceScannningsection.setVisibility(showDetails ? View.VISIBLE : View.GONE);
        // For example, if scanning has stopped with zero visible devices, the message shows; while
        // scanning runs, it stays hidden even when the list is empty.
        boolean visibleText = !isScanning && getViewModel().getVisibleDevices().isEmpty();
        getBinding().connectdeviceNoDevicesFound.setVisibility(visibleText ? View.VISIBLE : View.GONE);
    }

    private void updateScanningLabel(boolean isOnline) {
        // Online mode shows the nearby-devices title, otherwise the scanning-in-progress message;
        // the section is visible when either flag is true, and an unset scanning value counts as
        // false.
        getBinding().valueText.setText(getString(isOnline ? R.string.title_nearby_devices : R.string.status_progress_scanning_message));
        boolean showDetails = isOnline || Boolean.TRUE.equals(getViewModel().getScanning().getValue());
        getBinding().connectdeviceScannningsection.setVisibility(showDetails ? View.VISIBLE : View.GONE);
    }
}
