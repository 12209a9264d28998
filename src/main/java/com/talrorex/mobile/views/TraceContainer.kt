/*
 * Shows a scrollable list of per-channel trace rows above a time axis, with an event overlay that
 * covers both. showSignals works out the visible time window from the channels' sample extents and
 * the zoom mode, then hands that window to the adapter's rows, the axis and the overlay.
 * refreshViews then redraws them, and it notifies the adapter only when the channel list was
 * replaced since the last refresh. The nested adapter keeps its own copy of the channels and the
 * current window, so rows it creates later draw the same range. The companion builds zoom menu
 * entries and short labels from a fixed set of step lengths in seconds.
 */
package com.talrorex.mobile.views

import ui.adapters.StringListAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import com.talrorex.mobile.R
import app.device.SignalType
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.max
import app.sensor.BaseChannel
import app.sensor.Channel
import app.sensor.ChannelInfo
import app.signal.PacketListenerHub
import app.signal.SignalScaling

class TraceContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val cellList: ZoomableCellListView = ZoomableCellListView(context)
    private val axisView: XAxisView = XAxisView(context)
    /**
     * This is a val, so showSignals always places the window by the HalfSwipe rule.
     */
    private val zoomMode = ZoomMode.HalfSwipe
    /**
     * Holds the caller's list itself, not a copy, and is used only to check whether the next
     * showSignals call brings a different channel list.
     */
    private var signals: ArrayList<Channel> = ArrayList()
    private val adapter: TraceAdapter = TraceAdapter(context)
    private val eventOverlay: EventOverlayView = EventOverlayView(context)
    /**
     * Set by showSignals when the channel list is replaced, and cleared by refreshViews once the
     * adapter has been notified.
     */
    private var dataDirty: Boolean = false

    init {
        // The ids must be set before the layout rules, because the ABOVE rule for the list points
        // at the axis view's id.
        axisView.id = R.id.axisView
        cellList.id = R.id.cellList
        cellList.setDividerHeight(0)
        cellList.setAdapter(adapter)
        val cellListParams = LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT)
        val axisViewParams = LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT)
        val eventOverlayParams = LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)
        axisViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        cellListParams.addRule(RelativeLayout.ABOVE, axisView.id)
        addView(cellList, cellListParams)
        addView(axisView, axisViewParams)
        // Added last, so it draws on top of both the list and the axis across the whole container.
        addView(eventOverlay, eventOverlayParams)
        // Only in the layout editor preview: two demo channels with fixed display ranges are shown
        // in a 30-second window.
        if (this.isInEditMode) {
            val sig1 = SignalType("DEM", "Demo1")
            val sig2 = SignalType("DEM", "Demo2")

            val info: ChannelInfo
            var signal: BaseChannel? = null
            info = ChannelInfo(
                1,
                100,
                Channel.Polarity.Unipolar,
                "mV",
                "DEM1",
                "DemoSignal1",
                sig1,
                -1024.0,
                1024.0
            )
            signal = BaseChannel(info, null, 0L, true)
            val info2 =
                ChannelInfo(
                    2,
                    100,
                    Channel.Polarity.Unipolar,
                    "mV",
                    "DEM2",
                    "DemoSignal2",
                    sig2,
                    -2.0,
                    2.0
                )

            val signal2 = BaseChannel(info2, null, 0L, true)

            SignalScaling.instance.setChannelRange(1, -1000.0, 1000.0)
            SignalScaling.instance.setChannelRange(2, 1.1, 1.8)

            val sigList =
                arrayListOf<Channel>(signal, signal2)
            showSignals(sigList, 30, true, false)
        }
    }

    /**
     * Times are in microseconds and windowSeconds is in seconds. With an empty list, the range
     * becomes 0..0.
     */
    fun showSignals(
        signals: ArrayList<Channel>,
        windowSeconds: Int,
        clearCurrentInfo: Boolean,
        setSettings: Boolean
    ) {

        // This is evaluated before this.signals is replaced. ArrayList equality compares elements,
        // so a new list holding equal channels counts as the same. Passing the same list object
        // again after changing its contents also counts as the same, and the adapter's copy is not
        // updated.
        val sameSignals = this.signals == signals

        if (clearCurrentInfo)
            SignalScaling.instance.clearChannelInfo()

        if (setSettings) {
            SignalScaling.instance.loadSettingsDefaults(context)
            SignalScaling.instance.applyCurrentDefaults(signals)
        }


        val viewStart: Long
        val viewEnd: Long

        if (!signals.isEmpty()) {
            // Signal times are in microseconds, the window length in seconds
            var sigBegin = Long.MAX_VALUE
            var sigEnd: Long = 0
            var foundSig = false

            for (signal in signals) {
                if (!signal.hasSamples())
                    continue

                val thisBegin = signal.startTime
                val thisEnd = signal.endTime

                if (thisBegin < sigBegin)
                    sigBegin = thisBegin
                if (thisEnd > sigEnd)
                    sigEnd = thisEnd

                foundSig = true
            }

            // If no channel has samples, the method returns here. The channel-info clearing and
            // defaults above have already run, but the adapter, axis and overlay keep their
            // previous channels and range, and dataDirty is left unchanged.
            if (!foundSig) {
                return
            }

            val cal1: Calendar = GregorianCalendar()
            val cal2: Calendar = GregorianCalendar()

            cal1.timeInMillis = sigBegin / 1000
            cal2.timeInMillis = sigEnd / 1000

            val zoomStartMicros: Long = when (zoomMode) {
                // For example, with windowSeconds=30, begin=0 and end=100,000,000 this gives
                // 70,000,000..100,000,000. If the data is shorter than the window, the view starts
                // at the first sample instead.
                ZoomMode.FillScreen -> max(
                    (sigEnd - (1000000L * windowSeconds)).toDouble(),
                    sigBegin.toDouble()
                ).toLong()

                // Example with windowSeconds=30: half=15,000,000. With begin=0 and end=100,000,000,
                // earliest=max(70,000,000, -15,000,000)=70,000,000. That snaps to
                // 60,000,000+15,000,000=75,000,000, so the view is 75,000,000..105,000,000. The
                // start is always moved past the boundary, which leaves empty space after the
                // newest data.
                ZoomMode.HalfSwipe -> {
                    val halfWindowMicros = (1000000L * windowSeconds) / 2
                    val earliestMicros = max(
                        (sigEnd - (1000000L * windowSeconds)).toDouble(),
                        (sigBegin - halfWindowMicros).toDouble()
                    ).toLong()
                    // Snap the view start to a half-window boundary
                    earliestMicros - earliestMicros.mod(halfWindowMicros) + halfWindowMicros
                }
            }

            viewStart = zoomStartMicros
            viewEnd = viewStart + windowSeconds * 1000000L
        } else {
            viewStart = 0
            viewEnd = 0
        }

        if (!sameSignals) {
            adapter.setSignals(signals)
            this.signals = signals
            dataDirty = true
        }

        // The range is pushed even when the channels are unchanged, so a new window reaches rows
        // that are already on screen.
        adapter.updateVisibleRange(cellList, viewStart, viewEnd)
        axisView.setTimeRange(viewStart, viewEnd)
        eventOverlay.setData(viewStart, viewEnd, PacketListenerHub.instance.blobs)
    }

    fun refreshViews() {
        if (dataDirty) {
            dataDirty = false
            // Only a replaced channel list needs a rebind. Otherwise redrawing the attached rows
            // is enough.
            adapter.notifyDataSetChanged()
        }
        adapter.invalidateChildren(cellList)
        axisView.invalidate()
        eventOverlay.invalidate()
    }

    override fun invalidate() {
        super.invalidate()
        // Any invalidate on the container also rebinds every visible row through getView.
        adapter.notifyDataSetChanged()
    }

    fun setOnCellDoubleTapListener(listener: ZoomableCellListView.OnCellDoubleTapListener?) {
        cellList.setOnCellDoubleTabListener(listener)
    }


    companion object {
        /**
         * Zoom window lengths in seconds, in menu order.
         */
        private val zoomStepValues = intArrayOf(10, 30, 60, 120)

        /**
         * Picks the singular or plural string for seconds or minutes. For example, 1 gives the
         * single-second string with 1, 30 gives the seconds string with 30, 60 gives the minute
         * string with 1, and 120 gives the minutes string with 2. Minutes use integer division, so
         * 90 would show 1.
         */
        private fun formatTimeLabel(context: Context, value: Int): String {
            val zoomTxt: Pair<Int, Int> =
                if (value == 1) R.string.zoomsecond to value
                else if (value < 60) R.string.zoomseconds to value
                else if (value == 60) R.string.zoomminute to value / 60
                else R.string.zoomminutes to value / 60

            return context.getString(zoomTxt.first, zoomTxt.second)
        }

        /**
         * Adds one entry per zoom step, in the order of zoomSteps, so an item's position matches
         * the step at that index.
         */
        fun createZoomMenu(ctx: Context): StringListAdapter {
            val menu: StringListAdapter = StringListAdapter(
                ctx,
                R.layout.list_dropdown_header,
                R.id.dropdownHeader,
                R.layout.list_dropdown_item, intArrayOf(
                    R.id.imageView,
                    R.id.textView
                ),
                R.id.dropdownItem
            )

            for (value in zoomSteps) menu.add(
                formatTimeLabel(
                    ctx, value
                )
            )
            return menu
        }

        /**
         * Returns the internal array itself, so writing to it changes the steps that later menus
         * use.
         */
        val zoomSteps: IntArray
            get() = zoomStepValues

        /**
         * Returns the number and the unit abbreviation as separate strings. For example, 30 gives
         * "30" with the seconds abbreviation, and 120 gives "2" with the minutes abbreviation.
         */
        fun buildTimeLabels(ctx: Context, value: Int): Array<String> {
            val zoomTxt: Pair<Int, String> =
                if (value < 60) value to ctx.getString(R.string.seconds_abbrev)
                else value / 60 to ctx.getString(R.string.minutes_abbrev)
            return arrayOf(zoomTxt.first.toString(), zoomTxt.second)
        }
    }

    /**
     * Keeps its own copy of the channels and the current window, so rows built later by getView
     * show the same range as the rows already on screen.
     */
    private class TraceAdapter(private val context: Context) : BaseAdapter() {
        private var startTime: Long = 0
        private var endTime: Long = 0
        private val signals = ArrayList<Channel>()


        /**
         * Only rows currently attached to the list are redrawn. The view must not be null, because
         * the !! throws.
         */
        fun invalidateChildren(view: ListView?) {
            for (idx in 0 until view!!.childCount) {
                val child = view.getChildAt(idx)
                child?.invalidate()
            }
        }

        fun setSignals(newSignals: ArrayList<Channel>) {
            signals.clear()
            signals.addAll(newSignals)
        }

        /**
         * The stored range is used for rows built later. The loop updates rows that already exist,
         * skipping any child that is not a SingleTraceView.
         */
        fun updateVisibleRange(view: ListView?, newStart: Long, newEnd: Long) {
            startTime = newStart
            endTime = newEnd
            for (idx in 0 until view!!.childCount) {
                val child = view.getChildAt(idx)
                if (child is SingleTraceView)
                    child.setTimeRange(newStart, newEnd)
            }
        }

        override fun getCount(): Int {
            return signals.size
        }

        override fun getItem(pos: Int): Any {
            return signals[pos]
        }

        override fun getItemId(idx: Int): Long {
            // Row ids come from channel ids, so duplicate channel ids give rows the same id.
            return (getItem(idx) as Channel).channelId.toLong()
        }


        override fun getView(pos: Int, old: View?, parent: ViewGroup?): View {
            var v: SingleTraceView?
            if (old == null)
                v = SingleTraceView(context)
            else {
                // The cast holds because this adapter only ever creates SingleTraceView rows, and
                // a recycled row is rebound to the channel at this position.
                v = old as SingleTraceView
            }
            val mySig = getItem(pos) as Channel
            v.setSignal(mySig)
            v.setTimeRange(startTime, endTime)
            return v
        }

    }

    /**
     * HalfSwipe snaps the window start to half-window boundaries. FillScreen ends the window at
     * the newest sample, or starts it at the first sample when the data is shorter than the
     * window.
     */
    enum class ZoomMode {
        HalfSwipe, FillScreen
    }
}
