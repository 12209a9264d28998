/*
 * Shows a settings list of device details and keeps it current. buildDeviceInfoList creates rows
 * tagged with string keys. updateViewValues fills each row's subtext from the parsed setup and
 * device INI files, the signal channel list, the sensor registry and the last device state packet.
 * File maps arrive through the view model's pending values, and handleFiles parses them and ends
 * the progress indicator. Refreshes come from that path, from service state and address callbacks,
 * and from a 500 ms loop started in onResume. updateViewValues asserts that several rows exist, so
 * the row list must be built before the first refresh.
 */
package ui.settings;

import app.sensor.Channel;
import app.sensor.IniConfig;
import app.sensor.SignalTypes;

import device.packet.DeviceConfig;
import device.packet.DeviceStatePacket;

import app.signal.DeviceRegistry;
import app.signal.DeviceStateSync;
import app.signal.FileTransferCache;
import app.signal.SignalManager;

import app.device.ByteUtils;
import app.device.SignalType;

import app.console.SessionViewModel;

import app.dialog.AlertDialogFragment;

import app.serial.DeviceServiceClient;

import app.binding.ListSplitBinding;

import logging.Logger;

import ui.adapters.SettingsAdapter;

import kotlin.Unit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.A1SessionActivity;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DeviceSetupFragment extends ServiceFragment {
    public static final Companion Companion = new Companion(null);
    /**
     * Valid only between onCreateView and onDestroyView; getBinding asserts it is non-null, so
     * getBinding must only be called inside that window.
     */
    private ListSplitBinding binding;
    /**
     * Parsed from DEVICE.INI. It is an empty IniConfig when the file had no bytes, and null until
     * handleFiles has seen that file.
     */
    private IniConfig deviceIni;
    /**
     * Parsed from SETUP.INI, or a default SignalTypes when there were no bytes or parsing returned
     * null. While it is null, the planned and template rows are left unchanged and battery status
     * shows unknown.
     */
    private SignalTypes setupIni;
    /**
     * True until handleFiles finishes, including when a file failed; it decides the progress
     * indicator's visibility at the end of each refresh.
     */
    private boolean filesPending = true;
    /**
     * Resolved on the first getViewModel call through the store, extras and factory suppliers
     * built around this fragment.
     */
    private final kotlin.Lazy viewModel = androidx.fragment.app.FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(SessionViewModel.class), new StoreSupplier(this), new CreationExtrasSupplier(null, this), new FactorySupplier(this));
    /**
     * Built on first use from requireContext(), so it must not be read before the fragment is
     * attached.
     */
    private final kotlin.Lazy adapter = kotlin.LazyKt.lazy(() -> adapter_delegate$lambda$1(this));
    /**
     * Main-looper handler that carries the periodic RefreshRunnable.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Returned by createServiceListener. Every service state or address change refreshes the rows,
     * and updateViewValues also reads the recorder address and service state back from this
     * object.
     */
    private final DeviceServiceClient.ServiceListener connectionCallback = new DeviceServiceClient.ServiceListener() {
        @Override
        public void onServiceState(int state, String address) {
            super.onServiceState(state, address);
            DeviceSetupFragment.this.updateViewValues();
        }

        @Override
        public void onAddressesChanged(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
            super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress);
            DeviceSetupFragment.this.updateViewValues();
        }
    };

    /**
     * Entry point for the pending-files observer; it forwards the delivered map to
     * onFilesReceived$lambda$2.
     */
    public static Unit onViewCreated$lambda$0(DeviceSetupFragment this$0, HashMap sensorDataFiles) {
        return onFilesReceived$lambda$2(this$0, sensorDataFiles);
    }

    public static final Handler access$getMainHandler$p(DeviceSetupFragment $this) {
        return $this.mainHandler;
    }

    public static final void access$updateViewValues(DeviceSetupFragment $this) {
        $this.updateViewValues();
    }

    /**
     * Builds the rows in display order, each tagged with the key that updateViewValues looks it up
     * by. The planned_time row is added only outside online mode, and bt_address only when
     * ByteUtils reports Bluetooth, which is why updateViewValues null-checks those two lookups.
     */
    private final void buildDeviceInfoList() {
        ArrayList list = new ArrayList();
        boolean onlineMode = getViewModel().isOnlineMode();
        String headerTitle = getString(R.string.settings_device_title, "A1");
        Intrinsics.checkNotNullExpressionValue(headerTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(headerTitle, "devicename_header"));
        String deviceTimeTitle = getString(R.string.device_time);
        Intrinsics.checkNotNullExpressionValue(deviceTimeTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(deviceTimeTitle, "", "device_time"));
        list.add(new SettingsAdapter.SettingsItem(getString(R.string.battery_status), "", "battery_status"));
        String recordingsTitle = getString(R.string.number_of_recordings);
        Intrinsics.checkNotNullExpressionValue(recordingsTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(recordingsTitle, "", "num_recordings"));
        String durationTitle = getString(R.string.last_recording_duration);
        Intrinsics.checkNotNullExpressionValue(durationTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(durationTitle, "", "recording_duration"));
        if (!onlineMode) {
            String plannedTitle = getString(R.string.next_recording);
            Intrinsics.checkNotNullExpressionValue(plannedTitle, "getString(...)");
            list.add(new SettingsAdapter.SettingsItem(plannedTitle, "", "planned_time"));
        }
        String templateTitle = getString(R.string.setup_template);
        Intrinsics.checkNotNullExpressionValue(templateTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(templateTitle, "", "recording_template"));
        String signalsTitle = getString(R.string.signal_channels);
        Intrinsics.checkNotNullExpressionValue(signalsTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(signalsTitle, "", "signals"));
        String sensorsTitle = getString(R.string.setting_device_connected_event_sensors);
        Intrinsics.checkNotNullExpressionValue(sensorsTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(sensorsTitle, "", "connected_sensors"));
        String serialTitle = getString(R.string.sensor_serial_number);
        Intrinsics.checkNotNullExpressionValue(serialTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(serialTitle, "", "serial"));
        String firmwareTitle = getString(R.string.firmware_version);
        Intrinsics.checkNotNullExpressionValue(firmwareTitle, "getString(...)");
        list.add(new SettingsAdapter.SettingsItem(firmwareTitle, "", "firmware_version"));
        ByteUtils byteUtils = ByteUtils.instance;
        Context requireContext = requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        if (byteUtils.isBluetoothAvailable(requireContext)) {
            String addressTitle = getString(R.string.bluetooth_address_label);
            Intrinsics.checkNotNullExpressionValue(addressTitle, "getString(...)");
            list.add(new SettingsAdapter.SettingsItem(addressTitle, "", "bt_address"));
        }
        getAdapter().addItems(list);
    }

    private final ListSplitBinding getBinding() {
        ListSplitBinding listSplitBinding = this.binding;
        Intrinsics.checkNotNull(listSplitBinding);
        return listSplitBinding;
    }

    private final SettingsAdapter getAdapter() {
        return (SettingsAdapter) this.adapter.getValue();
    }

    private final SessionViewModel getViewModel() {
        return (SessionViewModel) this.viewModel.getValue();
    }

    /**
     * Parses SETUP.INI and DEVICE.INI from the transferred files. All work is skipped when
     * setupIni is already set and getDeviceConfig().getValue() is non-null, so a repeated delivery
     * does not parse again.
     */
    private final void handleFiles(HashMap sensorDataFiles) {
        if (this.setupIni != null && getViewModel().getDeviceConfig().getValue() != null) {
            return;
        }
        // Holds the incoming transfer state of a file that failed. If both files fail, the one
        // iterated last wins, and HashMap iteration order is not defined.
        FileTransferCache.FileState mState = null;
        for (Map.Entry entry : (Set<Map.Entry>) sensorDataFiles.entrySet()) {
            String key = (String) entry.getKey();
            byte[] value = (byte[]) entry.getValue();
            if (Intrinsics.areEqual(key, "SETUP.INI")) {
                String setupText = value != null ? new String(value, kotlin.text.Charsets.UTF_8) : null;
                // Null bytes and a null parse result both end in a default SignalTypes and record
                // that file's incoming state for the error dialog.
                this.setupIni = setupText != null ? SignalTypes.fromString(requireContext(), setupText) : null;
                if (this.setupIni == null) {
                    this.setupIni = new SignalTypes(requireContext());
                    mState = FileTransferCache.instance.getIncomingState(key);
                }
            } else if (Intrinsics.areEqual(key, "DEVICE.INI")) {
                String deviceText = value != null ? new String(value, kotlin.text.Charsets.UTF_8) : null;
                if (deviceText != null) {
                    this.deviceIni = new IniConfig(deviceText);
                } else {
                    // Missing bytes still leave deviceIni non-null, as an empty IniConfig, and
                    // record that file's state for the error dialog.
                    this.deviceIni = new IniConfig("");
                    mState = FileTransferCache.instance.getIncomingState(key);
                }
            }
        }
        if (mState != null) {
            FileTransferCache.FileState.TransitState transitState = mState.getState();
            // Failed and Requested states each pick their own message; every other state falls to
            // the no-file message.
            int stringResId = switch (transitState) {
                case Failed -> R.string.error_file;
                case Requested -> R.string.error_state_with_file;
                default -> R.string.error_state_no_file;
            };
            // When isResumed() is false, no dialog is shown and the error is dropped.
            if (isResumed()) {
                AlertDialogFragment.Companion.newInstanceWithOptionalNegative(getString(R.string.error_file_title), getString(stringResId), -1, "notify_file_fetch_error", false).show(getParentFragmentManager(), "notify_file_fetch_error");
            }
        }
        // Cleared whether or not a file failed, so the progress indicator hides on the refresh
        // that follows.
        this.filesPending = false;
        updateViewValues();
    }

    private final void updateViewValues() {
        String joinedNames;
        // The bt_address row exists only when Bluetooth was available when the list was built; a
        // null recorder address shows as an empty string.
        SettingsAdapter.SettingsItem addressItem = getAdapter().findItem("bt_address");
        if (addressItem != null) {
            String name = createServiceListener().getRecorderAddress();
            addressItem.setSubText(name == null ? "" : name);
        }
        if (this.setupIni != null) {
            SignalTypes signalTypes = this.setupIni;
            Intrinsics.checkNotNull(signalTypes);
            SignalTypes.Entry[] entries = signalTypes.getEntries();
            SettingsAdapter.SettingsItem plannedItem = getAdapter().findItem("planned_time");
            if (plannedItem != null) {
                Intrinsics.checkNotNull(entries);
                // Only the first entry decides. If it has no calendar, the row says not planned,
                // even when later entries have one.
                SignalTypes.Entry first = (SignalTypes.Entry) kotlin.collections.ArraysKt.firstOrNull(entries);
                if ((first != null ? first.calendar : null) == null) {
                    plannedItem.setSubText(getString(R.string.settings_planned_not_planned));
                } else {
                    // Each entry strictly later than the current local time is listed as a dash,
                    // its date and its time, one per line; if none is later, the subtext becomes
                    // empty. For example, entries at 09:00 and 21:00 viewed at 12:00 list only
                    // 21:00.
                    long mSetupTime = DeviceStateSync.instance.toLocalTime(System.currentTimeMillis());
                    Calendar cal = ByteUtils.instance.toCalendar(mSetupTime);
                    ArrayList planned = new ArrayList();
                    for (SignalTypes.Entry entry : entries) {
                        Calendar itCal = entry.calendar;
                        if (itCal != null && itCal.after(cal)) {
                            String format = String.format("- %s, %s", ByteUtils.instance.formatDate(requireContext(), entry.calendar), ByteUtils.instance.formatTime(requireContext(), entry.calendar));
                            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
                            planned.add(format);
                        }
                    }
                    plannedItem.setSubText(TextUtils.join("\n", planned));
                }
            }
            SignalTypes templateSetup = this.setupIni;
            Intrinsics.checkNotNull(templateSetup);
            String templateId = templateSetup.getTemplateId();
            // Each session whose template id matches writes its title to the template row, so with
            // several matches the last one in the session list is shown.
            if (templateId != null) {
                ArrayList sessions = getViewModel().getSessions();
                Intrinsics.checkNotNull(sessions);
                Iterator iterator = sessions.iterator();
                Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    SignalTypes session = (SignalTypes) next;
                    if (Intrinsics.areEqual(templateId, session.getTemplateId())) {
                        Context requireContext = requireContext();
                        SignalTypes setupToMerge = this.setupIni;
                        Intrinsics.checkNotNull(setupToMerge);
                        SignalTypes mergeConfig = SignalTypes.fromString(requireContext, setupToMerge.toIniString());
                        mergeConfig.clear();
                        mergeConfig.setSettings(session.getSettings());
                        SettingsAdapter.SettingsItem templateItem = getAdapter().findItem("recording_template");
                        if (templateItem != null) {
                            TemplateFragment.Companion companion = TemplateFragment.Companion;
                            Context context = requireContext();
                            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
                            String title = companion.getTemplateTitle(context, session);
                            templateItem.setSubText(title);
                        }
                    }
                }
            }
        }
        ArrayList signalChannels = SignalManager.instance.getSignals();
        StringBuilder stringBuilder = new StringBuilder();
        HashSet usedChannels = new HashSet();
        // Channels returned for EEG or EOG, and those returned for EMG, each get a line ending in
        // a newline and are remembered. Every other channel goes on the aux line, which has no
        // trailing newline. For example, signals C3 (EEG), Chin (EMG) and X give the three lists
        // C3, Chin and X.
        Channel[] eegChannels = SignalType.companion.filterByMainType(new String[]{"EEG", "EOG"}, signalChannels);
        if (!(eegChannels.length == 0)) {
            List eegNames = Companion.toNameList(eegChannels);
            String eegList = TextUtils.join(", ", eegNames);
            stringBuilder.append(getString(R.string.setup_has_eeg_channels, eegList));
            stringBuilder.append("\n");
            usedChannels.addAll(kotlin.collections.CollectionsKt.listOf(Arrays.copyOf(eegChannels, eegChannels.length)));
        }
        Channel[] emgChannels = SignalType.companion.filterByMainType(new String[]{"EMG"}, signalChannels);
        if (!(emgChannels.length == 0)) {
            List emgNames = Companion.toNameList(emgChannels);
            String emgList = TextUtils.join(", ", emgNames);
            stringBuilder.append(getString(R.string.setup_has_emg_channels, emgList));
            stringBuilder.append("\n");
            usedChannels.addAll(kotlin.collections.CollectionsKt.listOf(Arrays.copyOf(emgChannels, emgChannels.length)));
        }
        ArrayList auxChannels = new ArrayList();
        for (Object obj : signalChannels) {
            Channel channel = (Channel) obj;
            // Membership uses Channel's equals and hashCode, so channels already counted under
            // EEG, EOG or EMG stay out of the aux list.
            if (!usedChannels.contains(channel)) {
                auxChannels.add(channel);
            }
        }
        Channel[] channelArr = (Channel[]) auxChannels.toArray(new Channel[0]);
        if (!(channelArr.length == 0)) {
            List auxNames = Companion.toNameList(channelArr);
            String auxList = TextUtils.join(", ", auxNames);
            stringBuilder.append(getString(R.string.setup_has_aux_channels, auxList));
        }
        SettingsAdapter.SettingsItem signalsItem = getAdapter().findItem("signals");
        // Asserted rather than null-checked, so buildDeviceInfoList must have run before this
        // point.
        Intrinsics.checkNotNull(signalsItem);
        signalsItem.setSubText(stringBuilder.toString());
        DeviceRegistry deviceRegistry = DeviceRegistry.instance;
        int[] sensorIds = deviceRegistry.getSensorIds();
        List connectedSensors = new ArrayList(sensorIds.length);
        // One name per registered sensor id; an id whose config lookup returns null fails the
        // assertion.
        for (int id : sensorIds) {
            DeviceConfig deviceConfig = deviceRegistry.getDeviceConfig(id);
            Context context = requireContext();
            Intrinsics.checkNotNull(deviceConfig);
            connectedSensors.add(SignalTypes.getSensorName(context, deviceConfig.sensorType));
        }
        SettingsAdapter.SettingsItem sensorsItem = getAdapter().findItem("connected_sensors");
        Intrinsics.checkNotNull(sensorsItem);
        // With no sensors registered, a hint string replaces the empty list.
        if (connectedSensors.size() > 0) {
            joinedNames = TextUtils.join(", ", connectedSensors);
            Intrinsics.checkNotNullExpressionValue(joinedNames, "join(...)");
        } else {
            joinedNames = getString(R.string.events_sensor_on_the_sensor_menu);
            Intrinsics.checkNotNullExpressionValue(joinedNames, "getString(...)");
        }
        sensorsItem.setSubText(joinedNames);
        DeviceStateSync syncInstance = DeviceStateSync.instance;
        DeviceStatePacket statePacket = syncInstance.getLastDeviceState();
        // Without a state packet, the battery, duration, count and device time rows keep their
        // previous text.
        if (statePacket != null) {
            String batteryType;
            if (this.setupIni != null) {
                int batteryLevel = statePacket.batteryLevel;
                SignalTypes batterySetup = this.setupIni;
                String str = batterySetup.getBatteryType();
                // Only NiMH and alkaline batteries have a known charge curve.
                if (!Intrinsics.areEqual(str, "NiMH") && !Intrinsics.areEqual(str, "Alkaline")) {
                    // For any other battery type, a positive level shows unknown and a level of
                    // zero or below shows empty.
                    if (batteryLevel > 0) {
                        batteryType = getString(R.string.battery_level_unknown);
                    } else {
                        batteryType = getString(R.string.battery_level_empty);
                    }
                } else if (batteryLevel >= 67) {
                    // For NiMH or alkaline, 67 and up is normal, 34 to 66 is low and below 34 is
                    // empty; a level of 50 therefore shows low.
                    batteryType = getString(R.string.battery_level_normal);
                } else if (batteryLevel >= 34) {
                    batteryType = getString(R.string.battery_level_low);
                } else {
                    batteryType = getString(R.string.battery_level_empty);
                }
                if (batteryType == null) {
                    batteryType = getString(R.string.battery_level_unknown);
                    Intrinsics.checkNotNullExpressionValue(batteryType, "getString(...)");
                }
            } else {
                batteryType = getString(R.string.battery_level_unknown);
                Intrinsics.checkNotNullExpressionValue(batteryType, "getString(...)");
            }
            String batteryState = batteryType;
            SettingsAdapter.SettingsItem batteryItem = getAdapter().findItem("battery_status");
            if (batteryItem != null) {
                if (this.setupIni != null) {
                    SignalTypes typeSetup = this.setupIni;
                    Intrinsics.checkNotNull(typeSetup);
                    // Appends the setup's battery type in parentheses, for example the level text
                    // followed by (NiMH).
                    String withType = batteryState + " (" + typeSetup.getBatteryType() + ")";
                    if (withType != null) {
                        batteryState = withType;
                    }
                }
                batteryItem.setSubText(batteryState);
            }
            long currentTimeMs = syncInstance.toLocalTime(System.currentTimeMillis());
            long timestamp = statePacket.deviceTime;
            // Microseconds since the recording started, converted to seconds.
            int currentDuration_s = (int) ((timestamp - statePacket.recordingStart + (1000L * currentTimeMs - timestamp)) / 1000000L);
            SettingsAdapter.SettingsItem durationItem = getAdapter().findItem("recording_duration");
            if (durationItem != null) {
                ByteUtils byteUtils = ByteUtils.instance;
                Context context = requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
                durationItem.setSubText(byteUtils.formatDuration(context, currentDuration_s));
            }
            SettingsAdapter.SettingsItem recordingsItem = getAdapter().findItem("num_recordings");
            Intrinsics.checkNotNull(recordingsItem);
            // Asserted, so the num_recordings row must exist; it shows the packet's recording
            // count as a plain number.
            recordingsItem.setSubText(String.valueOf(statePacket.recordingCount));
            SettingsAdapter.SettingsItem timeItem = getAdapter().findItem("device_time");
            if (timeItem != null) {
                Calendar time = ByteUtils.instance.toCalendar(currentTimeMs);
                // Shows the current time converted by toLocalTime, not the packet's deviceTime.
                String timeText = String.format("%s, %s", ByteUtils.instance.formatDate(requireContext(), time), ByteUtils.instance.formatClockTime(time));
                Intrinsics.checkNotNullExpressionValue(timeText, "format(...)");
                timeItem.setSubText(timeText);
            }
            // Bit value 4 of the service state together with a positive start time counts as
            // recording in progress; otherwise the row shows "not recording". This overrides the
            // duration written above.
            if ((createServiceListener().getServiceState() & 4) > 0 && statePacket.recordingStart > 0L) {
                SettingsAdapter.SettingsItem runningDurationItem = getAdapter().findItem("recording_duration");
                Intrinsics.checkNotNull(runningDurationItem);
                ByteUtils byteUtils = ByteUtils.instance;
                Context context = requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
                runningDurationItem.setSubText(byteUtils.formatDuration(context, currentDuration_s));
            } else {
                SettingsAdapter.SettingsItem stoppedDurationItem = getAdapter().findItem("recording_duration");
                Intrinsics.checkNotNull(stoppedDurationItem);
                stoppedDurationItem.setSubText(getString(R.string.events_not_recording_status));
            }
        }
        // The serial and firmware rows keep their earlier text when the device file lacks a value.
        if (this.deviceIni != null) {
            IniConfig iniConfig = this.deviceIni;
            String serialNumber = iniConfig.getSerialNumber();
            String firmwareVersion = iniConfig.getFirmwareVersion();
            if (serialNumber != null) {
                SettingsAdapter.SettingsItem serialItem = getAdapter().findItem("serial");
                Intrinsics.checkNotNull(serialItem);
                serialItem.setSubText(serialNumber);
            }
            if (firmwareVersion != null) {
                SettingsAdapter.SettingsItem firmwareItem = getAdapter().findItem("firmware_version");
                Intrinsics.checkNotNull(firmwareItem);
                firmwareItem.setSubText(firmwareVersion);
            }
        }
        // Redraws all rows once per refresh, then shows the progress indicator only while files
        // are pending; getBinding here requires the view to still exist.
        getAdapter().notifyDataSetChanged();
        getBinding().progress.setVisibility(this.filesPending ? View.VISIBLE : View.GONE);
    }

    /**
     * Factory for the lazy adapter field; it needs an attached context.
     */
    private static final SettingsAdapter adapter_delegate$lambda$1(DeviceSetupFragment this$0) {
        Context requireContext = this$0.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        return new SettingsAdapter(requireContext, null);
    }

    /**
     * Null or empty maps are only logged and leave filesPending true; the logged flag is false for
     * null because of the null check.
     */
    private static final Unit onFilesReceived$lambda$2(DeviceSetupFragment this$0, HashMap sensorDataFiles) {
        Logger.instance.log("Handling files: isEmpty %b", Boolean.valueOf(sensorDataFiles != null && sensorDataFiles.isEmpty()));
        if (sensorDataFiles != null && !sensorDataFiles.isEmpty()) {
            this$0.handleFiles(sensorDataFiles);
        }
        return Unit.INSTANCE;
    }

    /**
     * Holds the factory and the channel-label helper used for the signals row.
     */
    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private Companion() {
        }

        public static final List access$toNameList(Companion $tmp0, Channel[] channelArr) {
            return $tmp0.toNameList(channelArr);
        }

        /**
         * Maps channels to their labels in array order.
         */
        private final List toNameList(Channel[] $this$toNameList) {
            ArrayList arrayList = new ArrayList($this$toNameList.length);
            for (Channel it : $this$toNameList) {
                arrayList.add(it.getLabel());
            }
            return arrayList;
        }

        public final DeviceSetupFragment newInstance() {
            return new DeviceSetupFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);
        // Assigned before getBinding is read, since getBinding asserts a non-null binding.
        this.binding = ListSplitBinding.inflate(inflater, container, false);
        FrameLayout root = getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so any later getBinding call fails its assertion instead of
        // reaching a view that is gone.
        this.binding = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.instance.log("onPause()");
    }

    @Override
    protected DeviceServiceClient.ServiceListener createServiceListener() {
        return this.connectionCallback;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than run inline, so the first refresh happens on a later main-loop turn;
        // each resume starts a new chain.
        this.mainHandler.post(new RefreshRunnable());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Order matters here. The observer is tied to the view lifecycle, downloads start, and the
        // rows are built before the first refresh, since updateViewValues asserts that several
        // rows exist.
        getBinding().list.setAdapter(getAdapter());
        getBinding().list.setOnItemClickListener(getAdapter().getItemClickListener());
        LiveData sensorsData = getViewModel().getPendingValues();
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        Function1 function1 = obj -> onViewCreated$lambda$0(this, (HashMap) obj);
        sensorsData.observe(viewLifecycleOwner, new FunctionObserver(function1));
        getViewModel().startDownloads();
        buildDeviceInfoList();
        updateViewValues();
    }

    /**
     * Refreshes every 500 ms while isResumed() is true. The first false result ends the chain,
     * since nothing posts it again.
     */
    private final class RefreshRunnable implements Runnable {
        public RefreshRunnable() {
        }

        @Override
        public void run() {
            if (DeviceSetupFragment.this.isResumed()) {
                DeviceSetupFragment.this.updateViewValues();
                DeviceSetupFragment.this.mainHandler.postDelayed(this, 500L);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        A1SessionActivity contextTyped;
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        if (context instanceof A1SessionActivity) {
            contextTyped = (A1SessionActivity) context;
        } else {
            contextTyped = null;
        }
        if (contextTyped != null) {
            // Registers this fragment with the host activity under index 5 when the host is an
            // A1SessionActivity; any other host is left alone.
            contextTyped.putFragment(5, this);
        }
    }
}
