/*
 * Shows a console's network configuration as a list of settings and turns each edit into a command
 * sent to that console. populateSettings builds the rows once, and onRequestFinished fills them
 * and sets which are enabled, using the last ConsoleStatus reply. The item listener either sends a
 * switch change at once or opens a text dialog, and onTextEntered turns the typed text into a
 * command. Every sendConsoleCommand call here needs both a last status and an auth token, and is
 * followed by setRequestPending(true) and a refresh. The view binding exists only between
 * onCreateView and onDestroyView.
 */
package ui.settings;

import com.talrorex.mobile.R;
import app.dialog.AlertDialogFragment;

import app.dialog.TextInputDialogFragment2;

import app.sensor.ConsoleStatus;
import app.sensor.NetworkSettings;
import app.sensor.Packet;

import app.device.DeviceStreamParser;
import app.device.IpRange;
import app.device.ByteUtils;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Locale;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import app.binding.ListPanelBinding;

import ui.adapters.SettingsAdapter;
import ui.adapters.SettingsAdapter.ItemListener;
import ui.adapters.SettingsAdapter.SettingsItem;

/**
 * Handles results from both text dialogs and alert dialogs; only the text results do any work, and
 * the alert callbacks are empty.
 */
public final class NetworkConfigFragment extends ConsoleRequestFragment implements TextInputDialogFragment2.TextInputDialogListener, AlertDialogFragment.AlertDialogListener {
   /**
    * Shared factory instance; callers create the fragment through factory.create().
    */
   public static final NetworkConfigFragment.Factory factory = new NetworkConfigFragment.Factory(null);
   /**
    * Set in onCreateView and cleared in onDestroyView. It is read through getBinding, which throws
    * while it is null, or null-checked directly in onRequestFinished.
    */
   private ListPanelBinding binding;
   /**
    * Answers two questions for the adapter: whether a switch may change state and whether a row
    * click is handled. Both answers depend on the last status, and switch changes also need the
    * auth token.
    */
   private final ItemListener settingsListener = new ItemListener() {
      @Override
      public boolean canToggleCheck(SettingsItem setting, boolean isChecked) {
         Intrinsics.checkNotNullParameter(setting, "setting");
         // A disabled row, a missing status or a missing token each refuse the switch change by
         // returning false, and nothing is sent.
         if (!setting.getEnabled()) {
            return false;
         } else {
            ConsoleStatus lastStatus = NetworkConfigFragment.this.getLastResponse();
            if (lastStatus == null) {
               return false;
            } else {
               String token = NetworkConfigFragment.this.getAuthToken();
               if (token == null) {
                  return false;
               } else {
                  NetworkSettings settingsTemp;
                  if (Intrinsics.areEqual(setting.getTag(), "is_dhcp_client")) {
                     // Builds a settings object from the last reported settings, changes only the
                     // DHCP client flag, and sends the whole object as JSON in a command 11
                     // packet. Every network-setting edit below uses this same command.
                     settingsTemp = NetworkSettings.copy$default(lastStatus.getNetworkSettings(), false, null, null, false, 0, 0, 0, null, null, 511, null);
                     settingsTemp.setDhcpClient(isChecked);
                     // A static address needs both an address and a mask. When either is empty, a
                     // fallback is filled in, and a toast tells the user the fallback address.
                     if (!isChecked) {
                        if (TextUtils.isEmpty(settingsTemp.getIpAddress())) {
                           settingsTemp.setIpAddress("192.168.101.10");
                           Toast.makeText(NetworkConfigFragment.this.requireContext(), NetworkConfigFragment.this.getString(R.string.console_static_ip_set, new Object[]{settingsTemp.getIpAddress()}), Toast.LENGTH_LONG).show();
                        }

                        if (TextUtils.isEmpty(settingsTemp.getSubnetMask())) {
                           settingsTemp.setSubnetMask("255.255.255.0");
                        }
                     }

                     NetworkConfigFragment.this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(11, settingsTemp.toJson(), NetworkConfigFragment.this.getUserType(), token));
                     // Marked pending before the onRequestFinished call below, so that the refresh
                     // keeps the second layout visible.
                     NetworkConfigFragment.this.setRequestPending(true);
                  } else if (Intrinsics.areEqual(setting.getTag(), "is_dhcp_server")) {
                     settingsTemp = NetworkSettings.copy$default(lastStatus.getNetworkSettings(), false, null, null, false, 0, 0, 0, null, null, 511, null);
                     settingsTemp.setDhcpServer(isChecked);
                     NetworkConfigFragment.this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(11, settingsTemp.toJson(), NetworkConfigFragment.this.getUserType(), token));
                     NetworkConfigFragment.this.setRequestPending(true);
                  }

                  // Runs for any enabled tag once a status and a token exist. Tags other than the
                  // two DHCP switches send nothing but still accept the change.
                  NetworkConfigFragment.this.onRequestFinished();
                  return true;
               }
            }
         }
      }

      @Override
      public boolean canClickItem(SettingsItem setting) {
         Intrinsics.checkNotNullParameter(setting, "setting");
         // A click on a disabled row is reported as handled, and no dialog opens.
         if (!setting.getEnabled()) {
            return true;
         } else {
            ConsoleStatus lastStatus = NetworkConfigFragment.this.getLastResponse();
            if (lastStatus == null) {
               return false;
            } else {
               // Each recognised tag opens a text dialog prefilled with the current value from the
               // last status. The setting's tag is handed to the dialog, and onTextEntered
               // dispatches on these same strings.
               String tag = setting.getTag();
               // Stays empty unless the first-IP case can work out an address.
               String firstIp = "";
               DialogFragment textDialog;
               switch (tag) {
                  case "license_update":
                     // The license code dialog always starts empty.
                     textDialog = TextInputDialogFragment2.Companion.newInstance(NetworkConfigFragment.this.getString(2131820701), "", setting.getTag(), 0, 131073);
                     break;
                  case "network_mask": {
                     TextInputDialogFragment2.TextInputDialogFactory dialogFactory = TextInputDialogFragment2.Companion;
                     String title = NetworkConfigFragment.this.getString(R.string.network_mask);
                     String mask = lastStatus.getNetworkSettings().getSubnetMask();
                     // A null mask is shown as an empty field.
                     textDialog = dialogFactory.newInstance(title, mask == null ? "" : mask, setting.getTag(), 0, InputType.TYPE_CLASS_PHONE);
                     break;
                  }
                  case "gateway_ip": {
                     TextInputDialogFragment2.TextInputDialogFactory dialogFactory = TextInputDialogFragment2.Companion;
                     String title = NetworkConfigFragment.this.getString(R.string.gateway);
                     String gateway = lastStatus.getNetworkSettings().getGateway();
                     textDialog = dialogFactory.newInstance(title, gateway == null ? "" : gateway, setting.getTag(), 0, InputType.TYPE_CLASS_PHONE);
                     break;
                  }
                  case "password":
                     // The password dialog starts empty, so the current password is not shown.
                     textDialog = TextInputDialogFragment2.TextInputDialogFactory.newInstance(TextInputDialogFragment2.Companion, NetworkConfigFragment.this.getString(R.string.new_password), "", setting.getTag(), 0, 0, 16, null);
                     break;
                  case "dhcp_server_lease_seconds":
                     // Numeric fields are prefilled with the current number converted to text.
                     textDialog = TextInputDialogFragment2.Companion.newInstance(NetworkConfigFragment.this.getString(R.string.dhcp_lease_seconds), String.valueOf(lastStatus.getNetworkSettings().getLeaseSeconds()), setting.getTag(), 0, InputType.TYPE_CLASS_PHONE);
                     break;
                  case "friendly_name":
                     textDialog = TextInputDialogFragment2.TextInputDialogFactory.newInstance(TextInputDialogFragment2.Companion, NetworkConfigFragment.this.getString(R.string.friendly_name), lastStatus.getFriendlyName(), setting.getTag(), 0, 0, 16, null);
                     break;
                  case "ip_address": {
                     TextInputDialogFragment2.TextInputDialogFactory dialogFactory = TextInputDialogFragment2.Companion;
                     String title = NetworkConfigFragment.this.getString(R.string.ip_address);
                     String ip = lastStatus.getNetworkSettings().getIpAddress();
                     textDialog = dialogFactory.newInstance(title, ip == null ? "" : ip, setting.getTag(), 0, InputType.TYPE_CLASS_PHONE);
                     break;
                  }
                  case "dhcp_server_first_ip_address": {
                     NetworkSettings settings = lastStatus.getNetworkSettings();
                     String ip = settings.getIpAddress();
                     String mask = settings.getSubnetMask();
                     // The stored pool offset is turned back into an address only when both the
                     // address and the mask are present. The network-address number plus the
                     // offset gives the first pool address: a network number of 1000 with offset
                     // 50 gives the address for 1050. Otherwise the field opens empty.
                     if (ip != null && ip.length() != 0 && mask != null && mask.length() != 0) {
                        IpRange.Companion utils = IpRange.Companion;
                        // first pool address = network address + pool offset
                        int networkStart = utils.addressToNumber(new IpRange(ip, mask).getNetworkAddress());
                        firstIp = utils.numberToAddress(settings.getPoolOffset() + networkStart);
                     }

                     textDialog = TextInputDialogFragment2.Companion.newInstance(NetworkConfigFragment.this.getString(R.string.dhcp_first_ip_address), firstIp, setting.getTag(), 0, InputType.TYPE_CLASS_PHONE);
                     break;
                  }
                  case "dhcp_server_pool_size":
                     textDialog = TextInputDialogFragment2.Companion.newInstance(NetworkConfigFragment.this.getString(R.string.dhcp_pool_size), String.valueOf(lastStatus.getNetworkSettings().getPoolSize()), setting.getTag(), 0, InputType.TYPE_CLASS_PHONE);
                     break;
                  // Tags without a dialog, such as the header and the two DHCP switches, are not
                  // handled as clicks.
                  default:
                     textDialog = null;
                     break;
               }

               if (textDialog != null) {
                  // All dialogs share one fragment-manager tag.
                  textDialog.show(NetworkConfigFragment.this.getParentFragmentManager(), "tag_dialogfragment_consoleconfig");
                  return true;
               } else {
                  return false;
               }
            }
         }
      }
   };

   /**
    * Builds the fixed list of rows in display order. It does nothing when the fragment is not
    * added, because getString needs an attached context. Values start blank and are filled by
    * onRequestFinished, which looks rows up by these tags and requires every one of them to exist.
    */
   private final void populateSettings() {
      if (this.isAdded()) {
         ArrayList<SettingsItem> topItems = new ArrayList<>();
         String title = this.getString(R.string.console_network_header);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "device_header"));
         title = this.getString(R.string.friendly_name);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "friendly_name"));
         title = this.getString(R.string.password);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "password"));
         title = this.getString(R.string.dhcp_client);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         // This row and the DHCP server row use the constructor that takes a checked flag,
         // starting false. Their tags are the two that canToggleCheck acts on.
         topItems.add(new SettingsItem(title, "", false, "is_dhcp_client", true));
         title = this.getString(R.string.ip_address);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "ip_address"));
         title = this.getString(R.string.network_mask);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "network_mask"));
         title = this.getString(R.string.gateway);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "gateway_ip"));
         title = this.getString(R.string.dhcp_server);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", false, "is_dhcp_server", true));
         title = this.getString(R.string.dhcp_first_ip_address);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "dhcp_server_first_ip_address"));
         title = this.getString(R.string.dhcp_pool_size);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "dhcp_server_pool_size"));
         title = this.getString(R.string.dhcp_lease_time);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "dhcp_server_lease_seconds"));
         title = this.getString(2131820702);
         Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
         topItems.add(new SettingsItem(title, "", "license_update"));
         this.getListAdapter().setItems(topItems);
      }
   }

   /**
    * Non-null accessor for the binding; calling it before onCreateView or after onDestroyView
    * throws.
    */
   private final ListPanelBinding getBinding() {
      ListPanelBinding current = this.binding;
      Intrinsics.checkNotNull(current);
      return current;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // The superclass's view is ignored; the inflated list panel is returned instead.
      super.onCreateView(inflater, container, savedInstanceState);
      // Inflated without attaching to the container, because the fragment manager adds the
      // returned root itself.
      this.binding = ListPanelBinding.inflate(inflater, container, false);
      FrameLayout root = this.getBinding().getRoot();
      Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
      return root;
   }

   @Override
   public void onDestroyView() {
      // Detaches the adapter before dropping the binding, so the list view stops referring to it
      // once the view is gone.
      this.getBinding().listView.setAdapter(null);
      this.binding = null;
      super.onDestroyView();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      super.onViewCreated(view, savedInstanceState);
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
      SettingsAdapter.ItemListener listener = this.settingsListener;
      // A new adapter is made for each view, so it must be populated before onRequestFinished
      // looks up rows in it.
      this.setListAdapter(new SettingsAdapter(context, listener));
      this.getBinding().listView.setAdapter(this.getListAdapter());
      this.getBinding().listView.setOnItemClickListener(this.getListAdapter().getItemClickListener());
      this.populateSettings();
      // Fills the rows at once from any status already received.
      this.onRequestFinished();
   }

   @Override
   public void onTextEntered(int requestCode, String tag, String result) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(result, "result");
      // Nothing is sent without a last status. With a status but no token, the method returns
      // before the final refresh.
      ConsoleStatus lastStatus = this.getLastResponse();
      if (lastStatus != null) {
         String token = this.getAuthToken();
         if (token == null) {
            return;
         }

         NetworkSettings settings;
         // Switches on hashCode, then confirms the tag with equals, so two strings with the same
         // hash cannot be mixed up. Unmatched tags fall through to the refresh.
         switch (tag.hashCode()) {
            case -758147449:
               if (!tag.equals("license_update")) {
                  break;
               }

               // The license text goes in its own JSON object under command 19, not through the
               // network settings object.
               JSONObject args = new JSONObject();

               try {
                  args.put("license_code", result);
                  this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(19, args, this.getUserType(), token));
                  this.setRequestPending(true);
               } catch (JSONException e) {
                  // A JSON failure only prints the stack trace; no command is sent and the pending
                  // flag is left unchanged.
                  e.printStackTrace();
               }
               break;
            case -19688867:
               if (!tag.equals("network_mask")) {
                  break;
               }

               settings = NetworkSettings.copy$default(lastStatus.getNetworkSettings(), false, null, null, false, 0, 0, 0, null, null, 511, null);
               settings.setSubnetMask(result);
               this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(11, settings.toJson(), this.getUserType(), token));
               this.setRequestPending(true);
               break;
            case 25226111:
               if (tag.equals("devicepin")) {
                  // A PIN goes through sendPin, which does not mark a request pending.
                  this.getServiceClient().sendPin(result);
               }
               break;
            case 955798786:
               if (!tag.equals("gateway_ip")) {
                  break;
               }

               settings = NetworkSettings.copy$default(lastStatus.getNetworkSettings(), false, null, null, false, 0, 0, 0, null, null, 511, null);
               // The gateway text passes through ByteUtils.parseIp before it is stored in the
               // settings.
               settings.setGateway(ByteUtils.parseIp(result));
               this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(11, settings.toJson(), this.getUserType(), token));
               this.setRequestPending(true);
               break;
            case 1216985755:
               if (!tag.equals("password")) {
                  break;
               }

               args = new JSONObject();

               try {
                  // The password is hashed before sending. The same hash goes in the command 12
                  // packet and, when a console address is known, into the credentials saved for
                  // that address.
                  String hashedPass = DeviceStreamParser.instance.hashPassword(result);
                  args.put("password", hashedPass);
                  this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(12, args, this.getUserType(), token));
                  String address = this.createServiceListener().getConsoleAddress();
                  // With no known console address the credentials are not saved, but the command
                  // has already been sent.
                  if (address != null) {
                     Context context = this.requireContext();
                     Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
                     ByteUtils.saveCredentials(context, hashedPass, address);
                  }

                  this.setRequestPending(true);
               } catch (JSONException e) {
                  e.printStackTrace();
               }
               break;
            case 1236334892:
               if (!tag.equals("dhcp_server_lease_seconds")) {
                  break;
               }

               settings = NetworkSettings.copy$default(lastStatus.getNetworkSettings(), false, null, null, false, 0, 0, 0, null, null, 511, null);

               try {
                  // Non-numeric text, or a value outside int range, throws NumberFormatException
                  // before anything is sent.
                  settings.setLeaseSeconds(Integer.parseInt(result));
                  this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(11, settings.toJson(), this.getUserType(), token));
                  this.setRequestPending(true);
               } catch (NumberFormatException e) {
                  // The alert is shown only while the fragment is resumed, since committing a
                  // dialog fragment after its state is saved can throw.
                  if (this.isResumed()) {
                     AlertDialogFragment.Companion.newInstanceWithOptionalNegative(this.getString(R.string.invalid_input_title), this.getString(R.string.invalid_number), -1, "dialogtag_invalid_input", false).show(this.getParentFragmentManager(), "dialogtag_invalid_input");
                  }
               }
               break;
            case 1451097503:
               if (!tag.equals("friendly_name")) {
                  break;
               }

               // The friendly name is not part of the network settings; it is sent alone in
               // command 10.
               JSONObject args2 = new JSONObject();

               try {
                  args2.put("friendly_name", result);
                  this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(10, args2, this.getUserType(), token));
                  this.setRequestPending(true);
               } catch (JSONException e) {
                  e.printStackTrace();
               }
               break;
            case 1480014044:
               if (!tag.equals("ip_address")) {
                  break;
               }

               settings = NetworkSettings.copy$default(lastStatus.getNetworkSettings(), false, null, null, false, 0, 0, 0, null, null, 511, null);
               settings.setIpAddress(result);
               this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(11, settings.toJson(), this.getUserType(), token));
               this.setRequestPending(true);
               break;
            case 1503721721:
               if (!tag.equals("dhcp_server_first_ip_address")) {
                  break;
               }

               settings = NetworkSettings.copy$default(lastStatus.getNetworkSettings(), false, null, null, false, 0, 0, 0, null, null, 511, null);
               // Only text that matches the platform IP pattern is converted. The offset starts at
               // -1, so a missing address or mask also leads to the invalid-input alert.
               if (Patterns.IP_ADDRESS.matcher(result).matches()) {
                  String mask = settings.getSubnetMask();
                  int offset = -1;
                  String myIP = settings.getIpAddress();
                  if (myIP != null && myIP.length() != 0 && mask != null && mask.length() != 0) {
                     // pool offset = entered address - network address
                     IpRange rangeFirstIP = new IpRange(myIP, mask);
                     int networkStart = IpRange.Companion.addressToNumber(rangeFirstIP.getNetworkAddress());
                     // A network-address number of 1000 and an entered-address number of 1050 give
                     // offset 50. An entered address numbered below the network start gives a
                     // negative offset, which the check below rejects.
                     offset = IpRange.Companion.addressToNumber(result) - networkStart;
                  }

                  if (offset >= 0) {
                     settings.setPoolOffset(offset);
                     this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(11, settings.toJson(), this.getUserType(), token));
                     this.setRequestPending(true);
                     // Breaking here skips the alert; every other path through this case shows it.
                     break;
                  }
               }

               if (this.isResumed()) {
                  AlertDialogFragment.Companion.newInstanceWithOptionalNegative(this.getString(R.string.invalid_input_title), this.getString(R.string.invalid_first_ip), -1, "dialogtag_invalid_input", false).show(this.getParentFragmentManager(), "dialogtag_invalid_input");
               }
               break;
            case 1590755030:
               if (!tag.equals("dhcp_server_pool_size")) {
                  break;
               }

               settings = NetworkSettings.copy$default(lastStatus.getNetworkSettings(), false, null, null, false, 0, 0, 0, null, null, 511, null);

               try {
                  // Uses the same parse-then-alert handling as the lease seconds case.
                  settings.setPoolSize(Integer.parseInt(result));
                  this.getServiceClient().sendConsoleCommand(Packet.companion.createPacket(11, settings.toJson(), this.getUserType(), token));
                  this.setRequestPending(true);
               } catch (NumberFormatException e) {
                  if (this.isResumed()) {
                     AlertDialogFragment.Companion.newInstanceWithOptionalNegative(this.getString(R.string.invalid_input_title), this.getString(R.string.invalid_number), -1, "dialogtag_invalid_input", false).show(this.getParentFragmentManager(), "dialogtag_invalid_input");
                  }
               }
               break;
         }

         // Refreshes after every tag, handled or not, so a pending flag set above shows the second
         // layout.
         this.onRequestFinished();
      }
   }

   @Override
   public void onTextCancelled(int requestCode, String tag) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      // Cancelling only logs; nothing is sent and no refresh runs.
      Logger.log.log("textDialogNeutral");
   }

   @Override
   protected void onRequestFinished() {
      // Redraws every row from the last status and sets which rows can be edited. With no binding
      // it does nothing, so it can safely run after the view is gone. Each findItem result is
      // null-checked and throws if populateSettings has not added that row.
      if (this.binding != null) {
         ConsoleStatus it = this.getLastResponse();
         if (it != null) {
            SettingsItem friendlyName = this.getListAdapter().findItem("friendly_name");
            Intrinsics.checkNotNull(friendlyName);
            friendlyName.setSubText(it.getFriendlyName());
            CharSequence token = this.getAuthToken();
            if (token != null) {
               SettingsItem password = this.getListAdapter().findItem("password");
               Intrinsics.checkNotNull(password);
               // An empty token shows "not set"; a null token leaves the row blank instead.
               String passwordState = this.getString(token.length() == 0 ? R.string.password_not_set : R.string.password_set);
               Intrinsics.checkNotNullExpressionValue(passwordState, "getString(...)");
               password.setSubText(passwordState);
            } else {
               SettingsItem password = this.getListAdapter().findItem("password");
               Intrinsics.checkNotNull(password);
               password.setSubText("");
            }

            SettingsItem ipAddress = this.getListAdapter().findItem("ip_address");
            Intrinsics.checkNotNull(ipAddress);
            SettingsItem networkMask = this.getListAdapter().findItem("network_mask");
            Intrinsics.checkNotNull(networkMask);
            SettingsItem gateway = this.getListAdapter().findItem("gateway_ip");
            Intrinsics.checkNotNull(gateway);
            SettingsItem dhcpClient = this.getListAdapter().findItem("is_dhcp_client");
            Intrinsics.checkNotNull(dhcpClient);
            SettingsItem dhcpServer = this.getListAdapter().findItem("is_dhcp_server");
            Intrinsics.checkNotNull(dhcpServer);
            SettingsItem dhcpFirstIP = this.getListAdapter().findItem("dhcp_server_first_ip_address");
            Intrinsics.checkNotNull(dhcpFirstIP);
            SettingsItem dhcpPoolSize = this.getListAdapter().findItem("dhcp_server_pool_size");
            Intrinsics.checkNotNull(dhcpPoolSize);
            SettingsItem dhcpLease = this.getListAdapter().findItem("dhcp_server_lease_seconds");
            Intrinsics.checkNotNull(dhcpLease);
            NetworkSettings settings = it.getNetworkSettings();
            String ip = settings.getIpAddress();
            ipAddress.setSubText(ip == null ? "" : ip);
            String mask = settings.getSubnetMask();
            networkMask.setSubText(mask == null ? "" : mask);
            String gatewayIp = settings.getGateway();
            gateway.setSubText(gatewayIp == null ? "" : gatewayIp);
            String clientState;
            if (settings.isDhcpClient()) {
               clientState = this.getString(R.string.yes);
               Intrinsics.checkNotNullExpressionValue(clientState, "getString(...)");
            } else {
               clientState = this.getString(R.string.no);
               Intrinsics.checkNotNullExpressionValue(clientState, "getString(...)");
            }

            dhcpClient.setSubText(clientState);
            dhcpClient.setChecked(settings.isDhcpClient());
            String serverState;
            if (settings.isDhcpServer()) {
               serverState = this.getString(R.string.yes);
               Intrinsics.checkNotNullExpressionValue(serverState, "getString(...)");
            } else {
               serverState = this.getString(R.string.no);
               Intrinsics.checkNotNullExpressionValue(serverState, "getString(...)");
            }

            dhcpServer.setSubText(serverState);
            dhcpServer.setChecked(settings.isDhcpServer());
            // The first pool address is shown only when both the address and the mask are known.
            // It uses the same rule as the click handler: network address plus offset.
            if (ip == null || ip.length() == 0 || mask == null || mask.length() == 0) {
               dhcpFirstIP.setSubText("");
            } else {
               IpRange rangeDHCPFirst = new IpRange(ip, mask);
               // first pool address = network address + pool offset
               String firstIp = IpRange.Companion.numberToAddress(IpRange.Companion.addressToNumber(rangeDHCPFirst.getNetworkAddress()) + settings.getPoolOffset());
               dhcpFirstIP.setSubText(firstIp);
            }

            // Locale.US keeps the pool size in plain ASCII digits whatever the device locale.
            String poolSize = String.format(Locale.US, "%d", settings.getPoolSize());
            Intrinsics.checkNotNullExpressionValue(poolSize, "format(...)");
            dhcpPoolSize.setSubText(poolSize);
            Context context = this.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            dhcpLease.setSubText(ByteUtils.formatLeaseTime(context, settings.getLeaseSeconds()));
            // DHCP client mode disables the static address fields and the whole DHCP server group.
            // Otherwise the address fields and the server switch are enabled, and the three server
            // detail rows follow the server flag. The listener above refuses switch changes on
            // disabled rows and opens no dialog for clicks on them.
            if (settings.isDhcpClient()) {
               ipAddress.setEnabled(false);
               networkMask.setEnabled(false);
               gateway.setEnabled(false);
               dhcpServer.setEnabled(false);
               dhcpFirstIP.setEnabled(false);
               dhcpPoolSize.setEnabled(false);
               dhcpLease.setEnabled(false);
            } else {
               ipAddress.setEnabled(true);
               networkMask.setEnabled(true);
               gateway.setEnabled(true);
               dhcpServer.setEnabled(true);
               if (settings.isDhcpServer()) {
                  dhcpFirstIP.setEnabled(true);
                  dhcpPoolSize.setEnabled(true);
                  dhcpLease.setEnabled(true);
               } else {
                  dhcpFirstIP.setEnabled(false);
                  dhcpPoolSize.setEnabled(false);
                  dhcpLease.setEnabled(false);
               }
            }

            // The items were changed in place, so the adapter is told to redraw.
            this.getListAdapter().notifyDataSetChanged();
         }

         // The second layout stays visible while there is no status or a request is pending. The
         // first layout is shown only once both conditions clear.
         if (this.getLastResponse() != null && !this.isRequestPending()) {
            this.getBinding().secondLayout.setVisibility(View.GONE);
            this.getBinding().firstLayout.setVisibility(View.VISIBLE);
         } else {
            this.getBinding().secondLayout.setVisibility(View.VISIBLE);
         }

      }
   }

   /**
    * None of the alert callbacks act on the button pressed.
    */
   @Override
   public void onNeutralClick(int requestCode, String tag, Bundle data) {
      Intrinsics.checkNotNullParameter(tag, "tag");
   }

   @Override
   public void onPositiveClick(int requestCode, String tag, Bundle data) {
      Intrinsics.checkNotNullParameter(tag, "tag");
   }

   @Override
   public void onNegativeClick(int requestCode, String tag, Bundle data) {
      Intrinsics.checkNotNullParameter(tag, "tag");
   }

   /**
    * Holds the creation entry point, used through the static factory field.
    */
   public static final class Factory {
      public final NetworkConfigFragment create() {
         return new NetworkConfigFragment();
      }

      private Factory() {
      }

      /**
       * Public constructor whose marker argument is ignored; the static factory field is built
       * through it with null.
       */
      public Factory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
