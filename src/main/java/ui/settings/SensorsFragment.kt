/*
 * Shows sensor connection quality and impedance readings for a recording device, in one of four
 * layouts: a head illustration, a body illustration, or a list table for either. onCreate requests
 * the DEVICE.INI file and listens for it, and onResume starts a 200 ms main-thread loop that runs
 * while the fragment is resumed. That loop, service state changes, file events, device-config
 * LiveData updates and button clicks all end in refreshAllViews. refreshAllViews sets visibility
 * from the headSelected and listSelected flags and builds a sorted map of impedance values from
 * SignalManager. It then hands the map to showImpedanceView for the head or showSetupDiagram for
 * the body, and each of those switches to a table builder in list mode. The binding exists only
 * between onCreateView and onDestroyView, so refreshAllViews and setKeepAlive return early when it
 * is null.
 */
package ui.settings

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import app.binding.ChannelRowBinding
import app.binding.SectionHeaderBinding
import app.binding.SensorPanelBinding
import app.console.SessionViewModel
import app.device.DeviceFileRequest
import app.device.SignalType
import app.sensor.Channel
import app.sensor.ImpedanceSettings
import app.sensor.NoninMeasurements
import app.sensor.SignalTypes
import app.serial.DeviceServiceClient
import app.signal.DeviceRegistry
import app.signal.DeviceStateSync
import app.signal.FileTransferCache
import app.signal.SignalManager
import com.talrorex.mobile.R
import com.talrorex.mobile.activities.A1SessionActivity
import com.talrorex.mobile.views.BodySensorsView
import com.talrorex.mobile.views.EEGView
import logging.Logger
import java.util.Locale
import java.util.TreeMap

/**
 * Also acts as the session activity's keep-alive listener, turning that flag into keepScreenOn on
 * its three main views.
 */
class SensorsFragment : ServiceFragment(), A1SessionActivity.KeepAliveListener {

    companion object {
        /**
         * Public so other code can label a channel the same way the tables here do; it delegates
         * to buildLabel with the channel as receiver.
         */
        fun Channel.getSensorLabel(context: Context, isInImpedanceMode: Boolean): String =
            this.let { buildLabel(context, it, isInImpedanceMode) }

        // Falls back to the channel label when the body view has no label for the signal type
        private fun buildLabel(context: Context, signal: Channel, isInImpedanceMode: Boolean): String {
            var label = BodySensorsView.MAPPER.getSensorLabel(context, signal.signalType, isInImpedanceMode)
            if (label.isEmpty()) {
                label = signal.label
            }
            return label
        }

        /**
         * addChannelRow drops any row whose resolved label equals this string, so such a channel
         * never appears in the quality table.
         */
        const val CURRENT_DEVICE_STRING = "Current-Device"
    }

    // Used as a delegate in Kotlin to get the view model by activity
    private val viewModel : SessionViewModel by activityViewModels()

    /**
     * Nullable backing field that is set in onCreateView and cleared in onDestroyView; the
     * non-null accessor below throws IllegalStateException if it is read outside that span.
     */
    private var _binding: SensorPanelBinding? = null
    private val binding: SensorPanelBinding
        get() = checkNotNull(_binding)

    /**
     * One listener is shared by every button, and onSensorButtonClick tells them apart by
     * reference identity.
     */
    private val clickListener = View.OnClickListener { view ->
        onSensorButtonClick(view)
    }

    /**
     * Assigned in onCreate; onResume posts to it, which relies on the fragment lifecycle calling
     * onCreate first.
     */
    private lateinit var updateHandler: Handler

