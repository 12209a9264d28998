/*
 * Shows a read-only list of console details: a header row followed by labelled rows whose subtexts
 * are filled from the last console response. onCreateView inflates the binding, and onViewCreated
 * then creates the adapter, attaches it to listView, builds the rows in populateItems and calls
 * onRequestFinished at once. Rows are identified by string keys: populateItems creates each key
 * and onRequestFinished looks each one up again, so the two lists must match. The binding exists
 * only between onCreateView and onDestroyView, and onRequestFinished returns early outside that
 * window.
 */
package ui.settings;

import com.talrorex.mobile.R;
import app.binding.ListPanelBinding;
import app.device.ByteUtils;
import app.device.IpRange;
import app.sensor.ConsoleStatus;
import app.sensor.LicenseSettings;
import app.sensor.NetworkSettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Locale;

import ui.adapters.SettingsAdapter;

public final class DeviceInfoFragment extends ConsoleRequestFragment {
    /**
     * Static entry point whose newInstance builds the fragment with no arguments bundle.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Non-null only while the view exists; it is set in onCreateView and cleared in onDestroyView.
     */
    private ListPanelBinding binding;

    /**
     * Rebuilds the full row list in display order. Each data row starts with an empty subtext and
     * carries a key that onRequestFinished passes to findItem. The header row uses the
     * two-argument constructor with the key "device_header". Adding a row here without handling it
     * there, or renaming a key on only one side, makes the later findItem plus checkNotNull throw.
     */
    private final void populateItems() {
        ArrayList arrayList = new ArrayList();
        String headerLabel = getString(R.string.console_info_header);
        Intrinsics.checkNotNullExpressionValue(headerLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(headerLabel, "device_header"));
        String serialLabel = getString(R.string.console_serial_number);
        Intrinsics.checkNotNullExpressionValue(serialLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(serialLabel, "", "serialno"));
        String firmwareLabel = getString(R.string.console_firmware_version);
        Intrinsics.checkNotNullExpressionValue(firmwareLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(firmwareLabel, "", "firmware_version"));
        String hardwareLabel = getString(R.string.hardware_version);
        Intrinsics.checkNotNullExpressionValue(hardwareLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(hardwareLabel, "", "hardware_version"));
        String uptimeLabel = getString(R.string.uptime);
        Intrinsics.checkNotNullExpressionValue(uptimeLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(uptimeLabel, "", "uptime"));
        String friendlyNameLabel = getString(R.string.friendly_name);
        Intrinsics.checkNotNullExpressionValue(friendlyNameLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(friendlyNameLabel, "", "friendly_name"));
        String ipAddressLabel = getString(R.string.ip_address);
        Intrinsics.checkNotNullExpressionValue(ipAddressLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(ipAddressLabel, "", "ip_address"));
        String networkMaskLabel = getString(R.string.network_mask);
        Intrinsics.checkNotNullExpressionValue(networkMaskLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(networkMaskLabel, "", "network_mask"));
        String dhcpClientLabel = getString(R.string.dhcp_client);
        Intrinsics.checkNotNullExpressionValue(dhcpClientLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(dhcpClientLabel, "", "is_dhcp_client"));
        String dhcpServerLabel = getString(R.string.dhcp_server);
        Intrinsics.checkNotNullExpressionValue(dhcpServerLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(dhcpServerLabel, "", "is_dhcp_server"));
        String dhcpFirstIpLabel = getString(R.string.dhcp_first_ip_address);
        Intrinsics.checkNotNullExpressionValue(dhcpFirstIpLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(dhcpFirstIpLabel, "", "dhcp_server_first_ip_address"));
        String dhcpPoolSizeLabel = getString(R.string.dhcp_pool_size);
        Intrinsics.checkNotNullExpressionValue(dhcpPoolSizeLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(dhcpPoolSizeLabel, "", "dhcp_server_pool_size"));
        String dhcpLeaseLabel = getString(R.string.dhcp_lease_time);
        Intrinsics.checkNotNullExpressionValue(dhcpLeaseLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(dhcpLeaseLabel, "", "dhcp_server_lease_seconds"));
        String licensedFeaturesLabel = getString(2131820847);
        Intrinsics.checkNotNullExpressionValue(licensedFeaturesLabel, "getString(...)");
        arrayList.add(new SettingsAdapter.SettingsItem(licensedFeaturesLabel, "", "licensed_features"));
        // Replaces the adapter's contents with the new list instead of appending to it.
        getListAdapter().setItems(arrayList);
    }

