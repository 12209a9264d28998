/*
 * Concrete trace screen: it inflates its layout through a view binding, hands the binding's trace
 * container, spinners and fit buttons to the parent fragment's setters, registers itself with a
 * hosting A1SessionActivity, and turns on auto-checking of newly appearing channels.
 */
package ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrorex.mobile.activities.A1SessionActivity;

import app.binding.TraceFragmentBinding;

import java.util.Objects;

public final class SessionTraceFragment extends TraceDisplayFragment {
	public static final Factory FACTORY = new Factory();
	private TraceFragmentBinding binding;

	/**
	 * Throws NullPointerException if called before onCreateView has set binding.
	 */
	private final TraceFragmentBinding getBinding() {
		TraceFragmentBinding current = this.binding;
		Objects.requireNonNull(current);
		return current;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.binding = TraceFragmentBinding.inflate(inflater, container, false);
		// These setters must run here, before the base onViewCreated and onStart read the views
		// through their getters.
		this.setSignalView(this.getBinding().signalView);
		this.setTimeSpinner(this.getBinding().timeSpinner);
		this.setSignalSpinner(this.getBinding().signalSpinner);
		this.setBtnAutofit(this.getBinding().btnAutofit);
		this.setBtnDefaultfit(this.getBinding().btnDefaultfit);
		RelativeLayout root = this.getBinding().getRoot();
		return root;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		A1SessionActivity activity;
		if (context instanceof A1SessionActivity) {
			activity = (A1SessionActivity) context;
		} else {
			activity = null;
		}
		// Registration happens only when the host is an A1SessionActivity; any other host skips
		// it.
		if (activity != null) {
			activity.putFragment(4, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With this on, channels that appear in later polls get checked automatically unless
		// states were restored from a saved bundle.
		this.setAutoAddNewSignals(true);
	}

	public static final class Factory {
		public final SessionTraceFragment create() {
			return new SessionTraceFragment();
		}

		private Factory() {

		}

	}
}
