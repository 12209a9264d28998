/*
 * Drives the live trace screen from two main-looper loops started in onResume. A 500 ms poll
 * compares lastUpdateTime with SignalManager's last channel time and, when the channel list really
 * changed, rebuilds the dropdown and the selected list; a 75 ms tick passes the selected channels,
 * zoom step and one-shot fit flags to the TraceContainer. The spinner, check and button listeners
 * only set fields that the tick or the filter reads. A subclass must hand over its views through
 * the setters before onViewCreated, and checked channel IDs survive recreation under the
 * checked_items bundle key.
 */
package ui.settings;

import app.device.SignalType;
import app.dialog.AdjustSignalDialog;
import app.sensor.Channel;
import app.serial.DeviceServiceClient;
import app.signal.SignalManager;
import app.signal.SignalScaling;
import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.views.SingleTraceView;
import com.talrorex.mobile.views.TraceContainer;
import com.talrorex.mobile.views.ZoomableCellListView;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import logging.Logger;
import ui.adapters.CheckGroupsSpinnerAdapter;
import ui.adapters.StringListAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Shows live traces for the checked channels. It rebuilds the grouped signal dropdown whenever the
 * channel list changes and redraws on a fixed tick. Checked state is a SparseBooleanArray keyed by
 * each channel's getChannelId() value.
 */
public class TraceDisplayFragment extends ServiceFragment implements A1SessionActivity.KeepAliveListener {
	/**
	 * Holds only the channel source; getSignalList delegates to SignalManager.collectSignal.
	 */
	public static final SignalListProvider FACTORY = new SignalListProvider();
	/**
	 * Replaced by a new list in filterSelectedSignals rather than changed in place; the tick reads
	 * it on every draw.
	 */
	private ArrayList<Channel> selectedSignals = new ArrayList<>();
	/**
	 * The list last accepted by the poll; compared with Objects.equals, so order and element
	 * equality both count as a change.
	 */
	private ArrayList<Channel> allSignals = new ArrayList<>();
	/**
	 * Set by onCreate from the bundle and consumed by the first poll that sees a changed list.
	 */
	private SparseBooleanArray savedCheckedSignals;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Created on first use, so requireContext() is not called while the fragment is being
	 * constructed.
	 */
	private final Lazy signalAdapterLazy = LazyKt.lazy(() -> createSignalAdapter(this));
	private final Lazy timeAdapterLazy = LazyKt.lazy(() -> createTimeAdapter(this));

	protected final boolean isDebugShowAll() {
		return this.showAllSignals;
	}

	/**
	 * Static wrapper so the poll reaches the channel source through FACTORY.
	 */
	protected static final ArrayList<Channel> getSignalList(boolean showAll) {
		return FACTORY.getSignalList(showAll);
	}

	/**
	 * Loaded from the debug_display_all_signals preference on each resume; true is passed as
	 * showAll to the channel source.
	 */
	private boolean showAllSignals;
	/**
	 * Both fit flags are one-shot: the click listener sets one, and the next tick passes it to
	 * showSignals and clears it.
	 */
	private boolean autofitRequested;
	private boolean defaultFitRequested;

	/**
	 * The check listener makes every check change in the dropdown refilter selectedSignals.
	 */
	private static final CheckGroupsSpinnerAdapter createSignalAdapter(TraceDisplayFragment self) {
		Context context = self.requireContext();
		return new CheckGroupsSpinnerAdapter(context, self.signalCheckListener);
	}

	/**
	 * Built from TraceContainer's zoom menu; its labels are later replaced through buildTimeLabels
	 * when the zoom step changes.
	 */
	private static final StringListAdapter createTimeAdapter(TraceDisplayFragment self) {
		TraceContainer.Companion zoomHelper = TraceContainer.Companion;
		Context context = self.requireContext();
		return zoomHelper.createZoomMenu(context);
	}

	private final CheckGroupsSpinnerAdapter getSignalAdapter() {
		return (CheckGroupsSpinnerAdapter)this.signalAdapterLazy.getValue();
	}