    /**
     * Each legend string turns a limit into whole kilo-units, computed once at construction; for
     * example, a limit of 2500 gives 2500 / 1000.0 = 2.5, which Math.round makes 3, so the text is
     * "3 k".
     */
    private val bipolarGreenMax = String.format("%s k",
        Math.round(
            EEGView.Companion.getUpperLimit(Channel.Polarity.Bipolar, EEGView.SensorState.Green) / 1000.0
        ).toInt()
    )
    private val bipolarYellowMin = String.format("%s k",
        Math.round(
            EEGView.Companion.getLowerLimit(Channel.Polarity.Bipolar, EEGView.SensorState.Yellow) / 1000.0
        ).toInt()
    )
    private val bipolarYellowMax = String.format("%s k",
        Math.round(
            EEGView.Companion.getUpperLimit(Channel.Polarity.Bipolar, EEGView.SensorState.Yellow) / 1000.0
        ).toInt()
    )
    private val bipolarRedMin = String.format("%s k",
        Math.round(
            EEGView.Companion.getLowerLimit(Channel.Polarity.Bipolar, EEGView.SensorState.Red) / 1000.0
        ).toInt()
    )
    /**
     * The unipolar strings are used by both setGridLabels and showImpedanceTable, while the
     * bipolar ones above appear only in setGridLabels.
     */
    private val unipolarGreenMax = String.format("%s k",
        Math.round(
            EEGView.Companion.getUpperLimit(Channel.Polarity.Unipolar, EEGView.SensorState.Green) / 1000.0
        ).toInt()
    )
    private val unipolarYellowMin = String.format("%s k",
        Math.round(
            EEGView.Companion.getLowerLimit(Channel.Polarity.Unipolar, EEGView.SensorState.Yellow) / 1000.0
        ).toInt()
    )
    private val unipolarYellowMax = String.format("%s k",
        Math.round(
            EEGView.Companion.getUpperLimit(Channel.Polarity.Unipolar, EEGView.SensorState.Yellow) / 1000.0
        ).toInt()
    )
    private val unipolarRedMin = String.format("%s k",
        Math.round(
            EEGView.Companion.getLowerLimit(Channel.Polarity.Unipolar, EEGView.SensorState.Red) / 1000.0
        ).toInt()
    )

    override fun createServiceListener(): DeviceServiceClient.ServiceListener {
        return object : DeviceServiceClient.ServiceListener() {
            /**
             * The base handling runs first, and then any service state change repaints everything.
             */
            override fun onServiceState(state: Int, address: String?) {
                super.onServiceState(state, address)
                refreshAllViews()
            }
        }
    }

