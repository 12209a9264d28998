/*
 * Shows a list of settings and device information items, each identified by a string tag, and
 * stores most choices in the "settings" SharedPreferences. buildSettingsItems decides which items
 * exist from the service state and the debug flag. updateItemValues fills their texts and check
 * marks from preferences, package info, the last device state and debug dumps, and the service
 * listener runs both on every change it reports. Clicks go through settingsListener, which opens
 * dialogs or activities by tag, and the answers come back through onTextEntered and the
 * radioDialogPositiveClicked fragment result. The view must exist before updateItemValues runs,
 * since it uses progressBar and items looked up by tag.
 */
package ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;

import app.binding.DeviceSettingsBinding;
import app.console.DeviceConnectionViewModel;
import app.debug.DebugFileListFragment;
import app.device.ByteUtils;
import app.device.UnitConverter;
import app.dialog.AlertDialogFragment;
import app.dialog.ChoiceDialogFragment;
import app.dialog.RadioDialogFragment;
import app.dialog.TextInputDialogFragment2;
import app.serial.DeviceServiceClient;
import app.signal.DeviceRegistry;
import app.signal.DeviceStateSync;
import app.signal.FileTransferCache;
import app.signal.SessionManager;
import app.signal.SignalManager;
import nortavan.protocol.PacketStreamParser;
import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.DeviceListActivity;
import com.talrorex.mobile.activities.LicenseActivity;
import device.packet.DeviceConfig;
import device.packet.DeviceStatePacket;
import logging.Logger;
import app.sensor.Channel;
import app.sensor.SampleSeries;
import app.sensor.SampleSeriesList;
import ui.adapters.SettingsAdapter;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Settings list screen. Which items exist depends on the service's device flags, and the values
 * are refreshed from preferences and device state. A RefreshTask re-posts itself every 600 ms
 * while isResumed() holds.
 */
