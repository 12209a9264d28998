/*
 * Polls a connected console for its status and reports command errors. onResume posts a request
 * one second later on the main looper; the request runnable needs a token for the console address,
 * marks the request pending, calls onRequestFinished and sends command 1. Replies arrive on
 * responseListener: a successful command 1 reply is parsed into lastResponse and clears the
 * pending flag, while nonzero codes are logged and, when resumed, shown in a dialog. Every
 * listener callback ends in onRequestFinished, so subclasses can redraw from getLastResponse and
 * isRequestPending.
 */
package ui.settings;

import app.device.ByteUtils;
import app.dialog.AlertDialogFragment;
import app.sensor.ConsoleStatus;
import app.sensor.Packet;
import app.serial.DeviceServiceClient;
import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.ConsoleConnectedActivity;
import logging.Logger;
import ui.adapters.SettingsAdapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConsoleRequestFragment extends ServiceFragment {
	public static final ConsoleCompanion COMPANION = new ConsoleCompanion();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ConsoleStatus lastResponse;
	private boolean requestPending;
	protected SettingsAdapter listAdapter;

	// Sends the status request, or retries later while no token is available
	private final Runnable scheduledRequest = () -> {
		String authToken = this.getAuthToken();
		if (authToken == null) {
			// With no token the runnable re-posts itself every second with no retry limit; only
			// onPause or a later scheduleRequest removes it.
			this.scheduleRequest();
			return;
		}

		// The pending flag is set before onRequestFinished so the subclass can show the waiting
		// state before the command goes out.
		this.requestPending = true;
		this.onRequestFinished();
		this.getServiceClient().sendConsoleCommand(
				Packet.companion.createPacket(1, new JSONObject(),
						getUserType(), authToken)
		);
	};

	protected final String getAuthToken() {
		// The address comes from responseListener, the listener this fragment hands to the
		// service; a null address yields no token.
		String address = this.createServiceListener().getConsoleAddress();
		if (address != null) {
			Context context = this.requireContext();
			return ByteUtils.getTokenForAddress(context, address);
		}
		return null;
	}

	protected final String getUserType() {
		return "user";
	}

	public ConsoleRequestFragment() {
		super();
	}

	@Override
	protected DeviceServiceClient.ServiceListener createServiceListener() {
		return this.responseListener;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.scheduleRequest();
		this.onRequestFinished();
	}

	@Override
	public void onPause() {
		// Removing the runnable stops both the delayed request and any token retry loop while
		// paused.
		this.mainHandler.removeCallbacks(this.scheduledRequest);
		super.onPause();
	}

	public final void scheduleRequest() {
		// Removing first keeps at most one queued request, and each call restarts the one second
		// delay.
		this.mainHandler.removeCallbacks(this.scheduledRequest);
		this.mainHandler.postDelayed(this.scheduledRequest, 1000L);
	}

	protected abstract void onRequestFinished();

	private final DeviceServiceClient.ServiceListener responseListener = new DeviceServiceClient.ServiceListener() {

		@Override
		public void onAddressesChanged(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
			super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress);
			ConsoleRequestFragment.this.onRequestFinished();
		}

		@Override
		public void onConsoleResponse(int requestID, int responseCode, JSONObject data) {
			// Only a successful reply to command 1 updates lastResponse and clears the pending
			// flag.
			if (requestID == 1 && responseCode == 0) {
				try {
					ConsoleRequestFragment.this.setLastResponse(ConsoleStatus.companion.fromJson(data));
				} catch (JSONException e) {
					// A parse failure keeps the previous lastResponse, but the pending flag below
					// is still cleared.
					e.printStackTrace();
				}

				ConsoleRequestFragment.this.setRequestPending(false);
			} else if (responseCode != 0) {
				Logger.log.error("Console request error, code: %d", responseCode);
			} else if (ConsoleRequestFragment.this.isResumed()) {
				FragmentActivity activity = ConsoleRequestFragment.this.getActivity();
				ConsoleConnectedActivity connectedActivity;
				if (activity instanceof ConsoleConnectedActivity) {
					connectedActivity = (ConsoleConnectedActivity) activity;
				} else {
					connectedActivity = null;
				}
				if (!connectedActivity.isConsoleBusy()) {
					ConsoleRequestFragment.this.scheduleRequest();
				}
			}

			Logger.log.debug("Just got console response, cmd: %d, resultcode: %d", requestID, responseCode);
			// Codes 0 and 13 show no dialog; any other code does, but only while resumed.
			if (responseCode != 0 && responseCode != 13) {
				if (ConsoleRequestFragment.this.isResumed()) {
					// Builds a string resource name from the code, for example code 5 gives
					// console_err_5; when no such string resolves, the generic unknown-error text
					// is kept.
					String key = String.format(Locale.US, "console_err_%d", responseCode);
					int identifier = ConsoleRequestFragment.this.getResources().getIdentifier(key, "string", ConsoleRequestFragment.this.requireContext().getPackageName());
					String message = ConsoleRequestFragment.this.getString(R.string.console_error_unknown);
					if (identifier > -1) {
						try {
							message = ConsoleRequestFragment.this.getString(identifier);
						} catch (Resources.NotFoundException e) {
						}
					}

					AlertDialogFragment.Companion.newInstanceWithOptionalNegative(ConsoleRequestFragment.this.getString(R.string.console_error_title), ConsoleRequestFragment.this.getString(R.string.console_error_message, responseCode, message), -1, "dialogtag_cmd_error", false).show(ConsoleRequestFragment.this.requireActivity().getSupportFragmentManager(), "dialogtag_cmd_error");
				}
			}

			// Runs after every reply, whatever its code, so subclasses refresh after errors too.
			ConsoleRequestFragment.this.onRequestFinished();
		}

		@Override
		public void onConsoleAddress(int state, String address) {
			super.onConsoleAddress(state, address);
			ConsoleRequestFragment.this.onRequestFinished();
		}
	};

	protected final ConsoleStatus getLastResponse() {
		return this.lastResponse;
	}

	protected final void setLastResponse(ConsoleStatus lastResponse) {
		this.lastResponse = lastResponse;
	}

	protected final boolean isRequestPending() {
		return this.requestPending;
	}

	protected final void setRequestPending(boolean requestPending) {
		this.requestPending = requestPending;
	}

	protected final SettingsAdapter getListAdapter() {
		return this.listAdapter;
	}

	protected final void setListAdapter(SettingsAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	public static final class ConsoleCompanion {
		private ConsoleCompanion() {

		}

	}
}