	private final StringListAdapter getTimeAdapter() {
		return (StringListAdapter)this.timeAdapterLazy.getValue();
	}

	/**
	 * These views stay null until a subclass calls the setters; onViewCreated, onStart, onStop,
	 * setKeepAlive and the tick all read them through the getters.
	 */
	protected Spinner timeSpinner;
	protected Spinner signalSpinner;
	protected TraceContainer signalView;
	protected ImageButton btnAutofit;
	protected ImageButton btnDefaultfit;

	protected final TraceContainer getSignalView() {
		return this.signalView;
	}

	protected final void setSignalView(TraceContainer signalView) {
		this.signalView = signalView;
	}

	protected final Spinner getSignalSpinner() {
		return this.signalSpinner;
	}

	protected final void setSignalSpinner(Spinner signalSpinner) {
		this.signalSpinner = signalSpinner;
	}

	protected final Spinner getTimeSpinner() {
		return this.timeSpinner;
	}

	protected final void setTimeSpinner(Spinner timeSpinner) {
		this.timeSpinner = timeSpinner;
	}

	/**
	 * Starts at zoom step 1, matching the time spinner's initial selection of position 1 in
	 * onViewCreated.
	 */
	private int zoomStep = TraceContainer.Companion.getZoomSteps()[1];

	/**
	 * With -1, the first poll that sees a channel time of 0 or more processes the list.
	 */
	private long lastUpdateTime = -1L;

	public final long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public final void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * Starting at -1 makes the first tick build the time labels, as long as zoomStep is not -1.
	 */
	private int appliedZoomStep = -1;

	protected final ImageButton getBtnAutofit() {
		return this.btnAutofit;
	}

	protected final void setBtnAutofit(ImageButton btnAutofit) {
		this.btnAutofit = btnAutofit;
	}

	protected final ImageButton getBtnDefaultfit() {
		return this.btnDefaultfit;
	}

	protected final void setBtnDefaultfit(ImageButton btnDefaultfit) {
		this.btnDefaultfit = btnDefaultfit;
	}

	/**
	 * Keeps, in input order, only channels whose getChannelId() key is checked. A key absent from
	 * the array reads as false, so unknown channels are dropped.
	 */
	private final void filterSelectedSignals(ArrayList<Channel> signals) {
		// The first call here creates the adapter if nothing used it yet, which needs an attached
		// context.
		SparseBooleanArray checkedStates = this.getSignalAdapter().getCheckedStates();
		Collection<Channel> checkedSignals = new ArrayList<>();
		Iterator<Channel> iterator = signals.iterator();
		while (iterator.hasNext()) {
			Channel signal = iterator.next();
			if (checkedStates.get(signal.getChannelId())) {
				checkedSignals.add(signal);
			}
		}

		// A new list is assigned, so a draw already holding the old reference keeps its own list.
		this.selectedSignals = new ArrayList<>(checkedSignals);
	}