public final class DeviceSettingsFragment extends ServiceFragment
        implements TextInputDialogFragment2.TextInputDialogListener, AlertDialogFragment.AlertDialogListener {
    public static final Companion Companion = new Companion(null);

    /**
     * Matches a string made only of ASCII characters, and the empty string matches as well.
     * onTextEntered uses it to accept or reject a friendly name.
     */
    private static final Pattern asciiPattern = Pattern.compile("^[\\p{ASCII}]*$");
    /**
     * Formats session start and stop times in the signals dump as a medium-length time in the
     * German locale, e.g. 14:05:09.
     */
    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);

    /**
     * Set in onCreateView and cleared in onDestroyView. The device state refresh checks it and
     * skips updating when it is null.
     */
    private DeviceSettingsBinding _binding;
    private ListView listView;
    /**
     * Taken from the binding in onViewCreated. updateItemValues dereferences it without a check,
     * so that method must not run before onViewCreated.
     */
    private View progressBar;

    /**
     * Counts taps on the version item. It resets to 0 after each toggle and whenever onResume runs.
     */
    private int versionTapCount;
    /**
     * True from sending a friendly name in onTextEntered until the next device state callback.
     * While it is true, updateItemValues shows the progress bar.
     */
    private boolean refreshPending;

    /**
     * These are lazy because the adapter and the unit names need requireContext, which fails while
     * the constructor runs before the fragment is attached.
     */
    private final Lazy settingsAdapter$delegate;
    private final Lazy unitOptions$delegate;
    private final Lazy viewModel$delegate;
    private final Lazy mainHandler$delegate;
    private final SettingsAdapter.ItemListener settingsListener;
    private final DeviceServiceClient.ServiceListener connectionListener;
    private final DeviceStateSync.DeviceStateListener deviceStateListener;

    public DeviceSettingsFragment() {
        DeviceSettingsFragment fragment = this;
        settingsAdapter$delegate = LazyKt.lazy(() -> createSettingsAdapter(fragment));
        unitOptions$delegate = LazyKt.lazy(() -> createUnitOptions(fragment));
        // The store, extras and factory suppliers all read from the hosting activity. This view
        // model is therefore the activity's instance, shared with other fragments of that
        // activity.
        viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this,
                Reflection.getOrCreateKotlinClass(DeviceConnectionViewModel.class), new StoreSupplier(this),
                new CreationExtrasSupplier(null, this), new FactorySupplier(this));
        // A handler on the main looper, so every runnable posted to it, including RefreshTask and
        // the device state refresh, runs on the main thread.
        mainHandler$delegate = LazyKt.lazy(() -> createMainHandler());
        settingsListener = new SettingsAdapter.ItemListener() {
            @Override
            public boolean canToggleCheck(SettingsAdapter.SettingsItem setting, boolean checked) {
                // Only these three checkbox tags are written, through ByteUtils, under their own
                // tag as key. Other toggles are allowed but not stored here, and the method
                // returns true on every path.
                if ("sync_device_clock".equals(setting.getTag()) || "debug_display_all_signals".equals(setting.getTag())
                        || "disconnectwhenidle".equals(setting.getTag())) {
                    ByteUtils byteUtils = ByteUtils.INSTANCE;
                    Context context = DeviceSettingsFragment.this.requireContext();
                    byteUtils.putBoolean(context, setting.getTag(), checked);
                }
                return true;
            }

            @Override
            public boolean canClickItem(SettingsAdapter.SettingsItem setting) {
                SharedPreferences sharedPreferences = DeviceSettingsFragment.this.requireContext()
                        .getSharedPreferences("settings", Context.MODE_PRIVATE);
                String tag = setting.getTag();
                DeviceListActivity activity = null;
                DialogFragment dialog = null;
                switch (tag) {
                    case "debug_file":
                        {
                            FragmentActivity fragmentActivity = DeviceSettingsFragment.this.requireActivity();
                            // The debug log list opens only when the host is DeviceListActivity.
                            // In any other host the click is consumed with no effect.
                            if (fragmentActivity instanceof DeviceListActivity) {
                                activity = (DeviceListActivity) fragmentActivity;
                            }
                            if (activity != null) {
                                activity.showFragment(DebugFileListFragment.Companion.newInstance(), "DebugFileFragment");
                            }
                            return true;
                        }
                    case "units_type":
                        {
                            String title = DeviceSettingsFragment.this.getString(R.string.ui_units);
                            // Index 0 means metric and 1 any other value, matching the order built
                            // by createUnitOptions and the mapping in applyDialogResult. An unset
                            // preference counts as metric, so it selects 0.
                            dialog = RadioDialogFragment.Companion.newInstance(title,
                                    !"metric".equals(sharedPreferences.getString("units_type", "metric")) ? 1 : 0,
                                    getUnitOptionsOf(DeviceSettingsFragment.this), 20, setting.getTag());
                            break;
                        }
                    case "isinonlinemode":
                        {
                            // Index 1 means online. Labels and descriptions are ordered offline
                            // then online to match, and applyDialogResult stores true for position
                            // 1.
                            int selected = sharedPreferences.getBoolean("isinonlinemode", false) ? 1 : 0;
                            String[] labels = {DeviceSettingsFragment.this.getString(R.string.ui_offlinemode),
                                    DeviceSettingsFragment.this.getString(R.string.ui_onlinemode)};
                            String[] descriptions = {DeviceSettingsFragment.this.getString(R.string.ui_switchtoofflinemode),
                                    DeviceSettingsFragment.this.getString(R.string.ui_switchtoonlinemode)};
                            String title = DeviceSettingsFragment.this.getString(R.string.ui_connectionmode);
                            dialog = ChoiceDialogFragment.Companion.newInstance(title, selected, labels, descriptions, 0,
                                    setting.getTag());
                            break;
                        }
                    case "oss":
                        {
                            Fragment fragment = DeviceSettingsFragment.this;
                            Intent intent = new Intent(DeviceSettingsFragment.this.requireActivity(), LicenseActivity.class);
                            intent.putExtra("title", DeviceSettingsFragment.this.getString(R.string.ui_opensourcesofwlib));
                            fragment.startActivity(intent);
                            return true;
                        }
                    case "devicepin":
                        {
                            // While online mode is on, the PIN and name edits are refused here as
                            // well as disabled in buildSettingsItems.
                            Object onlineMode = getViewModelOf(DeviceSettingsFragment.this).getOnlineMode().getValue();
                            if ((Boolean) onlineMode) {
                                return true;
                            }
                            dialog = TextInputDialogFragment2.Companion.newInstance(
                                    DeviceSettingsFragment.this.getString(R.string.ui_devicepin), "", setting.getTag(), 20, InputType.TYPE_CLASS_PHONE);
                            break;
                        }
                    case "version":
                        {
                            // Tapping the version entry more than ten times toggles the demo device option
                            DeviceSettingsFragment fragment = DeviceSettingsFragment.this;
                            // Example: from a count of 0, the eleventh tap raises it to 11 and
                            // flips allow_demo_device. The count then restarts at 0, so eleven
                            // more taps flip the flag back, unless onResume resets the count
                            // first.
                            setVersionTapCountOf(fragment, getVersionTapCountOf(fragment) + 1);
                            if (getVersionTapCountOf(DeviceSettingsFragment.this) > 10) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                boolean demoAllowed = sharedPreferences.getBoolean("allow_demo_device", false);
                                editor.putBoolean("allow_demo_device", !demoAllowed);
                                editor.apply();
                                setVersionTapCountOf(DeviceSettingsFragment.this, 0);
                                Toast.makeText(DeviceSettingsFragment.this.requireContext(),
                                        !demoAllowed ? "Demo device enabled, close/open app to refresh" : "Demo device disabled",
                                        Toast.LENGTH_SHORT).show();
                            }
                            // No dialog is set in this case, so a version tap also reaches the log
                            // call below.
                            break;
                        }
                    case "friendlyname":
                        {
                            Object onlineMode = getViewModelOf(DeviceSettingsFragment.this).getOnlineMode().getValue();
                            if ((Boolean) onlineMode) {
                                return true;
                            }
                            DeviceStatePacket deviceState = DeviceStateSync.instance.getLastDeviceState();
                            TextInputDialogFragment2.TextInputDialogFactory companion = TextInputDialogFragment2.Companion;
                            String title = DeviceSettingsFragment.this.getString(R.string.ui_friendlyname);
                            String name;
                            // Prefills the dialog with the last reported device name, or with an
                            // empty string when no device state or name is known yet.
                            if (deviceState == null || (name = deviceState.name) == null) {
                                name = "";
                            }
                            dialog = TextInputDialogFragment2.TextInputDialogFactory.newInstance(companion, title, name,
                                    setting.getTag(), 20, 0, 16, null);
                            break;
                        }
                    default:
                        break;
                }
                // Any tag without a case, and the version case, leave dialog null and end in the
                // log line.
                if (dialog != null) {
                    dialog.show(DeviceSettingsFragment.this.getParentFragmentManager(), "tag_dialogfragment");
                } else {
                    Logger.INSTANCE.log("Missing dialog implementation for %s", setting.getTag());
                }
                return false;
            }
        };
        // ServiceFragment gets this listener from createServiceListener. Both callbacks rebuild
        // the list, because which items exist depends on the service state, and then refill the
        // values, since the rebuilt items start with the texts given in buildSettingsItems.
        connectionListener = new DeviceServiceClient.ServiceListener() {
            @Override
            public void onServiceState(int state, String address) {
                super.onServiceState(state, address);
                rebuildItems(DeviceSettingsFragment.this);
                refreshValues(DeviceSettingsFragment.this);
            }

            @Override
            public void onAddressesChanged(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
                super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress);
                rebuildItems(DeviceSettingsFragment.this);
                refreshValues(DeviceSettingsFragment.this);
            }
        };
        deviceStateListener = new DeviceStateSync.DeviceStateListener() {
            // Runs on the main thread. It clears refreshPending so the progress bar hides, and
            // skips the refresh when the view has been destroyed.
            private static void refreshAfterDeviceState(DeviceSettingsFragment fragment) {
                setPendingRefreshOf(fragment, false);
                if (fragment._binding != null) {
                    refreshValues(fragment);
                }
            }

            @Override
            public void onDeviceState(DeviceStatePacket deviceState) {
                Handler handler = getHandlerOf(DeviceSettingsFragment.this);
                DeviceSettingsFragment fragment = DeviceSettingsFragment.this;
                // Posting moves the refresh onto the main looper, whatever thread delivered the
                // device state.
                handler.post(() -> refreshAfterDeviceState(fragment));
            }
        };
    }

    /**
     * Static helpers through which the anonymous listeners and RefreshTask reach the fragment's
     * private members.
     */
    public static final void rebuildItems(DeviceSettingsFragment fragment) {
        fragment.buildSettingsItems();
    }

    public static final DeviceConnectionViewModel getViewModelOf(DeviceSettingsFragment fragment) {
        return fragment.getViewModel();
    }

    public static final Handler getHandlerOf(DeviceSettingsFragment fragment) {
        return fragment.getHandler();
    }

    public static final ArrayList getUnitOptionsOf(DeviceSettingsFragment fragment) {
        return fragment.getUnitOptions();
    }

    public static final int getVersionTapCountOf(DeviceSettingsFragment fragment) {
        return fragment.versionTapCount;
    }

    public static final void setVersionTapCountOf(DeviceSettingsFragment fragment, int count) {
        fragment.versionTapCount = count;
    }

    public static final void setPendingRefreshOf(DeviceSettingsFragment fragment, boolean refreshPending) {
        fragment.refreshPending = refreshPending;
    }

    public static final void refreshValues(DeviceSettingsFragment fragment) {
        fragment.updateItemValues();
    }

    /**
     * Creates a new item list in display order and replaces the adapter's items. Subtexts and
     * check states are filled afterwards by updateItemValues, so callers run the two as a pair.
     */
    private final void buildSettingsItems() {
        ArrayList items = new ArrayList<>();
        String unitsTitle = getString(R.string.ui_units);
        items.add(new SettingsAdapter.SettingsItem(unitsTitle, "", "units_type"));
        String clockTitle = getString(R.string.ui_systemclock);
        String clockSummary = getString(R.string.ui_solicitdeviceclock);
        items.add(new SettingsAdapter.SettingsItem(clockTitle, clockSummary, false, "sync_device_clock", true));
        // The 0x2 bit of the service state picks one of two groups. When it is clear, the
        // connection mode item is added. When it is set, the friendly name and PIN items are
        // added, plus the debug items if debug is enabled.
        if ((createServiceListener().getServiceState() & 2) == 0) {
            String onlineModeTitle = getString(R.string.ui_connectionmode);
            items.add(new SettingsAdapter.SettingsItem(onlineModeTitle, "", "isinonlinemode"));
        }
        String idleTitle = getString(R.string.ui_disconnectwhenidle);
        String idleSummary = getString(R.string.ui_disconnecttimeout, 5);
        items.add(new SettingsAdapter.SettingsItem(idleTitle, idleSummary, false, "disconnectwhenidle", true));
        if ((createServiceListener().getServiceState() & 2) > 0) {
            String friendlyNameTitle = getString(R.string.ui_friendlyname);
            SettingsAdapter.SettingsItem friendlyNameItem = new SettingsAdapter.SettingsItem(friendlyNameTitle, "", "friendlyname");
            // Both items are disabled while online mode is on; canClickItem refuses them in that
            // state as well.
            Object onlineMode = getViewModel().getOnlineMode().getValue();
            boolean isOnline = (Boolean) onlineMode;
            friendlyNameItem.setEnabled(!isOnline);
            items.add(friendlyNameItem);
            String devicePinTitle = getString(R.string.ui_devicepin);
            SettingsAdapter.SettingsItem devicePinItem = new SettingsAdapter.SettingsItem(devicePinTitle, "", "devicepin");
            devicePinItem.setEnabled(!isOnline);
            items.add(devicePinItem);
            ByteUtils byteUtils = ByteUtils.INSTANCE;
            Context context = requireContext();
            if (byteUtils.isDebugEnabled(context)) {
                // A checkbox item (the adapter's default for the last argument).
                items.add(new SettingsAdapter.SettingsItem("Display all signals", "", false, "debug_display_all_signals", true));
                items.add(new SettingsAdapter.SettingsItem("Parser stats", "", "debug_dumpstats"));
                items.add(new SettingsAdapter.SettingsItem("SETUP.INI", "", "debug_dumpsetup"));
                items.add(new SettingsAdapter.SettingsItem("Serial ports", "", "debug_dumpspp"));
                items.add(new SettingsAdapter.SettingsItem("Signals overview", "", "debug_dumpsignals"));
            }
        }
        // The log browser opens only over the device list
        if (requireActivity() instanceof DeviceListActivity) {
            items.add(new SettingsAdapter.SettingsItem("Debug log", "", "debug_file"));
        }
        items.add(new SettingsAdapter.SettingsItem("Noxturnal App", "", "version"));
        items.add(new SettingsAdapter.SettingsItem("", "", R.drawable.nox_medical_logo_img, "nox_medical_logo_img"));
        items.add(new SettingsAdapter.SettingsItem("Example Devices Ltd.", "Example Street 1\n000 Example City\nExample Country",
                "nox_medical_address"));
        String udiTitle = getString(R.string.ui_udi);
        items.add(new SettingsAdapter.SettingsItem(udiTitle, "", "udi"));
        String ossTitle = getString(R.string.ui_opensourcesofwlib);
        items.add(new SettingsAdapter.SettingsItem(ossTitle, "", "oss"));
        items.add(new SettingsAdapter.SettingsItem("", "2797", R.drawable.ce_logo_img, "ce_logo_img"));
        getSettingsAdapter().setItems(items);
    }

    /**
     * Returns a single empty line when either parser is missing. Otherwise it lists per-type
     * packet counts and the resync count for the command and data parsers, then the ids of all
     * known channels. Examples are "[CMD] Type 0x1A count: 5" and "0x10, 0x11".
     */
    private final String[] buildDebugDumpStats() {
        ArrayList<String> lines = new ArrayList<>();
        SessionManager sessionManager = SessionManager.instance;
        PacketStreamParser cmdParser = sessionManager.getCmdParser();
        if (cmdParser == null) {
            return new String[]{""};
        }
        PacketStreamParser dataParser = sessionManager.getDataParser();
        if (dataParser == null) {
            return new String[]{""};
        }
        lines.add("Packet count for CMD channel:");
        for (PacketStreamParser.ChannelCount channelCount : cmdParser.getPacketCounts()) {
            String line = String.format(Locale.US, "[CMD] Type 0x%X count: %d", channelCount.packetType, channelCount.count);
            lines.add(line);
        }
        String cmdErrors = String.format(Locale.US, "[CMD] Parser error count: %d", cmdParser.getResyncs());
        lines.add(cmdErrors);
        // These entries become blank lines once updateItemValues joins the lines with newlines.
        lines.add("\n");
        lines.add("Packet count for DATA channel:");
        for (PacketStreamParser.ChannelCount channelCount : dataParser.getPacketCounts()) {
            String line = String.format(Locale.US, "[DATA] Type 0x%X count: %d", channelCount.packetType, channelCount.count);
            lines.add(line);
        }
        String dataErrors = String.format(Locale.US, "[DATA] Parser error count: %d", dataParser.getResyncs());
        lines.add(dataErrors);
        lines.add("\n");
        lines.add("Got channel info for following channels:");
        List channels = SignalManager.instance.getAllChannels();
        String[] channelIds = new String[channels.size()];
        int size = channels.size();
        for (int i = 0; i < size; i++) {
            // Each channel id is written in hex, e.g. 16 becomes 0x10. The array keeps the order
            // of getAllChannels.
            String channelId = String.format("0x%X", ((Channel) channels.get(i)).getChannelId());
            channelIds[i] = channelId;
        }
        String joined = String.format("%s", TextUtils.join(", ", channelIds));
        lines.add(joined);
        return lines.toArray(new String[0]);
    }

    /**
     * The file is requested in onResume. Until it is cached, the item shows "No config!".
     */
    private final String readSetupIni() {
        byte[] content = FileTransferCache.instance.readFile("SETUP.INI");
        return content != null ? new String(content, Charsets.UTF_8) : "No config!";
    }

    /**
     * Writes a header per channel, one line per sample series, then a separator, all joined with
     * newlines. A quality of -1 prints as N/A.
     */
    private final String buildSignalsDump() {
        List channels = SignalManager.instance.getAllChannels();
        ArrayList lines = new ArrayList<>();
        for (Channel channel : (List<Channel>) channels) {
            SampleSeriesList timestamps = channel.getSamples();
            int sessions = timestamps.getCount();
            int quality = channel.getQuality();
            String header = String.format(Locale.US, "%s (Id: %d) - %s (type: %s), qual: %s",
                    channel.getUnit(), channel.getChannelId(), channel.getLabel(), channel.getSignalType(),
                    quality == -1 ? "N/A" : String.valueOf(quality));
            lines.add(header);
            for (int i = 0; i < sessions; i++) {
                SampleSeries timestamp = timestamps.getSeries(i);
                DateFormat format = DeviceSettingsFragment.timeFormat;
                // Start and end values are divided by 1000 before being used as Date milliseconds,
                // then shown with timeFormat.
                String start = format.format(new Date(timestamp.getStartTime() / 1000L));
                String end = format.format(new Date(timestamp.getEndTime() / 1000L));
                String session = String.format(Locale.US,
                        "Sess %d; lock: %s, start: %s, stop: %s, drift: %.2f, samplingRate: %.2f, tstamps: %d",
                        i, timestamp.isLocked() ? "yes" : "no", start, end,
                        timestamp.getRateCorrection(), timestamp.getSampleRate(), timestamp.getTimestampCount());
                lines.add(session);
            }
            // A channel without any series gets a note line instead, so each header is still
            // followed by at least one line before the separator.
            if (sessions == 0) {
                lines.add("No sessions, missing timestamp?");
            }
            lines.add("------------------------------------------------------");
        }
        return TextUtils.join("\n", lines);
    }

    /**
     * Builds one line per registered device id. Ids without a config give null entries, which
     * filterNotNull drops before joining with newlines; a limit of -1 means the result is not
     * truncated.
     */
    private final String buildSerialPortsDump() {
        int[] deviceIds = DeviceRegistry.instance.getDeviceIds();
        Collection lines = new ArrayList<>(deviceIds.length);
        for (int deviceId : deviceIds) {
            DeviceRegistry registry = DeviceRegistry.instance;
            DeviceConfig device = registry.getDeviceConfig(deviceId);
            String line;
            if (device != null) {
                String deviceType = device.deviceType;
                // Example: a data type of 5 prints as 0x05, and conn shows the registry's
                // connection state for the device type.
                line = String.format(Locale.US, "%s: channelId: %d, datatype: 0x%02X, type: %s, conn: %b",
                        device.name, device.channelId, device.dataType, deviceType, registry.isConnected(deviceType));
            } else {
                line = null;
            }
            lines.add(line);
        }
        return CollectionsKt.joinToString(CollectionsKt.filterNotNull(lines), "\n", "", "", -1, "...", null);
    }

    /**
     * Non-null only between onCreateView and onDestroyView, which clears it.
     */
    private final DeviceSettingsBinding getBinding() {
        return this._binding;
    }

    private final SettingsAdapter getSettingsAdapter() {
        return (SettingsAdapter) this.settingsAdapter$delegate.getValue();
    }

    private final DeviceConnectionViewModel getViewModel() {
        return (DeviceConnectionViewModel) this.viewModel$delegate.getValue();
    }

    private final Handler getHandler() {
        return (Handler) this.mainHandler$delegate.getValue();
    }

    private final ArrayList getUnitOptions() {
        return (ArrayList) this.unitOptions$delegate.getValue();
    }

    /**
     * Runs from the lazy delegate on first use, after attachment, wiring the adapter to
     * settingsListener.
     */
    private static final SettingsAdapter createSettingsAdapter(DeviceSettingsFragment fragment) {
        Context context = fragment.requireContext();
        SettingsAdapter.ItemListener listener = fragment.settingsListener;
        return new SettingsAdapter(context, listener);
    }

    private static final void onRadioDialogResult(DeviceSettingsFragment fragment, String requestKey, Bundle result) {
        fragment.applyDialogResult(result);
    }

    /**
     * Handles results posted under radioDialogPositiveClicked by reading "tag" and "position" from
     * the bundle. For units, position 0 stores metric and any other position stores imperial. For
     * the connection mode, ByteUtils stores position == 1 and the view model then re-reads the
     * mode. Other tags store nothing, but the values are still refreshed.
     */
    private final void applyDialogResult(Bundle result) {
        String tag = result.getString("tag");
        int position = result.getInt("position");
        Context context = requireContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        if ("units_type".equals(tag)) {
            editor.putString("units_type", position == 0 ? "metric" : "imperial");
        } else if ("isinonlinemode".equals(tag)) {
            ByteUtils byteUtils = ByteUtils.INSTANCE;
            byteUtils.putBoolean(requireContext(), "isinonlinemode", position == 1);
            getViewModel().refreshOnlineMode();
        }
        // The editor is applied on every path, including when nothing was put into it.
        editor.apply();
        updateItemValues();
    }

    private static final Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Index 0 is metric and index 1 imperial; the units dialog and applyDialogResult rely on this
     * order.
     */
    private static final ArrayList createUnitOptions(DeviceSettingsFragment fragment) {
        String[] names = new String[2];
        UnitConverter converter = UnitConverter.instance;
        names[0] = converter.getSystemName(fragment.requireContext(), "metric");
        names[1] = converter.getSystemName(fragment.requireContext(), "imperial");
        return CollectionsKt.arrayListOf(names);
    }

    /**
     * Fills subtexts and check states of the current items, then notifies the adapter. Items that
     * buildSettingsItems always adds are used without a null check. Items that depend on the
     * service state or the debug flag are null-checked, since they may be absent.
     */
    private final void updateItemValues() {
        View progressBar = this.progressBar;
        progressBar.setVisibility(refreshPending ? View.VISIBLE : View.GONE);
        SharedPreferences prefs = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SettingsAdapter.SettingsItem unitsItem = getSettingsAdapter().findItem("units_type");
        UnitConverter converter = UnitConverter.instance;
        Context context = requireContext();
        String unitsType = prefs.getString("units_type", "metric");
        String unitsName = converter.getSystemName(context, unitsType);
        unitsItem.setSubText(unitsName);
        try {
            // Example: version name 2.3.1-beta and version code 45 give "2.3.1-beta (45)".
            String versionName = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
            String versionText = String.format(Locale.US, "%s (%d)", versionName,
                    requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionCode);
            SettingsAdapter.SettingsItem versionItem = getSettingsAdapter().findItem("version");
            versionItem.setSubText(getString(R.string.ui_appversion, versionText));
            // The UDI carries the major, minor and patch numbers of the version name
            List versionParts = StringsKt.split((String) CollectionsKt.first(StringsKt.split(versionName, new String[]{"-"}, false, 0)),
                    new String[]{"."}, false, 0);
            SettingsAdapter.SettingsItem udiItem = getSettingsAdapter().findItem("udi");
            int major = Integer.parseInt((String) versionParts.get(0));
            int minor = Integer.parseInt((String) versionParts.get(1));
            int patch = Integer.parseInt((String) versionParts.get(2));
            String udi = String.format(Locale.US, "(01)15694311110019(8012)%02d%02d%02d", major, minor, patch);
            udiItem.setSubText(udi);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SettingsAdapter.SettingsItem friendlyNameItem = getSettingsAdapter().findItem("friendlyname");
        SettingsAdapter.SettingsItem devicePinItem = getSettingsAdapter().findItem("devicepin");
        SettingsAdapter.SettingsItem syncClockItem = getSettingsAdapter().findItem("sync_device_clock");
        // When unset, clock sync and disconnect-when-idle count as on, while online mode and
        // display-all-signals count as off.
        syncClockItem.setChecked(prefs.getBoolean("sync_device_clock", true));
        SettingsAdapter.SettingsItem onlineMode = getSettingsAdapter().findItem("isinonlinemode");
        if (onlineMode != null) {
            String modeName = getString(prefs.getBoolean("isinonlinemode", false) ? R.string.ui_onlinemode : R.string.ui_offlinemode);
            onlineMode.setSubText(modeName);
        }
        SettingsAdapter.SettingsItem idleDisc = getSettingsAdapter().findItem("disconnectwhenidle");
        idleDisc.setChecked(prefs.getBoolean("disconnectwhenidle", true));
        DeviceStatePacket deviceState = DeviceStateSync.instance.getLastDeviceState();
        if (friendlyNameItem != null && deviceState != null) {
            friendlyNameItem.setSubText(deviceState.name);
        }
        if (devicePinItem != null && deviceState != null) {
            // The 0x80 bit of the service state picks the text: set shows ui_pinset, clear shows
            // ui_pinnotset. The text is only updated once a device state exists.
            devicePinItem.setSubText(getString((createServiceListener().getServiceState() & 0x80) > 0 ? R.string.ui_pinset : R.string.ui_pinnotset));
        }
        SettingsAdapter.SettingsItem displayAllSignals = getSettingsAdapter().findItem("debug_display_all_signals");
        if (displayAllSignals != null) {
            displayAllSignals.setChecked(prefs.getBoolean("debug_display_all_signals", false));
        }
        // The debug dumps are rebuilt on every call, so while the debug items exist each refresh
        // recomputes them.
        SettingsAdapter.SettingsItem cmdAndData = getSettingsAdapter().findItem("debug_dumpstats");
        if (cmdAndData != null) {
            cmdAndData.setSubText(TextUtils.join("\n", buildDebugDumpStats()));
        }
        SettingsAdapter.SettingsItem setupIni = getSettingsAdapter().findItem("debug_dumpsetup");
        if (setupIni != null) {
            setupIni.setSubText(readSetupIni());
        }
        SettingsAdapter.SettingsItem spp = getSettingsAdapter().findItem("debug_dumpspp");
        if (spp != null) {
            spp.setSubText(buildSerialPortsDump());
        }
        SettingsAdapter.SettingsItem signals = getSettingsAdapter().findItem("debug_dumpsignals");
        if (signals != null) {
            signals.setSubText(buildSignalsDump());
        }
        getSettingsAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container; its root becomes the fragment's view.
        this._binding = DeviceSettingsBinding.inflate(inflater, container, false);
        FrameLayout root = getBinding().getRoot();
        return root;
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in onCreate. The two calls must stay paired.
        super.onDestroy();
        DeviceStateSync.instance.removeListener(this.deviceStateListener);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that device state refreshes arriving later skip the destroyed view.
        this._binding = null;
        super.onDestroyView();
    }

    @Override
    protected DeviceServiceClient.ServiceListener createServiceListener() {
        // Besides serving ServiceFragment, this listener is where buildSettingsItems and
        // updateItemValues read the current service state.
        return this.connectionListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().invalidateOptionsMenu();
        // Starts the 600 ms refresh loop. Each run of onResume posts a new task.
        getHandler().post(new RefreshTask());
        FileTransferCache.instance.requestFile(getServiceClient(), "SETUP.INI");
        this.versionTapCount = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the values each time the fragment starts. onViewCreated has already set
        // progressBar and built the items by then.
        updateItemValues();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // progressBar must be assigned before updateItemValues runs below.
        this.listView = getBinding().listView;
        this.progressBar = getBinding().progressBar;
        ListView listView = this.listView;
        listView.setAdapter(getSettingsAdapter());
        this.listView.setOnItemClickListener(getSettingsAdapter().getItemClickListener());
        // Items are built before their values are filled, because updateItemValues looks them up
        // by tag.
        buildSettingsItems();
        updateItemValues();
        DeviceSettingsFragment fragment = this;
        // With this fragment as lifecycle owner, results are delivered only while the fragment is
        // at least started.
        getParentFragmentManager().setFragmentResultListener("radioDialogPositiveClicked", this,
                (requestKey, result) -> onRadioDialogResult(fragment, requestKey, result));
    }

    @Override
    public void onTextEntered(int requestId, String tag, String text) {
        if ("friendlyname".equals(tag)) {
            // A name containing any non-ASCII character is refused with an alert that quotes it.
            // An accepted name is sent, and the progress bar stays visible until the device
            // reports new state.
            if (asciiPattern.matcher(text).matches()) {
                getServiceClient().setFriendlyName(text);
                this.refreshPending = true;
                updateItemValues();
            } else {
                AlertDialogFragment.Companion.newInstanceWithOptionalNegative(
                        getString(R.string.dialog_bad_name_title),
                        getString(R.string.dialog_bad_name_msg, text), 20, "alertfragmenttag_bad_nick", false
                ).show(getParentFragmentManager(), "tag_dialogfragment");
            }
        } else if ("devicepin".equals(tag)) {
            // The PIN is sent as entered, with no check and no progress indication.
            getServiceClient().changePin(text);
        }
    }

    /**
     * Cancelled input and the alert dialog buttons need no handling here.
     */
    @Override
    public void onTextCancelled(int requestId, String tag) {
    }

    @Override
    public void onPositiveClick(int requestId, String tag, Bundle bundle) {
    }

    @Override
    public void onNeutralClick(int requestId, String tag, Bundle bundle) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers the device state listener. onDestroy removes it again.
        super.onCreate(savedInstanceState);
        DeviceStateSync.instance.addListener(this.deviceStateListener);
    }

    @Override
    public void onNegativeClick(int requestId, String tag, Bundle bundle) {
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Refreshes, then schedules itself again 600 ms later. The loop ends the first time isResumed()
     * is false.
     */
    private final class RefreshTask implements Runnable {
        @Override
        public void run() {
            if (DeviceSettingsFragment.this.isResumed()) {
                refreshValues(DeviceSettingsFragment.this);
                // Re-posts this same instance, so each post from onResume keeps a single chain
                // running until isResumed() turns false.
                getHandlerOf(DeviceSettingsFragment.this).postDelayed(this, 600L);
            }
        }
    }
}