    /**
     * Self-rescheduling refresh: each run repaints and reposts itself 200 ms later, but only while
     * the fragment is resumed, so the chain ends at the first tick after a pause.
     */
    private inner class RefreshRunnable: Runnable {
        override fun run() {
            if (isResumed) {
                refreshAllViews()
                updateHandler.postDelayed(this, 200)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Tells both illustrations they are not needed while paused; the refresh loop stops by
        // itself at its next tick.
        binding.eegView.setIsNeeded(false)
        binding.bodySensors.setIsNeeded(false)
    }

    override fun onResume() {
        super.onResume()

        // Clears sensor states left over from before the pause, so stale colors never show before
        // the first refresh.
        binding.eegView.clearSensorStates()
        binding.eegView.setIsNeeded(true)
        binding.bodySensors.clearSensorStates()
        binding.bodySensors.setIsNeeded(true)

        refreshAllViews()
        // The screen is kept on only if userVisibleHint is also true; see setKeepAlive.
        setKeepAlive(true)

        // Initiate the run loop for perpetually refreshing the UI
        updateHandler.post(RefreshRunnable())
    }

    /**
     * Both success and failure of the DEVICE.INI transfer only trigger a repaint; the file
     * contents are not read here.
     */
    private val fileListener = object : DeviceFileRequest.FileListener {
        override fun onFilesFailed(filenames: Array<String?>) {
            refreshAllViews()
        }

        override fun onFilesReceived(filenames: Array<String?>, fileContents: Array<ByteArray?>) {
            refreshAllViews()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both the active and inactive variants of the head and body buttons are wired, so
        // whichever one is visible responds.
        val buttons = listOf(
            binding.footerBinding.startCheckButton,
            binding.statusPanel.headButtonActive,
            binding.statusPanel.bodyButtonActive,
            binding.statusPanel.headButton,
            binding.statusPanel.bodyButton,
            binding.statusPanel.listButton,
            binding.statusPanel.illustrationButton
        )
        for (button in buttons) {
            button.setOnClickListener(clickListener)
        }

        // The body view is asked to calculate an overall quality.
        binding.bodySensors.setCalculateOverallQuality(true)

        // Set the sensor location and sensor format based on the view model
        setSensorMode(
            isHead = viewModel.isHeadSensorsActive(),
            isManual = viewModel.isSensorGridActive()
        )

        // Observed with the view lifecycle, so SAS updates stop once the view is destroyed and
        // never touch a null binding through this path.
        viewModel.deviceConfig.observe(
            viewLifecycleOwner,
            { signalTypes : SignalTypes? ->
                updateSasState(signalTypes)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bound to the main looper so the refresh loop runs on the UI thread, where the views can
        // be changed.
        updateHandler = Handler(Looper.getMainLooper())

        // Initiate the request for the DeviceConfig file
        FileTransferCache.instance.requestFile(getServiceClient(), "DEVICE.INI")

        // Listen for the DeviceConfig file
        val configRequest = DeviceFileRequest(arrayOf("DEVICE.INI"), fileListener)
        // The request is started before it is handed to the base class through setIoRequest.
        configRequest.start()
        setIoRequest(configRequest)
    }

    /**
     * Alternates stripe colors by index, for example 0 gives even and 1 gives odd, and returns a
     * resolved color int rather than a resource id.
     */
    private fun pickRowColor(
        context: Context,
        index: Int
    ): Int {
        return ContextCompat.getColor(context,
            if (index % 2 == 0) R.color.table_row_even else R.color.table_row_odd
        )
    }

    /**
     * Head and body buttons always return to the illustration, the list and illustration buttons
     * keep the current head or body choice, and the start-check button asks the view model to
     * enter impedance mode.
     */
    private fun onSensorButtonClick(view: View) {
        if (view === binding.statusPanel.headButton || view === binding.statusPanel.headButtonActive) {
            setSensorMode(true, isManual = false)
        } else if (view === binding.statusPanel.bodyButton || view === binding.statusPanel.bodyButtonActive) {
            setSensorMode(false, isManual = false)
        } else if (view === binding.statusPanel.listButton) {
            setSensorMode(headSelected, isManual = true)
        } else if (view === binding.statusPanel.illustrationButton) {
            setSensorMode(headSelected, isManual = false)
        } else if (view === binding.footerBinding.startCheckButton) {
            viewModel.setImpedanceMode(getServiceClient(), true)
        }
    }

    private fun clearSensorTable() {
        binding.bandPanel.gridTable.removeAllViews()
    }

    /**
     * Together these two flags select one of the four layouts; only setSensorMode writes them.
     */
    private var headSelected: Boolean = false
    private var listSelected: Boolean = false

    /**
     * Chooses the shown quality and legend color by signal type. Variation signals pass or fail on
     * how much the signal has moved recently, and the RIP bands follow the ImpedanceSettings
     * flags; each of those shows only 100 % or 0 %. Every other channel keeps its own quality and
     * uses the active color the caller passes in.
     */
    private fun addChannelRow(
        signal: Channel,
        highlightColor: Int,
        activeColor: Int,
        isMovement: Boolean,
        impedance: Boolean
    ) {
        // Only movement channels that are not overridden below show the open text at zero quality.
        var showOpenAtZero = isMovement
        // Unchecked channels report their own quality as the percentage.
        var quality = signal.quality
        var legendColor = R.color.table_cell_normal
        val typeName = signal.signalType.toString()

        // Checked signals are shown as either 100 % or 0 %
        fun applyCheck(isOkay: Boolean) {
            if (isOkay) {
                legendColor = R.color.table_cell_active
                quality = 100
            } else {
                quality = 0
            }
            showOpenAtZero = false
        }

        when {
            // Types are matched by their string form, so a different SignalType object with the
            // same name is matched too.
            typeName == SignalTypes.FINE_VARIATION_SIGNAL.toString() -> applyCheck(isSignalActive(signal))
            typeName == SignalTypes.VARIATION_SIGNAL_FIRST.toString() ||
                typeName == SignalTypes.VARIATION_SIGNAL_SECOND.toString() ||
                typeName == SignalTypes.VARIATION_SIGNAL_THIRD.toString() -> applyCheck(isSignalAcceptable(signal))
            // A substring match, so any type name containing the band name counts.
            typeName.contains("Resp.RIPRaw-Abdomen") -> applyCheck(ImpedanceSettings.instance.isAbdomBandActive)
            typeName.contains("Resp.RIPRaw-Thorax") -> applyCheck(ImpedanceSettings.instance.isThoraxBandActive)
            else -> legendColor = activeColor
        }

        val context: Context = requireContext()
        val label: String = signal.getSensorLabel(context, impedance)

        // Rows labeled with the current-device string are skipped after all the work above.
        if (label == CURRENT_DEVICE_STRING) return

        addSummaryRow(
            label,
            quality,
            highlightColor,
            legendColor,
            showOpenAtZero
        )
    }

    /**
     * Inflates a TableRow without attaching it, fills it in, then appends it, so rows appear in
     * call order. Unlike addSignalRow, both colors here are resource ids that are resolved through
     * ContextCompat.
     */
    private fun addSummaryRow(
        label: String?,
        value: Int,
        highlightColor: Int,
        legendColor: Int,
        showOpenAtZero: Boolean
    ) {
        val tableCell = layoutInflater.inflate(
            R.layout.measured_table_row,
            binding.bandPanel.gridTable,
            false
        ) as TableRow
        tableCell.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                highlightColor
            )
        )
        val labelCell = tableCell.findViewById<TextView>(R.id.sensor_id)
        val qualityCell = tableCell.findViewById<TextView>(R.id.quality_cell)

        var qualityText: String
        // -1 and below show the short unknown text, 0 with showOpenAtZero shows open, and anything else
        // shows as "N %", for example "87 %".
        qualityText = if (value > -1) {
            if (value == 0 && showOpenAtZero) {
                getString(R.string.impedance_option_open)
            } else {
                String.format(Locale.US, "%d %%", value)
            }
        } else {
            getString(R.string.unknown_short)
        }
        labelCell.setTextColor(ContextCompat.getColor(requireContext(), legendColor))
        labelCell.text = label
        qualityCell.text = qualityText
        qualityCell.setTextColor(ContextCompat.getColor(requireContext(), legendColor))
        binding.bandPanel.gridTable.addView(tableCell)
    }

    private fun addSectionHeader(title: String) {
        val header = SectionHeaderBinding.inflate(layoutInflater, binding.bandPanel.gridTable, false)
        header.title.text = title
        binding.bandPanel.gridTable.addView(header.root)
    }

    /**
     * highlightColor and legendColor are already resolved color ints here, applied directly rather
     * than looked up as resources. Any value below zero skips the row entirely.
     */
    private fun addSignalRow(
        signalValue: SignalManager.SignalValue,
        highlightColor: Int,
        legendColor: Int,
        showImpedance: Boolean,
        emptySignal: Boolean,
        impedance: Boolean
    ) {
        val signal = signalValue.signal
        val value = signalValue.value
        if (value < 0) return
        val row = ChannelRowBinding.inflate(layoutInflater, binding.bandPanel.gridTable, false)
        row.root.setBackgroundColor(highlightColor)

        val label = if (showImpedance) signal.getSensorLabel(requireContext(), impedance) else signal.label
        row.name.text = label

        // Set the signal label according to the color
        row.name.setTextColor(legendColor)

        // The acquiring text wins over any value, 250000 and above reads as open, and everything
        // else is converted; for example 12345 / 100.0 = 123.45, rounds to 123, and / 10.0 gives
        // "12.3 kΩ".
        val valueText: String = if (emptySignal) {
            getString(R.string.impedance_value_acquiring)
        } else if (value >= 250000.0) {
            getString(R.string.impedance_option_open)
        } else {
            val kohms = Math.round(value / 100.0) / 10.0 // Round to the nearest kohm to one decimal place
            String.format(Locale.US, "%.1f k\u2126", kohms)
        }
        row.value.text = valueText

        // Set the impedance text according to the active color
        row.value.setTextColor(legendColor)
        binding.bandPanel.gridTable.addView(row.root)
    }

    /**
     * Returns false until the device config has loaded into the view model.
     */
    private fun isImpedanceCheckActive(): Boolean {
        val config = viewModel.deviceConfig.value
        return config != null && config.isSasEnabled()
    }

    // Does the signal vary by more than 1.0 over the recent window?
    private fun isSignalAcceptable(signal: Channel) : Boolean {
        return hasSignalVariation(signal, 1.0)
    }

    // Does the signal vary by more than 0.001 over the recent window?
    private fun isSignalActive(signal: Channel) : Boolean {
        return hasSignalVariation(signal, 0.001)
    }

    /**
     * Compares the channel's maximum and minimum over a window that ends at now. nowStamp is the
     * local time scaled by 1000, and the window spans the 10,000,000 units before it. The test is
     * strict: with a threshold of 1.0, a max of 3.5 and a min of 2.0 differ by 1.5 and pass, while
     * a difference of exactly 1.0 fails.
     */
    private fun hasSignalVariation(channel: Channel, minVariation: Double): Boolean {
        val timeOffset : Long = 10 * 1000 * 1000
        val nowStamp : Long = DeviceStateSync.instance.toLocalTime(System.currentTimeMillis()) * 1000
        return (channel.getMaxValue(nowStamp - timeOffset, nowStamp)
                - channel.getMinValue(nowStamp - timeOffset, nowStamp)
                > minVariation)
    }

    private fun updateSasState(signalTypes: SignalTypes?) {
        // A config that has not loaded counts as SAS disabled.
        binding.eegView.setSAS(signalTypes != null && signalTypes.isSasEnabled())
        refreshAllViews()
    }

    /**
     * Stores the selection, saves it to the activity-scoped view model that onViewCreated reads
     * back, and repaints.
     */
    private fun setSensorMode(isHead: Boolean, isManual: Boolean) {
        headSelected = isHead
        listSelected = isManual
        viewModel.updateSensorState(isHead, isManual)
        refreshAllViews()
    }

    /**
     * Fills the list-mode legends: the raw 0 to 74 and mapped 75 to 100 gauge bands, then the
     * green, yellow and red ranges for unipolar and bipolar impedance.
     */
    private fun setGridLabels() {
        val scaleLabels = binding.bandPanel

        scaleLabels.label0To74.text = getString(
            R.string.label_gauge_raw_values,
            0,
            74
        )
        scaleLabels.label75To100.text = getString(
            R.string.label_gauge_mapped_values,
            75,
            100
        )

        scaleLabels.unipolarGreenText.text = getString(
            R.string.legend_less_than,
            unipolarGreenMax
        )
        scaleLabels.unipolarYellowText.text = getString(
            R.string.legend_between,
            unipolarYellowMin,
            unipolarYellowMax
        )
        scaleLabels.unipolarRedText.text = getString(
            R.string.legend_greater_than,
            unipolarRedMin
        )

        scaleLabels.bipolarGreenText.text = getString(R.string.legend_less_than, bipolarGreenMax)
        scaleLabels.bipolarYellowText.text = getString(
            R.string.legend_between,
            bipolarYellowMin,
            bipolarYellowMax
        )
        scaleLabels.bipolarRedText.text = getString(R.string.legend_greater_than, bipolarRedMin)
    }

    /**
     * Paints the body illustration, or hands off to the list table. spo2Value stays -1 while
     * unknown. It becomes 100 or 0 when an oximeter of either listed type is registered, depending
     * on whether either type is connected. Otherwise, if a WristOx-Pulse channel exists, the Nonin
     * signal quality maps to 1 for weak, 100 for good and 0 for none.
     */
    private fun showSetupDiagram(values: TreeMap<SignalType, SignalManager.SignalValue>) {
        var isDataAvailable = false
        val deviceIds = DeviceRegistry.instance.getDeviceIds()

        var spo2Value = -1
        for (id in deviceIds) {
            val regInfo = DeviceRegistry.instance.getDeviceConfig(id)
            if (regInfo != null && (regInfo.deviceType == "TalroRex.Nonin3150Oximeter" ||
                        regInfo.deviceType == "TalroRex.Nonin410Oximeter")
            ) {
                // Connection is checked by device type and not by id, so every matching registry
                // entry gives the same answer.
                if (DeviceRegistry.instance.isConnected("TalroRex.Nonin3150Oximeter") ||
                    DeviceRegistry.instance.isConnected("TalroRex.Nonin410Oximeter")
                ) {
                    spo2Value = 100
                } else {
                    spo2Value = 0
                }
            }
        }

        // If we don't have any spo2 data, look for it in the waveform data
        if (spo2Value == -1) {
            for (signal in SignalManager.instance.allChannels) {
                // If this is WristOx-Pulse signal, look for nonin data
                if (signal.signalType.toString().contains("WristOx-Pulse")) {
                    when (NoninMeasurements.instance.signalQuality) {
                        NoninMeasurements.SignalQuality.WEAK_SIGNAL -> spo2Value = 1
                        NoninMeasurements.SignalQuality.GOOD_SIGNAL -> spo2Value = 100
                        NoninMeasurements.SignalQuality.NO_SIGNAL -> spo2Value = 0
                    }
                }
            }
        }

        // Flip to the list view if requested
        if (listSelected) {
            // List mode returns before the body view is touched, passing along the pulse value
            // found above.
            showManualQualityTable(values, spo2Value)
            return
        }

        // If we're displaying the illustration, continue as normal
        binding.bodySensors.invalidate()
        // Old sensor states are cleared before this pass repaints them.
        binding.bodySensors.clearSensorStates()

        binding.bodySensors.setSAS(isImpedanceCheckActive())

        for (channel in SignalManager.instance.allChannels) {
            val signalType = channel.signalType
            // Channels that have an impedance value skip the channel quality and are colored
            // from impedance further down.
            if (!values.containsKey(signalType)) {
                binding.bodySensors.setSensorQuality(signalType, channel.quality)
            }
            // Variation signals are green when their recent swing exceeds 1.0, and red otherwise.
            if (signalType.toString() == SignalTypes.VARIATION_SIGNAL_FIRST.toString() ||
                signalType.toString() == SignalTypes.VARIATION_SIGNAL_SECOND.toString() ||
                signalType.toString() == SignalTypes.VARIATION_SIGNAL_THIRD.toString()) {
                binding.bodySensors.setSensorImpedanceQuality(
                    signalType,
                    if (isSignalAcceptable(channel)) EEGView.SensorState.Green else EEGView.SensorState.Red
                )
            } else if (signalType === SignalTypes.RIP_ABDOMEN || signalType === SignalTypes.RIP_THORAX) {
                // RIP abdomen and thorax bands
                var bandState = EEGView.SensorState.Red
                val bandSetting = ImpedanceSettings.instance
                // && binds tighter than ||, so each band is green only when its own flag in
                // ImpedanceSettings is set.
                if (bandSetting.isAbdomBandActive && signalType === SignalTypes.RIP_ABDOMEN || bandSetting.isThoraxBandActive && signalType === SignalTypes.RIP_THORAX) {
                    bandState = EEGView.SensorState.Green
                }
                binding.bodySensors.setSensorImpedanceQuality(signalType, bandState)
            }
            if (spo2Value == -1 && signalType.toString().contains("WristOx-Pulse")) {
                when (NoninMeasurements.instance.signalQuality) {
                    NoninMeasurements.SignalQuality.WEAK_SIGNAL -> spo2Value = 1
                    NoninMeasurements.SignalQuality.GOOD_SIGNAL -> spo2Value = 100
                    NoninMeasurements.SignalQuality.NO_SIGNAL -> spo2Value = 0
                }
            }
        }
        // Starts at -1.0 and keeps the highest EEG or EMG.Submental impedance, judged with
        // unipolar limits; for example, readings of 3000 and 8000 color the single EEG sensor by
        // 8000.
        var eeg = -1.0
        for (signalValue in values.values) {
            val value = signalValue.value
            val key = signalValue.signal.signalType

            // EEG and EMG values are combined into a single EEG state on the body map
            if (key.mainType != "EEG" &&
                key.mainType != "EMG.Submental") {
                binding.bodySensors.setSensorImpedanceQuality(
                    key, EEGView.Companion.getStateForValue(
                        signalValue.signal.polarity,
                        value
                    )
                )
            } else {
                eeg = Math.max(value, eeg)
                isDataAvailable = true
            }
        }
        if (isDataAvailable) {
            binding.bodySensors.setSensorImpedanceQuality(
                SignalType("EEG"), EEGView.Companion.getStateForValue(
                    Channel.Polarity.Unipolar,
                    eeg
                )
            )
        }

        // The finger sensor is updated only when a pulse value was found.
        if (spo2Value > -1) {
            binding.bodySensors.setSensorQuality(BodySensorsView.VisibleSensor.Finger, spo2Value)
        }
    }

    /**
     * Builds the body list in three parts. First come non-standard channels, leaving out
     * RSSIStreaming types (trimmed, case-insensitive) and any channel with an impedance value.
     * Then comes one wrist-pulse row when a value is known. Last, under the impedance header, come
     * the bipolar impedance rows.
     */
    private fun showManualQualityTable(
        impedanceValues: TreeMap<SignalType, SignalManager.SignalValue>,
        spo2Value: Int
    ) {
        Logger.debug("MAN part")

        setGridLabels()
        var rowCount = 0

        // Clear the sensor table.
        clearSensorTable()
        var headerTitle = getString(R.string.signal_quality_header)
        addSectionHeader(headerTitle)
        val channels : Iterable<Channel> = SignalManager.instance.allChannels
        val nonStandardChannels: MutableList<Channel> =
            channels.filter {
                channel -> channel.signalType.isNonStandard &&
                    !channel.signalType.mainType.trim().startsWith("RSSIStreaming", true)
            }.toMutableList()
        for (channel in nonStandardChannels) {
            val signalType = channel.signalType
            if (!impedanceValues.containsKey(signalType)) {
                var activeColor = R.color.table_cell_normal
                // 75 and above, matching the 75 to 100 band of the legend; a channel at
                // exactly 75 takes the active color.
                if (channel.quality >= 75) {
                    activeColor = R.color.table_cell_active
                }
                // The post-increment keeps the stripe sequence running, and the pulse row below
                // continues from the final count.
                val rowColor = if (rowCount++ % 2 == 0) R.color.table_row_even else R.color.table_row_odd
                addChannelRow(channel, rowColor, activeColor,
                    signalType.isMovement, isImpedanceCheckActive())
            }
        }

        if (spo2Value > -1) {
            // Strictly above 75, so a pulse value of exactly 75 keeps the normal color; 0 shows as
            // open because showOpenAtZero is set.
            val legendColor = if (spo2Value > 75) R.color.table_cell_active else R.color.table_cell_normal
            val label = getString(R.string.measured_value_wrist_pulse)
            addSummaryRow(
                label, spo2Value, if (rowCount % 2 != 0) R.color.table_row_odd else R.color.table_row_even,
                legendColor, showOpenAtZero = true
            )
        }
        headerTitle = getString(R.string.impedance_check_header)
        addSectionHeader(headerTitle)

        // Bipolar impedance values, colored according to their state
        var impedanceIndex = 0
        // Only bipolar values are listed here, while showImpedanceTable lists unipolar ones for
        // the head.
        for (signalValue in impedanceValues.values.filter { it.signal.polarity == Channel.Polarity.Bipolar }) {
            val value = signalValue.value
            val signalState = EEGView.Companion.getStateForValue(
                signalValue.signal.polarity,
                value
            )
            val legendColor = signalState.getColor(requireContext())
            addSignalRow(
                signalValue,
                pickRowColor(requireContext(), impedanceIndex++),
                legendColor,
                true,
                false,
                isImpedanceCheckActive()
            )
        }
    }

    /**
     * Builds the head list: the header and unipolar legend, then one row per unipolar non-ECG
     * value. When the readings are marked empty, rows read as acquiring in the inactive color.
     */
    private fun showImpedanceTable(values: TreeMap<SignalType, SignalManager.SignalValue>, emptyImpedance: Boolean) {
        clearSensorTable()
        val headerTitle = getString(R.string.impedance_check_header)
        addSectionHeader(headerTitle)

        // Display default unipolar limits
        binding.bandPanel.impedanceUnipolarGreen.text = getString(
            R.string.legend_less_than,
            unipolarGreenMax
        )
        binding.bandPanel.impedanceUnipolarYellow.text = getString(
            R.string.legend_between,
            unipolarYellowMin,
            unipolarYellowMax
        )
        binding.bandPanel.impedanceUnipolarRed.text = getString(
            R.string.legend_greater_than,
            unipolarRedMin
        )
        val state = DeviceStateSync.instance.lastDeviceState
        // Header and unipolar legend are shown in every state, but rows are added only when the
        // last device state has mode equal to 2.
        if (state == null || state.mode != 2) {
            return
        }
        val context: Context = requireContext()
        var rowCount = 0

        // Striping restarts from zero for each rebuild because rowCount is local.
        for (signalValue in values.values.filter { it.signal.polarity == Channel.Polarity.Unipolar && it.signal.signalType.mainType != "ECG" }) {
            val value = signalValue.value

            val signalColor = EEGView.Companion.getStateForValue(signalValue.signal.polarity, value)
            var legendColor = ContextCompat.getColor(context, R.color.table_cell_inactive)

            // Empty readings keep the neutral color
            if (!emptyImpedance) {
                legendColor = signalColor.getColor(context)
            }

            addSignalRow(
                signalValue,
                pickRowColor(context, rowCount++),
                legendColor,
                false,
                emptyImpedance,
                isImpedanceCheckActive()
            )
        }
    }

    private fun showImpedanceView(values: TreeMap<SignalType, SignalManager.SignalValue>) {
        // One or two channels at this exact value mark the impedance readings as empty
        var count = 0
        val noxValues = values.values
        if (!noxValues.isEmpty()) {
            for (v in noxValues) {
                if (v.value == 4490.137028107547) count++
            }
        }
        // The readings count as empty only when one or two channels hold that exact value; for
        // example, three such channels, or none, leave them treated as real.
        val emptyImpedance = count in 1..2

        // Flip to the spreadsheet/table view if requested
        if (listSelected) {
            showImpedanceTable(values, emptyImpedance)
            return
        }

        // If we're displaying the illustration, continue as normal
        binding.eegView.clearSensorStates()
        val state = DeviceStateSync.instance.lastDeviceState
        // Without a device state whose mode equals 2, the head view is drawn with no sensor
        // states.
        if (state != null && state.mode == 2) {
            for (signalValue in values.values) {
                var signalState = EEGView.SensorState.Green
                if (emptyImpedance) {
                    // Show all impedance values neutral whenever the data is invalid
                    signalState = EEGView.SensorState.Acquiring
                } else {
                    signalState = EEGView.Companion.getStateForValue(
                        signalValue.signal.polarity,
                        signalValue.value
                    )
                }

                // Sensor states are keyed by signal type, so each entry in the map colors its own
                // sensor.
                binding.eegView.setSensorState(signalValue.signal.signalType, signalState)
            }
        }
        binding.eegView.invalidate()
    }

    /**
     * Shows the head illustration when the head is selected in illustration mode, and the body
     * illustration when the body is selected in illustration mode. List mode hides both and shows
     * the right pane with the head or body legend. The method then repaints the content for the
     * current selection.
     */
    private fun refreshAllViews() {
        if (_binding == null) return

        with(binding.statusPanel) {
            setVisibleOrHidden(bodyTabHighlight, !headSelected)
            setVisibleOrHidden(headTabHighlight, headSelected)
            setVisibleOrHidden(headButton, !headSelected)
            setVisibleOrHidden(headButtonActive, headSelected)
            setVisibleOrHidden(bodyButton, headSelected)
            setVisibleOrHidden(bodyButtonActive, !headSelected)
            setVisibleOrHidden(listButton, !listSelected)
            setVisibleOrHidden(illustrationButton, listSelected)
        }

        binding.bandPanel.headLegendContainer.visibility = when {
            listSelected && headSelected -> View.VISIBLE
            else -> View.GONE
        }

        binding.bandPanel.manLegendContainer.visibility = when {
            listSelected && !headSelected -> View.VISIBLE
            else -> View.GONE
        }

        binding.bodySensors.visibility = when {
            listSelected || headSelected -> View.GONE
            else -> View.VISIBLE
        }

        binding.eegView.visibility = when {
            listSelected || !headSelected -> View.GONE
            else -> View.VISIBLE
        }

        binding.rightPane.visibility = when {
            listSelected -> View.VISIBLE
            else -> View.GONE
        }

        // A lag warning shows outside list mode when lag exceeds 5000 ms, with seconds truncated;
        // for example, 7800 ms reads as 7.
        if (isAdded) {
            val activity = getActivity() as? A1SessionActivity
            val lag: Long = activity!!.getLagMillis()
            if (!listSelected && lag > 5 * 1000L) {
                binding.title.visibility = View.VISIBLE
                val sec = (lag / 1000).toInt()
                binding.title.text = getString(R.string.lag_warning_format, sec)
            } else {
                binding.title.visibility = View.GONE
            }
        }
        // Only the illustration actually on screen is marked as needed.
        binding.bodySensors.setIsNeeded(!headSelected && !listSelected)
        binding.eegView.setIsNeeded(headSelected && !listSelected)

        // For the head, the start-check footer is hidden once the device state's mode equals 2;
        // for the body it is INVISIBLE, which keeps its layout space.
        if (headSelected) {
            val state = DeviceStateSync.instance.lastDeviceState
            val hasImpedanceValues = state != null && state.mode == 2
            binding.footerBinding.root.visibility = when {
                hasImpedanceValues -> View.GONE
                else -> View.VISIBLE
            }
        } else {
            binding.footerBinding.root.visibility = View.INVISIBLE
        }

        binding.footerBinding.startCheckButton.visibility = View.VISIBLE

        // Keyed by signal type with SignalTypeComparator, so entries come out ordered and a later
        // value replaces an earlier one whose type compares equal.
        val impedanceValues = TreeMap<SignalType, SignalManager.SignalValue>(SignalType.SignalTypeComparator())
        for (signalValue in SignalManager.instance.impedanceValues) {
            impedanceValues[signalValue.signal.signalType] = signalValue
        }

        binding.footerBinding.notStartedLabel.visibility = View.VISIBLE
        binding.footerBinding.notAvailableLabel.visibility = View.GONE

        if (headSelected) {
            showImpedanceView(impedanceValues)
        } else {
            showSetupDiagram(impedanceValues)
        }
    }

    private fun setVisibleOrHidden(view: View, visible: Boolean) {
        // INVISIBLE, unlike GONE, keeps the view's space, so tab and button positions stay put
        // when they toggle.
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without attaching, because the fragment manager adds the returned root to the
        // container.
        _binding = SensorPanelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no views after they are destroyed; later callbacks see
        // null and return early.
        _binding = null
    }

    override fun setKeepAlive(keepAlive: Boolean) {
        Logger.log("Setting sensorsfragment keepalive to %b (visiblehint: %b)", keepAlive, userVisibleHint)
        if (_binding == null) return
        // The screen stays on only when keep-alive is requested and the fragment is hinted
        // visible, applied to each of the three main views.
        binding.bodySensors.keepScreenOn = keepAlive && userVisibleHint
        binding.eegView.keepScreenOn = keepAlive && userVisibleHint
        binding.bandPanel.gridTable.keepScreenOn = keepAlive && userVisibleHint
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is A1SessionActivity) {
            // Registers itself with the session activity under key 2, and only when attached to
            // that activity type.
            context.putFragment(2, this)
        }
    }
}