	/**
	 * Groups channels under one parent item per signalType.mainType, created on the first channel
	 * of that main type and cached in parentLookup. Child tags come from the full SignalType, so a
	 * second channel with the same SignalType is logged and left out. Example: channels A and B
	 * both of type T give one parent and one child for A only, so B cannot be checked from the
	 * dropdown.
	 */
	private final void buildSignalDropdown(ArrayList<Channel> signals, SparseBooleanArray checked) {
		HashSet<Object> existingTags = new HashSet<>();
		ArrayList<CheckGroupsSpinnerAdapter.CheckGroupsItem> items = new ArrayList<>();
		Map<String, CheckGroupsSpinnerAdapter.CheckGroupsItem> parentLookup = new HashMap<>();
		Iterator<Channel> iterator = signals.iterator();
		while (iterator.hasNext()) {
			Channel signal = iterator.next();
			SignalType signalType = signal.getSignalType();
			String tag = String.format("%s**parent", signalType.mainType);
			String childTag = String.format("%s**child", signalType);
			CheckGroupsSpinnerAdapter.CheckGroupsItem parent = parentLookup.get(tag);
			if (parent == null) {
				Context context = this.requireContext();
				String displayName = SignalType.companion.getDisplayName(context, signalType.mainType);
				// Parents carry -1 in place of a channel ID.
				parent = new CheckGroupsSpinnerAdapter.CheckGroupsItem(displayName, tag, null, true, -1);
				if (!existingTags.contains(parent.getTag())) {
					items.add(parent);
					existingTags.add(parent.getTag());
				} else {
					CheckGroupsSpinnerAdapter.CheckGroupsItem grandParent = parent.getParent();
					Logger.log.error("Tried to add duplicate signal type %s to dropdown list, ignoring",
							grandParent != null ? grandParent.getTag() : null);
				}

				parentLookup.put(tag, parent);
			}

			CheckGroupsSpinnerAdapter.CheckGroupsItem item = new CheckGroupsSpinnerAdapter.CheckGroupsItem(signal.getLabel(), childTag, parent, true, signal.getChannelId());
			if (!existingTags.contains(item.getTag())) {
				items.add(item);
				existingTags.add(item.getTag());
				continue;
			}
			Logger.log.error("Tried to add duplicate signal type %s to dropdown list, ignoring", item.getTag());
		}

		// Items go in before the checked states, and filterSelectedSignals must run afterwards
		// since it reads the adapter's states.
		this.getSignalAdapter().setItems(items);
		this.getSignalAdapter().setCheckedStates(checked);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checks every 500 ms whether the channel list has changed
		Runnable signalPoll = new Runnable() {
			@Override
			public void run() {
				// Once isResumed() is false the poll is not re-posted, so it stops until onResume runs
				// again.
				if (!TraceDisplayFragment.this.isResumed()) {
					return;
				}
				// Skips all work until SignalManager reports a newer channel time than the last
				// one handled.
				if (TraceDisplayFragment.this.getLastUpdateTime() < SignalManager.instance.getLastChannelTime()) {
					ArrayList<Channel> signals = TraceDisplayFragment.getSignalList(TraceDisplayFragment.this.isDebugShowAll());
					// An equal list only advances lastUpdateTime below, leaving checks and
					// selection untouched.
					if (!Objects.equals(signals, TraceDisplayFragment.this.allSignals)) {
						// Defaults are applied only for channels not yet set, before the dropdown
						// and trace view see the list.
						SignalScaling.instance.applyDefaultsToUnset(signals);
						SparseBooleanArray checked = TraceDisplayFragment.this.getSignalAdapter().getCheckedStates();
						// States restored in onCreate win once and are then cleared, so later list
						// changes start from the adapter's current states.
						SparseBooleanArray saved = TraceDisplayFragment.this.savedCheckedSignals;
						if (saved != null) {
							TraceDisplayFragment.this.savedCheckedSignals = null;
							checked = saved;
						} else if (TraceDisplayFragment.this.isAutoAddNewSignals()) {
							// Channels missing from the previous list are checked, and earlier
							// channels keep their state. Example: previous {A, B}, now {A, B, C}
							// checks C only. On the first change allSignals is empty, so every
							// channel gets checked.
							HashSet<Channel> previousSignals = CollectionsKt.toHashSet(TraceDisplayFragment.this.allSignals);
							Iterator<Channel> iterator = CollectionsKt.toHashSet(signals).iterator();
							while (iterator.hasNext()) {
								Channel signal = iterator.next();
								if (!previousSignals.contains(signal)) {
									checked.put(signal.getChannelId(), true);
								}
							}

							Logger.log.debug("Adding new signals, %d checked", checked.size());
						}

						// The order matters: the dropdown receives the merged states first, then
						// filtering reads them back from the adapter.
						TraceDisplayFragment.this.allSignals = signals;
						TraceDisplayFragment.this.buildSignalDropdown(signals, checked);
						TraceDisplayFragment.this.filterSelectedSignals(signals);
					}

					TraceDisplayFragment.this.setLastUpdateTime(SignalManager.instance.getLastChannelTime());
				}

				// Re-posted every 500 ms whether or not the list changed.
				TraceDisplayFragment.this.mainHandler.postDelayed(this, 500L);
			}
		};
		// The first poll runs once the main thread finishes onResume, so it already sees the
		// showAllSignals value read below.
		this.mainHandler.post(signalPoll);
		// Redraws the traces every 75 ms while the fragment is added
		Runnable traceRefresh = new Runnable() {
			@Override
			public void run() {
				TraceDisplayFragment.this.getSignalView().showSignals(TraceDisplayFragment.this.selectedSignals, TraceDisplayFragment.this.zoomStep, TraceDisplayFragment.this.autofitRequested, TraceDisplayFragment.this.defaultFitRequested);
				TraceDisplayFragment.this.autofitRequested = false;
				TraceDisplayFragment.this.defaultFitRequested = false;
				// Time labels are rebuilt only when the zoom step differs from the last applied
				// one, not on every tick.
				if (TraceDisplayFragment.this.appliedZoomStep != TraceDisplayFragment.this.zoomStep) {
					StringListAdapter timeAdapter = TraceDisplayFragment.this.getTimeAdapter();
					TraceContainer.Companion zoomHelper = TraceContainer.Companion;
					Context context = TraceDisplayFragment.this.requireContext();
					timeAdapter.setLabels(zoomHelper.buildTimeLabels(context, TraceDisplayFragment.this.zoomStep));
					TraceDisplayFragment.this.appliedZoomStep = TraceDisplayFragment.this.zoomStep;
				}

				// This tick has already drawn; once isResumed() is false only the re-post stops.
				// refreshViews also needs getUserVisibleHint().
				if (TraceDisplayFragment.this.isResumed()) {
					if (TraceDisplayFragment.this.getUserVisibleHint()) {
						TraceDisplayFragment.this.getSignalView().refreshViews();
					}

					TraceDisplayFragment.this.mainHandler.postDelayed(this, 75L);
				}
			}
		};
		this.mainHandler.postDelayed(traceRefresh, 75L);
		SharedPreferences preferences = this.requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		this.showAllSignals = preferences.getBoolean("debug_display_all_signals", false);
		// The screen is kept on only while getUserVisibleHint() is also true (see setKeepAlive).
		this.setKeepAlive(true);
	}