    /**
     * Unwraps the nullable field and throws if called before onCreateView or after onDestroyView.
     */
    private final ListPanelBinding getBinding() {
        ListPanelBinding listPanelBinding = this.binding;
        Intrinsics.checkNotNull(listPanelBinding);
        return listPanelBinding;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        // The false argument leaves attaching the returned root to the fragment framework.
        this.binding = ListPanelBinding.inflate(layoutInflater, viewGroup, false);
        FrameLayout root = getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter while getBinding still works; clearing the field first would make
        // this call throw.
        getBinding().listView.setAdapter(null);
        this.binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        Context requireContext = requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        // A new adapter is created on every view creation, so rows from an earlier view are not
        // reused.
        setListAdapter(new SettingsAdapter(requireContext, null));
        getBinding().listView.setAdapter(getListAdapter());
        // Item clicks are delegated to a listener the adapter supplies.
        getBinding().listView.setOnItemClickListener(getListAdapter().getItemClickListener());
        populateItems();
        // Renders any response already held by the base class straight away. With no response,
        // only the visibility logic at the end runs.
        onRequestFinished();
    }

    @Override
    protected void onRequestFinished() {
        // A request can finish while no view exists; without this guard, getBinding would throw.
        if (this.binding == null) {
            return;
        }
        // Taken from the base class. When it is null, the rows keep their current subtexts.
        ConsoleStatus status = getLastResponse();
        if (status != null) {
            // The yes and no strings are loaded once and reused for the DHCP rows and every
            // licence line.
            String trueText = getString(R.string.yes);
            Intrinsics.checkNotNullExpressionValue(trueText, "getString(...)");
            String falseText = getString(R.string.no);
            Intrinsics.checkNotNullExpressionValue(falseText, "getString(...)");
            // Each lookup is checked with checkNotNull, so a key missing from populateItems throws
            // here.
            SettingsAdapter.SettingsItem serialItem = getListAdapter().findItem("serialno");
            Intrinsics.checkNotNull(serialItem);
            serialItem.setSubText(status.getSerialNo());
            SettingsAdapter.SettingsItem firmwareItem = getListAdapter().findItem("firmware_version");
            Intrinsics.checkNotNull(firmwareItem);
            // Firmware version "1.2.3" with build id 45 becomes "1.2.3 (45)". Locale.US keeps the
            // digits ASCII whatever the device locale is.
            String versionText = String.format(Locale.US, "%s (%d)", status.getFirmwareVersion(), Integer.valueOf(status.getBuildId()));
            Intrinsics.checkNotNullExpressionValue(versionText, "format(...)");
            firmwareItem.setSubText(versionText);
            SettingsAdapter.SettingsItem hardwareItem = getListAdapter().findItem("hardware_version");
            Intrinsics.checkNotNull(hardwareItem);
            // Board revision 3 and assembly revision 1 give "B:3/A:1".
            String revisionText = String.format(Locale.US, "B:%d/A:%d", Integer.valueOf(status.getBoardRevision()), Integer.valueOf(status.getAssemblyRevision()));
            Intrinsics.checkNotNullExpressionValue(revisionText, "format(...)");
            hardwareItem.setSubText(revisionText);
            SettingsAdapter.SettingsItem uptimeItem = getListAdapter().findItem("uptime");
            Intrinsics.checkNotNull(uptimeItem);
            Context requireContext = requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
            // The uptime is cast to int before it is passed to the shared duration formatter.
            uptimeItem.setSubText(ByteUtils.formatDuration(requireContext, (int) status.getUptime()));
            SettingsAdapter.SettingsItem nameItem = getListAdapter().findItem("friendly_name");
            Intrinsics.checkNotNull(nameItem);
            nameItem.setSubText(status.getFriendlyName());
            SettingsAdapter.SettingsItem ipItem = getListAdapter().findItem("ip_address");
            Intrinsics.checkNotNull(ipItem);
            SettingsAdapter.SettingsItem maskItem = getListAdapter().findItem("network_mask");
            Intrinsics.checkNotNull(maskItem);
            SettingsAdapter.SettingsItem dhcpClientItem = getListAdapter().findItem("is_dhcp_client");
            Intrinsics.checkNotNull(dhcpClientItem);
            SettingsAdapter.SettingsItem dhcpServerItem = getListAdapter().findItem("is_dhcp_server");
            Intrinsics.checkNotNull(dhcpServerItem);
            SettingsAdapter.SettingsItem poolStartItem = getListAdapter().findItem("dhcp_server_first_ip_address");
            Intrinsics.checkNotNull(poolStartItem);
            SettingsAdapter.SettingsItem poolSizeItem = getListAdapter().findItem("dhcp_server_pool_size");
            Intrinsics.checkNotNull(poolSizeItem);
            SettingsAdapter.SettingsItem leaseItem = getListAdapter().findItem("dhcp_server_lease_seconds");
            Intrinsics.checkNotNull(leaseItem);
            // The row that receives the multi-line licence summary built further down.
            SettingsAdapter.SettingsItem findItem13 = getListAdapter().findItem("licensed_features");
            Intrinsics.checkNotNull(findItem13);
            NetworkSettings networkSettings = status.getNetworkSettings();
            LicenseSettings licenseSettings = status.getLicenseSettings();
            String ipAddress = networkSettings.getIpAddress();
            // A missing address or mask is shown as an empty subtext instead of null.
            ipItem.setSubText(ipAddress == null ? "" : ipAddress);
            String subnetMask = networkSettings.getSubnetMask();
            maskItem.setSubText(subnetMask == null ? "" : subnetMask);
            // Boolean flags are shown through the localized yes and no strings.
            dhcpClientItem.setSubText(networkSettings.isDhcpClient() ? trueText : falseText);
            dhcpServerItem.setSubText(networkSettings.isDhcpServer() ? trueText : falseText);
            // The pool start needs both the address and the mask. If either is null or empty, no
            // IpRange is built.
            if (!(ipAddress == null || ipAddress.length() == 0) && !(subnetMask == null || subnetMask.length() == 0)) {
                IpRange ipRange = new IpRange(ipAddress, subnetMask);
                IpRange.Companion ipCompanion = IpRange.Companion;
                // first DHCP address = network address + configured pool offset
                poolStartItem.setSubText(ipCompanion.numberToAddress(ipCompanion.addressToNumber(ipRange.getNetworkAddress()) + networkSettings.getPoolOffset()));
            } else {
                // Clears the row so a value derived from an earlier response does not stay on
                // screen.
                poolStartItem.setSubText("");
            }
            // The pool size is shown as a plain decimal number with ASCII digits.
            String poolSizeText = String.format(Locale.US, "%d", Integer.valueOf(networkSettings.getPoolSize()));
            Intrinsics.checkNotNullExpressionValue(poolSizeText, "format(...)");
            poolSizeItem.setSubText(poolSizeText);
            Context context = requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            // Lease seconds use the same duration formatter as the uptime row.
            leaseItem.setSubText(ByteUtils.formatDuration(context, networkSettings.getLeaseSeconds()));
            // One line per licence flag, joined by "\n" with no trailing newline. The shared
            // channel string takes the channel number: getCh1 is shown as 1, and getCh12 as 12.
            findItem13.setSubText(new StringBuilder().append(getString(2131820622, licenseSettings.getUsb() ? trueText : falseText)).append("\n").append(getString(2131820617, licenseSettings.getBluetooth() ? trueText : falseText)).append("\n").append(getString(2131820621, licenseSettings.getSerial() ? trueText : falseText)).append("\n").append(getString(2131820620, licenseSettings.getPressure() ? trueText : falseText)).append("\n").append(getString(2131820619, licenseSettings.getLight() ? trueText : falseText)).append("\n").append(getString(2131820618, 1, (licenseSettings.getCh1() ? trueText : falseText))).append("\n").append(getString(2131820618, 2, (licenseSettings.getCh2() ? trueText : falseText))).append("\n").append(getString(2131820618, 3, (licenseSettings.getCh3() ? trueText : falseText))).append("\n").append(getString(2131820618, 4, (licenseSettings.getCh4() ? trueText : falseText))).append("\n").append(getString(2131820618, 5, (licenseSettings.getCh5() ? trueText : falseText))).append("\n").append(getString(2131820618, 6, (licenseSettings.getCh6() ? trueText : falseText))).append("\n").append(getString(2131820618, 7, (licenseSettings.getCh7() ? trueText : falseText))).append("\n").append(getString(2131820618, 8, (licenseSettings.getCh8() ? trueText : falseText))).append("\n").append(getString(2131820618, 9, (licenseSettings.getCh9() ? trueText : falseText))).append("\n").append(getString(2131820618, 10, (licenseSettings.getCh10() ? trueText : falseText))).append("\n").append(getString(2131820618, 11, (licenseSettings.getCh11() ? trueText : falseText))).append("\n").append(getString(2131820618, 12, (licenseSettings.getCh12() ? trueText : falseText))).toString());
            // setSubText changes the items in place, so the list has to be told to redraw. Without
            // this call, the visible rows keep their old text.
            getListAdapter().notifyDataSetChanged();
        }
        // secondLayout stays visible while there is no response or a request is still pending.
        // firstLayout is shown only once a response exists and nothing is pending. This branch
        // does not hide firstLayout.
        if (getLastResponse() == null || isRequestPending()) {
            // Returning here skips the lines below that hide secondLayout and show firstLayout.
            getBinding().secondLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Reached only when a response exists and no request is pending; both layouts are set
        // together.
        getBinding().secondLayout.setVisibility(View.GONE);
        getBinding().firstLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Holder for the static factory. The private constructor plus the marker-taking constructor
     * are how the static field at the top is created.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns a new fragment with no arguments set, so all of its content comes from the base
         * class's request state.
         */
        public final DeviceInfoFragment newInstance() {
            return new DeviceInfoFragment();
        }

        /**
         * The marker argument is ignored; the constructor only delegates to the private
         * no-argument one.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