	@Override
	protected DeviceServiceClient.ServiceListener createServiceListener() {
		// Null means this fragment gets no service callbacks; channels come from SignalManager
		// instead.
		return null;
	}

	private boolean autoAddNewSignals;

	protected final boolean isAutoAddNewSignals() {
		return this.autoAddNewSignals;
	}

	protected final void setAutoAddNewSignals(boolean autoAddNewSignals) {
		this.autoAddNewSignals = autoAddNewSignals;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SignalScaling scaling = SignalScaling.instance;
		Context context = this.requireContext();
		// Scaling defaults are loaded before any poll calls applyDefaultsToUnset.
		scaling.loadSettingsDefaults(context);
		if (savedInstanceState != null) {
			// Saved IDs are all put as checked; a missing array leaves savedCheckedSignals null,
			// so the poll uses the adapter's states.
			int[] checkedIds = savedInstanceState.getIntArray("checked_items");
			if (checkedIds != null) {
				SparseBooleanArray checked = new SparseBooleanArray();

				for (int id : checkedIds) {
					checked.put(id, true);
				}

				this.savedCheckedSignals = checked;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SparseBooleanArray checked = this.getSignalAdapter().getCheckedStates();
		Iterable<Integer> indices = RangesKt.until(0, checked.size());
		ArrayList<Integer> checkedIndices = new ArrayList<>();
		for (Integer index : indices) {
			if (checked.valueAt(index)) {
				checkedIndices.add(index);
			}
		}
		Collection<Integer> checkedIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(checkedIndices, 10));
		Iterator<Integer> iterator = checkedIndices.iterator();
		while (iterator.hasNext()) {
			checkedIds.add(checked.keyAt(iterator.next()));
		}
		outState.putIntArray("checked_items", CollectionsKt.toIntArray(checkedIds));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Attached here and removed in onStop, so double taps only open the dialog between those
		// calls.
		this.getSignalView().setOnCellDoubleTapListener(this.signalDoubleTapListener);
	}

	private final ZoomableCellListView.OnCellDoubleTapListener signalDoubleTapListener = new ZoomableCellListView.OnCellDoubleTapListener() {
		@Override
		public void onCellDoubleTap(View tappedView) {
			// Only SingleTraceView cells react; a signal ID with no channel in SignalManager opens
			// nothing.
			if (tappedView instanceof SingleTraceView) {
				Channel signal = SignalManager.instance.getChannel(((SingleTraceView)tappedView).getSignalId());
				if (signal != null) {
					Fragment fragment = TraceDisplayFragment.this;
					// The dialog gets the channel's getChannelId() value, the same key used for
					// checked states.
					AdjustSignalDialog.Companion.create(signal.getChannelId()).show(fragment.getParentFragmentManager(), "dialog_adjust_signal_settings");
				}
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		this.getSignalView().setOnCellDoubleTapListener(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.getTimeSpinner().setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.trace_spinner_background));
		this.getTimeSpinner().setAdapter(this.getTimeAdapter());
		// Position 1 matches the initial zoomStep, since the selection listener maps positions
		// straight into getZoomSteps().
		this.getTimeSpinner().setSelection(1);
		this.getTimeSpinner().setOnItemSelectedListener(this.timeSelectedListener);
		this.getSignalSpinner().setAdapter(this.getSignalAdapter());
		this.getSignalSpinner().setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.trace_spinner_background));
		this.getBtnAutofit().setOnClickListener(this.clickListener);
		this.getBtnDefaultfit().setOnClickListener(this.clickListener);
	}

	private final AdapterView.OnItemSelectedListener timeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes getZoomSteps() directly, so the time menu entries must line up
			// with that array.
			TraceDisplayFragment.this.zoomStep = TraceContainer.Companion.getZoomSteps()[position];
		}
	};

	private final CheckGroupsSpinnerAdapter.OnChangeListener signalCheckListener = new CheckGroupsSpinnerAdapter.OnChangeListener() {
		@Override
		public void onChanged() {
			// Refilters from the full list, so unchecking and rechecking a channel restores it in
			// list order.
			TraceDisplayFragment.this.filterSelectedSignals(TraceDisplayFragment.this.allSignals);
		}
	};

	@Override
	public void setKeepAlive(boolean alive) {
		this.getSignalView().setKeepScreenOn(alive && this.getUserVisibleHint());
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Buttons are told apart by identity, and clicking both before the next tick requests
			// both fits in one draw.
			if (view == TraceDisplayFragment.this.getBtnAutofit()) {
				TraceDisplayFragment.this.autofitRequested = true;
				Toast.makeText(TraceDisplayFragment.this.requireContext(), R.string.trace_autofit_applied, Toast.LENGTH_SHORT).show();
			} else if (view == TraceDisplayFragment.this.getBtnDefaultfit()) {
				TraceDisplayFragment.this.defaultFitRequested = true;
				Toast.makeText(TraceDisplayFragment.this.requireContext(), R.string.trace_defaultfit_applied, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Replaces the adapter's states with the given IDs all checked; any ID not listed reads as
	 * unchecked, and an empty array unchecks everything.
	 */
	protected final void restoreCheckedSignals(int[] signalIds) {
		SparseBooleanArray checked = new SparseBooleanArray();
		int count = signalIds.length;

		for (int index = 0; index < count; ++index) {
			checked.put(signalIds[index], true);
		}

		this.getSignalAdapter().setCheckedStates(checked);
	}

	public TraceDisplayFragment() {
	}

	public static final class SignalListProvider {
		protected final ArrayList<Channel> getSignalList(boolean showAll) {
			// showAll comes from the debug preference read in onResume.
			return SignalManager.instance.collectSignal(showAll);
		}

		private SignalListProvider() {
		}
	}
}
