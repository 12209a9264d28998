/*
 * Runs a six-page session screen for a connected device: a ViewPager2 with a matching tab strip,
 * an options menu, and dialogs whose results become commands on the view model's service. Service
 * state arrives as an integer bit set through connectionListener. handleDeviceStatus turns it into
 * streaming and recording flags, toasts, a firmware notice and a header refresh, or leaves for the
 * device list when the low 16 bits are zero. Main-looper handlers run the periodic work: icon
 * blinking from creation, and idle detection, keep-alive sends and lag estimation while resumed.
 * Page fragments register by position in a SparseArray, and dialog results, tab guards and
 * keep-alive state reach them through that map.
 */
package com.talrorex.mobile.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.talrorex.mobile.NoxApplication
import com.talrorex.mobile.R
import app.binding.SessionBinding
import app.signal.CommandManager
import app.signal.DeviceStateSync
import app.signal.SignalManager
import app.dialog.AlertDialogFragment
import app.dialog.TextInputDialogFragment2
import logging.Logger
import app.sensor.Channel
import model.DeviceConfig
import app.protocol.AuthenticateCommand
import screens.BaseSettingsFragment
import ui.settings.BiocalFragment
import ui.settings.DeviceSettingsFragment2
import ui.settings.DeviceSetupFragment
import ui.settings.PatientConfigFragment
import ui.settings.SensorsFragment
import ui.settings.SessionTraceFragment
import app.serial.DeviceServiceClient
import app.device.AppLog
import app.device.ByteUtils
import app.device.BottomInsetsKt.applyBottomInsets
import app.console.SessionViewModel
import java.util.Calendar
import java.util.Locale

class A1SessionActivity : AppCompatActivity(), TextInputDialogFragment2.TextInputDialogListener,
        AlertDialogFragment.AlertDialogListener {

    /**
     * Holds the state that must outlive the activity, such as the selected tab, the one-shot
     * warning flags and the recording and loading state; onSaveInstanceState writes it to the
     * bundle and onCreate hands the bundle to restoreState.
     */
    private val viewModel: SessionViewModel by viewModels()

    private lateinit var binding: SessionBinding
    /**
     * All four handlers post to the main looper, so the runnables read fields and touch views on
     * the UI thread; each removeCallbacks call names the runnable it stops.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val idleHandler = Handler(Looper.getMainLooper())
    private val lagHandler = Handler(Looper.getMainLooper())
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Stays null until onCreateOptionsMenu runs; blinkRunnable and updateHeader check it before
     * touching menu items.
     */
    private var optionsMenu: Menu? = null
    /**
     * Set from service-state bit 4 in handleDeviceStatus and read by blinkRunnable on each tick.
     */
    @Volatile
    private var isStreaming = false
    /**
     * Set when the user stops recording from the disconnect dialog; from then on every status
     * update without bit 4 sends a disconnect, and updateHeader shows the waiting indicator.
     */
    private var isRecordingDisconnecting = false
    /**
     * Set once the disconnect is confirmed; its only reader is the waiting-indicator check in
     * updateHeader.
     */
    private var isDisconnecting = false
    /**
     * Turns false after the idle timeout; onResume and onUserInteraction set it back to true
     * through setKeepAliveState.
     */
    private var keepAliveEnabled = true
    /**
     * Time of the last touch in wall-clock milliseconds, compared against IDLE_TIMEOUT_MILLIS by
     * idleRunnable.
     */
    private var lastTouchTime: Long = 0
    private var isResumed = false
    @Volatile
    private var lagMillis: Long = 0
    /**
     * Only its parity matters: it picks which of the two record icons is shown on the current
     * blink tick.
     */
    private var blinkCount: Long = 0
    /**
     * Read from a boolean resource in onCreate; when false, onCreate hides the icon buttons and
     * highlight bars, and updateTabVisibility switches only the text views.
     */
    private var isTabletLayout = true
    /**
     * Index i in this list is page i of the pager, so the order here must match
     * createFragmentForTab.
     */
    private lateinit var topTabs: ArrayList<TopTab>

    /**
     * Fragments that implement this are told by setKeepAliveState when the idle timeout starts or
     * ends.
     */
    interface KeepAliveListener {
        fun setKeepAlive(enabled: Boolean)
    }

    /**
     * Maps page positions 0 to 5 to new fragments; getItemCount equals the six topTabs entries, so
     * the adapter only asks for positions that return a fragment.
     */
    private fun createFragmentForTab(position: Int): Fragment? {
        return when (position) {
            0 -> PatientConfigFragment()
            1 -> DeviceSettingsFragment2.newInstance()
            2 -> SensorsFragment()
            3 -> BiocalFragment()
            4 -> SessionTraceFragment.FACTORY.create()
            5 -> DeviceSetupFragment()
            else -> null
        }
    }

    /**
     * Views for one tab: the plain and highlighted variants are swapped by updateTabVisibility,
     * and tabContainer takes the click.
     */
    data class TopTab(
        val tabContainer: RelativeLayout,
        val tab: ImageButton,
        val tabButtonHighlighted: ImageButton,
        val tabText: TextView,
        val tabTextHighlighted: TextView,
        val tabHighlight: View
    )

    /**
     * Keyed by page position and filled only through putFragment; a missing position reads as
     * null, so the as? casts give null and the checks that use them return false.
     */
    private val fragments = SparseArray<Fragment>()

    // Blinks the record icon while a recording is running
    private val blinkRunnable = object : Runnable {
        override fun run() {
            // The blink reposts itself every 800 ms only while the activity is not finishing and
            // the menu exists; a run that fails either test does not reschedule.
            if (!isFinishing && optionsMenu != null) {
                val recordIcon = optionsMenu?.findItem(R.id.cmd_record)
                if (isStreaming) {
                    blinkCount++
                    if (blinkCount % 2L == 0L) {
                        recordIcon?.setIcon(R.drawable.ic_stiprec)
                    } else {
                        recordIcon?.setIcon(R.drawable.ic_record)
                    }
                } else {
                    // Resets the icon when streaming stops, so it doesn't stay on the alternate
                    // image.
                    recordIcon?.setIcon(R.drawable.ic_record)
                }
                uiHandler.postDelayed(this, 800)
            }
        }
    }

    private val idleRunnable = object : Runnable {
        override fun run() {
            // With the 300000 ms timeout checked once a second, keep-alive is dropped between 300
            // and about 301 s after the last touch; the keepAliveEnabled test means listeners hear
            // the false state only once.
            if (keepAliveEnabled && System.currentTimeMillis() - lastTouchTime > IDLE_TIMEOUT_MILLIS) {
                setKeepAliveState(false)
            }

            // onPause does not remove this post; the loop ends at the first run after isResumed
            // turns false.
            if (isResumed) {
                idleHandler.postDelayed(this, 1000)
            }
        }
    }

    private val timerRunnable = object : Runnable {
        override fun run() {
            // While resumed, a keep-alive goes out every 1000 ms. onPause removes the pending
            // post.
            if (isResumed) {
                // If getService returns null, nothing is sent, but the loop still reschedules.
                viewModel.getService()?.sendKeepAlive()
                timerHandler.postDelayed(this, 1000)
            }
        }
    }

    private val lagRunnable = object : Runnable {
        override fun run() {
            // Returning here ends the loop, since the repost at the end is skipped; onPause also
            // removes any pending post.
            if (!isResumed || isFinishing) return
            // The audio warning appears at most once while the view-model flag stays set. It needs
            // maxChunkSize to equal 219 and at least one channel of AUDIO_SIGNAL_TYPE.
            if (!viewModel.getHasWarnedAudio() && AuthenticateCommand.maxChunkSize == 219) {
                val audioChannel = SignalManager.instance.getAllChannels().find { DeviceConfig.AUDIO_SIGNAL_TYPE == it.getSignalType() }
                if (audioChannel != null) {
                    // A requestCode of -1 keeps onPositiveClick and onNegativeClick from
                    // forwarding the result to a page fragment, since both forward only when
                    // requestCode > -1.
                    val dialog = AlertDialogFragment.Companion.newInstanceWithOptionalNegative(applicationContext.getString(R.string.title_attention), applicationContext.getString(R.string.notify_audio_on), -1, "notify_audio_on", false)
                    dialog.show(supportFragmentManager, "notify_audio_on")
                    viewModel.setHasWarnedAudio(true)
                }
            }
            // Start time in nanoseconds, used only for the timing value in the debug log below.
            val load = System.nanoTime()
            var stopTime: Long = -1
            var stopSignal: Channel? = null
            for (ch in SignalManager.instance.getAllChannels()) {
                // Only channels with channel id ≤ 255, sampling rate ≥ 25.0 and at least one
                // sample count. The latest end time among them wins. If none qualify, stopTime
                // stays −1 and lagMillis keeps its previous value.
                if (ch.getChannelId() <= 255 && ch.getSamplingRate() >= 25.0 && ch.hasSamples()) {
                    val endTime = ch.getEndTime()
                    if (endTime > stopTime) {
                        stopSignal = ch
                        stopTime = endTime
                    }
                }
            }
            val stopLabel = stopSignal?.getLabel() ?: "nosignal"
            Logger.log.debug("LAG: Took %.2f ms to calculate stop time, signal: %s, settled: %b", ByteUtils.millisSince(load), stopLabel, DeviceStateSync.instance.isStale())
            // Lag is recomputed only when a qualifying channel exists and DeviceStateSync reports
            // isStale as true.
            if (stopTime > -1L && DeviceStateSync.instance.isStale()) {
                val deviceTimeMillis = DeviceStateSync.instance.toLocalTime(System.currentTimeMillis())
                // The end time is divided by 1000 before subtraction. Example: a device time of
                // 100000 and a stopTime of 80000000 give 100000 − 80000 = 20000 ms of lag.
                lagMillis = deviceTimeMillis - stopTime / 1000
                Logger.log.debug("Lag is %.2f seconds (deviceTimeMillis: %d, stopTimeMillis: %d)", getLagMillis() / 1000.0, deviceTimeMillis, stopTime / 1000)
                // Warns only when service-state bit 8 is set, lag exceeds 15000 ms and no lag
                // warning has been shown yet; with 20000 ms of lag and bit 8 set, the dialog
                // appears once.
                if ((connectionListener.getServiceState() and 8) > 0 && getLagMillis() > 15000 && !viewModel.getHasWarnedStreamLag()) {
                    val dialog = AlertDialogFragment.Companion.newInstanceWithOptionalNegative(applicationContext.getString(R.string.title_attention), applicationContext.getString(R.string.notify_stream_lag), -1, "notify_stream_lag", false)
                    dialog.show(supportFragmentManager, "notify_stream_lag")
                    viewModel.setHasWarnedStreamLag(true)
                }
            }
            // Reschedules every 2.5 s even when no lag was computed on this run.
            lagHandler.postDelayed(this, 2500)
        }
    }

    /**
     * Dialog callbacks use their requestCode as the page position passed here.
     */
    private fun getFragmentAt(position: Int): Fragment? {
        return fragments[position]
    }

    /**
     * Returns the most recent estimate; because lagMillis is volatile, readers on other threads
     * see the last write.
     */
    fun getLagMillis(): Long {
        return lagMillis
    }

    /**
     * Empties the view model's checked-question collection, which onSaveInstanceState stores as
     * strings.
     */
    fun clearCheckedQuestions() {
        viewModel.getCheckedQuestions().clear()
    }

    /**
     * Registered in onResume and unregistered in onPause, so page changes are only checked while
     * resumed.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        // Page changes are guarded by snapping back. Example: with tab 1 selected and unsaved
        // changes, a swipe to 2 sets the pager back to 1 and opens the unsaved dialog with
        // requestCode 2.
        override fun onPageSelected(position: Int) {
            Logger.log.debug("Page selected, no: %d, previous: %d", position, viewModel.getSelectedTab())

            // This early return also absorbs the callback raised by the snap-back, since that page
            // equals the stored tab.
            if (position == viewModel.getSelectedTab()) return
            if (hasUnsavedChanges()) {
                binding.a1sessionPager.currentItem = viewModel.getSelectedTab()
                showUnsavedDialog(position)
            } else if (isCurrentFragmentBusy()) {
                binding.a1sessionPager.currentItem = viewModel.getSelectedTab()
            } else {
                // Leaving a page while recording turns impedance mode off.
                if (viewModel.isRecording()) viewModel.setImpedanceMode(null, false)
                // The selected tab is stored before updateTabVisibility reads it back.
                viewModel.setSelectedTab(position)
                updateTabVisibility(viewModel.getSelectedTab())
            }
        }
    }

    /**
     * Both callbacks let the base listener handle the event first and then pass the state bits to
     * handleDeviceStatus; getServiceState on this object is read elsewhere for the latest bits.
     */
    private val connectionListener: DeviceServiceClient.ServiceListener = object : DeviceServiceClient.ServiceListener() {
        override fun onServiceState(state: Int, address: String?) {
            super.onServiceState(state, address)
            handleDeviceStatus(state)
        }

        override fun onAddressesChanged(
            state: Int,
            recorderAddress: String?,
            consoleAddress: String?,
            c1AdcAddress: String?
        ) {
            super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress)
            handleDeviceStatus(state)
        }
    }

    /**
     * Returns the current page's isSetupComplete result, and false when that page is not a
     * registered BaseSettingsFragment.
     */
    private fun hasUnsavedChanges(): Boolean {
        val settingsFragment = fragments[viewModel.getSelectedTab()] as? BaseSettingsFragment
        return settingsFragment?.isSetupComplete() ?: false
    }

    /**
     * True when the page-1 or page-0 settings fragment reports isSetupComplete; callers then
     * prefix their message with disconnect_config_old.
     */
    private fun isSetupFragmentReady(): Boolean {
        val configFragment = fragments[1] as? BaseSettingsFragment
        if (configFragment != null && configFragment.isSetupComplete()) {
            return true
        }
        val patientFragment = fragments[0] as? BaseSettingsFragment
        return patientFragment != null && patientFragment.isSetupComplete()
    }

    /**
     * Reports whether the current page has a pending session; pages that are not
     * BaseSettingsFragment never count as busy.
     */
    private fun isCurrentFragmentBusy(): Boolean {
        val settingsFragment = fragments[viewModel.getSelectedTab()] as? BaseSettingsFragment
        return settingsFragment?.isSessionPending() ?: false
    }

    private fun showDisconnectConfirm() {
        // Any registered settings fragment with a pending session suppresses the dialog entirely.
        for (i in 0 until fragments.size()) {
            val fragment = fragments.valueAt(i)
            if (fragment is BaseSettingsFragment && fragment.isSessionPending()) return
        }
        if (viewModel.getLoading().value!!) return
        // Bit 4 of the service state marks an active session here, the same bit handleDeviceStatus
        // uses for isStreaming.
        val isSessionActive = (connectionListener.getServiceState() and 4) > 0
        var canStartNew: Boolean
        // Message cases: setup ready gives config-old text plus notify_disconnect; otherwise a
        // first config entry with a calendar gives the session text if active, else a dated
        // old-session text; with no date it is session or plain notify text.
        val msg: String = if (isSetupFragmentReady()) {
            canStartNew = false
            String.format(Locale.US, "%s %s", getString(R.string.disconnect_config_old), getString(R.string.notify_disconnect))
        } else {
            val deviceConfig = viewModel.getDeviceConfig().value
            val firstConfig = deviceConfig?.getEntries()?.firstOrNull()
            var configDate: Calendar? = null
            if (firstConfig != null) {
                configDate = firstConfig.calendar
            }
            if (configDate != null) {
                // canStartNew is true only on this dated-config path, and only then can the
                // recording variant of the dialog appear.
                canStartNew = true
                val timestamp = String.format("%s, %s", ByteUtils.formatDate(applicationContext, configDate), ByteUtils.formatTime(applicationContext, configDate))
                if (isSessionActive) {
                    getString(R.string.disconnect_session_session)
                } else {
                    getString(R.string.disconnect_session_old, timestamp) + ". " + getString(R.string.notify_disconnect)
                }
            } else {
                canStartNew = false
                if (isSessionActive) getString(R.string.disconnect_session_session) else getString(R.string.notify_disconnect)
            }
        }
        // The message is built regardless, but a dialog is shown only while resumed.
        if (isResumed) {
            // The recording variant's tag lets onNeutralClick stop recording first; both tags lead
            // onPositiveClick to stopStreamingAndDisconnect.
            if (canStartNew && isSessionActive) {
                val dialog = AlertDialogFragment.Companion.newInstance(getString(R.string.disconnect_confirm), msg, -1, "disconnect_confirm_recording", R.string.action_disconnect, -1, R.string.stay_connected, null)
                dialog.show(supportFragmentManager, "disconnect_confirm_recording")
            } else {
                val dialog = AlertDialogFragment.Companion.newInstance(getString(R.string.disconnect_confirm), msg, -1, "disconnect_confirm", R.string.warn_button_disconnect, R.string.stay_connected, -1, null)
                dialog.show(supportFragmentManager, "disconnect_confirm")
            }
        }
    }

    private fun showVersionNotice() {
        // The firmware notice appears at most once while the view-model flag stays set; the flag
        // survives in the saved bundle.
        if (viewModel.getHasDisplayedFirmwarePetition()) return
        val dialog = AlertDialogFragment.Companion.newInstanceWithOptionalNegative(getString(R.string.title_firmware_upgrade), getString(R.string.msg_firmware_upgrade), -1, "notify_a1_version", false)
        dialog.show(supportFragmentManager, "notify_a1_version")
        viewModel.setHasDisplayedFirmwarePetition(true)
    }

    private fun showUnsavedDialog(tab: Int) {
        // The requestCode carries the tab the user tried to reach; onNegativeClick moves the pager
        // there after reverting changes.
        val dialog = AlertDialogFragment.Companion.newInstance(null, applicationContext.getString(R.string.notify_unsaved), tab, "notify_unsaved", R.string.warn_button_discard, R.string.stay_connected, R.string.warn_button_saveset, null)
        dialog.show(supportFragmentManager, "notify_unsaved")
    }

    private fun handleDeviceStatus(state: Int) {
        // All low 16 bits being zero ends the session. Example: state 0x10000 masks to 0, so the
        // activity disconnects, opens the device list and finishes without the checks below.
        if ((state and 0xFFFF) == 0) {
            viewModel.getService()?.sendDisconnect()
            startActivity(Intent(this, DeviceListActivity::class.java))
            finish()
            return
        }
        if ((state and 4) > 0) {
            isStreaming = true
            // While bit 4 is set, editing an existing recording is turned off on every update.
            viewModel.setCanEditExistingRecording(false)
        } else {
            isStreaming = false
            // After a stop-recording-then-disconnect request, the first update without bit 4 sends
            // the disconnect.
            if (isRecordingDisconnecting) viewModel.getService()?.sendDisconnect()
        }
        if ((state and 0x100) > 0) {
            // Toasts appear only on a transition, because the previous isRecording value is
            // checked before it is overwritten.
            if (!viewModel.isRecording()) Toast.makeText(applicationContext, R.string.status_recording, Toast.LENGTH_LONG).show()
            viewModel.setRecording(true)
        } else {
            if (viewModel.isRecording()) Toast.makeText(applicationContext, R.string.status_not_recording, Toast.LENGTH_LONG).show()
            viewModel.setRecording(false)
        }
        if ((state and 0x10) > 0) {
            val prefs = getSharedPreferences("device.conn", Context.MODE_PRIVATE)
            val major = prefs.getInt("device.major", -1)
            val minor = prefs.getInt("device.minor", -1)
            val patch = prefs.getInt("device.patch", -1)
            // Missing preferences read as -1; the notice shows when isVersionBefore returns false
            // for supportedFirmware {1,1,3} and the stored version parts.
            if (!CommandManager.isVersionBefore(supportedFirmware, major, minor, patch)) showVersionNotice()
        }
        updateHeader()
    }

    /**
     * Called when non-null pending values arrive: it restarts the stream and puts the pager back
     * on the stored tab. An IllegalStateException from the pager finishes the activity instead of
     * crashing.
     */
    private fun resetTab() {
        try {
            viewModel.getService()?.sendStartStream()
            binding.a1sessionPager.currentItem = viewModel.getSelectedTab()
            updateHeader()
        } catch (e: IllegalStateException) {
            Logger.log.error("Caught the fragment illegal state issue, closing activity to avoid crashing")
            finish()
        }
    }

    private fun updateTabVisibility(tab: Int) {
        for (i in topTabs.indices) {
            val tabLayout = topTabs[i]
            tabLayout.tabTextHighlighted.visibility = if (i == tab) View.VISIBLE else View.GONE
            tabLayout.tabText.visibility = if (i != tab) View.VISIBLE else View.GONE
            if (isTabletLayout) {
                // INVISIBLE rather than GONE keeps the highlight bar's space, so the tab layout
                // doesn't shift when the selection moves.
                tabLayout.tabHighlight.visibility = if (i == tab) View.VISIBLE else View.INVISIBLE
                tabLayout.tab.visibility = if (i != tab) View.VISIBLE else View.GONE
                tabLayout.tabButtonHighlighted.visibility = if (i == tab) View.VISIBLE else View.GONE
            }
        }
        // Invalidates the tab strip root after the visibility changes above.
        binding.a1sessionTabs.root.invalidate()
    }

    private fun confirmRecordingToggle() {
        // Service-state bit 4 decides the direction: when set, the dialog asks to stop; otherwise
        // it asks to start.
        if ((connectionListener.getServiceState() and 4) > 0) {
            var dlg = AlertDialogFragment.Companion.newInstance(getString(R.string.title_confirm_stop), applicationContext.getString(R.string.msg_confirm_stop_recording), -1, "stoprecording_confirm", R.string.ic_stop, -1, R.string.keep_recording, null)
            Logger.log.info("deviceConfig null: %s", (viewModel.getDeviceConfig().value == null).toString())
            viewModel.getDeviceConfig().value?.let { deviceConfig ->
                val configs = deviceConfig.getEntries()
                Logger.log.info("deviceConfigs: %d", configs.size)

                for (cfg in configs) {
                    // Any config entry that is pending or running swaps in an error dialog built
                    // with the tag NoTag instead of stoprecording_confirm.
                    if (cfg.isPending() || cfg.isRunning()) {
                        dlg = AlertDialogFragment.Companion.newInstance(getString(R.string.title_confirm_stop), applicationContext.getString(R.string.msg_save_pending_settings_error), -1, "NoTag", R.string.stay_connected, -1, -1, null)
                        break
                    }
                }
            }
            dlg.show(supportFragmentManager, "stoprecording_confirm")
        } else {
            // As in showDisconnectConfirm, setup-ready pages add the disconnect_config_old text in
            // front of the message.
            val recordingMsg: String = if (isSetupFragmentReady()) {
                String.format(Locale.US, "%s %s", getString(R.string.disconnect_config_old), getString(R.string.notify_start_recording))
            } else {
                getString(R.string.notify_start_recording)
            }
            val dlg = AlertDialogFragment.Companion.newInstance(getString(R.string.title_confirm_record), recordingMsg, -1, "startrecording_confirm", R.string.ic_stop, -1, R.string.keep_recording, null)
            dlg.show(supportFragmentManager, "startrecording_confirm")
        }
    }

    private fun onTabClicked(v: View) {
        for (i in topTabs.indices) {
            // Compares by identity with each stored container, so the matching index is also the
            // page position.
            if (topTabs[i].tabContainer === v) {
                selectTabIndex(i)
                return
            }
        }
    }

    private fun selectTabIndex(no: Int) {
        // Unsaved changes open the dialog and a busy page ignores the click; otherwise the pager
        // jumps without animation, and onPageSelected stores the new tab.
        if (hasUnsavedChanges()) showUnsavedDialog(no)
        else if (!isCurrentFragmentBusy()) binding.a1sessionPager.setCurrentItem(no, false)
    }

    /**
     * Only fragments registered in the map at call time are told; a fragment registered later
     * keeps whatever keep-alive state it had until the next call.
     */
    private fun setKeepAliveState(active: Boolean) {
        keepAliveEnabled = active

        for (i in 0 until fragments.size()) {
            val fragment = fragments.valueAt(i)
            if (fragment is KeepAliveListener) {
                Logger.log.debug("Setting screen keepalive state to: %b", keepAliveEnabled)
                fragment.setKeepAlive(keepAliveEnabled)
            }
        }
    }

    private fun updateHeader() {
        // The waiting indicator shows during either kind of disconnect or while loading is true.
        binding.a1sessionWaiting.visibility = if (isRecordingDisconnecting || isDisconnecting || viewModel.getLoading().value!!) View.VISIBLE else View.GONE

        optionsMenu?.let { menu ->
            val recMenu = menu.findItem(R.id.cmd_net)
            // The cmd_net item shows only while recording; hiding it also resets its icon to
            // ic_net.
            if (viewModel.isRecording()) {
                recMenu.setVisible(true)
            } else {
                recMenu.setIcon(R.drawable.ic_net)
                recMenu.setVisible(false)
            }
        }
        val lastDeviceState = DeviceStateSync.instance.getLastDeviceState()
        // With no known device state, the title falls back to an empty name, or only the serial in
        // parentheses.
        val deviceName = lastDeviceState?.name ?: ""
        supportActionBar?.let { ab ->
            val prefs = getSharedPreferences("device.conn", Context.MODE_PRIVATE)
            val serialNo = prefs.getString("device.serial", null)
            if (serialNo == null) ab.setTitle(deviceName)
            else ab.setTitle("$deviceName ($serialNo)")
        }
    }

    /**
     * Clears pending edits on the two settings pages, positions 1 and 0, whichever of them are
     * registered.
     */
    fun resetPendingChanges() {
        (fragments[1] as? BaseSettingsFragment)?.clearChanges()
        (fragments[0] as? BaseSettingsFragment)?.clearChanges()
    }

    fun putFragment(position: Int, fragment: Fragment) {
        // A second put at the same position replaces the earlier fragment.
        fragments.put(position, fragment)
    }

    override fun onTextEntered(requestCode: Int, tag: String, result: String) {
        // The requestCode is treated as a page position; if that page does not implement the
        // listener, the text is dropped.
        val fragment = getFragmentAt(requestCode)
        if (fragment is TextInputDialogFragment2.TextInputDialogListener) fragment.onTextEntered(requestCode, tag, result)
    }

    /**
     * Cancelled text input is ignored.
     */
    override fun onTextCancelled(requestCode: Int, tag: String) {}

    fun removeFragment(position: Int) {
        fragments.remove(position)
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        AppLog.write("A1SessionActivity started")

        binding = SessionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.a1sessionToolbar)
        applyBottomInsets(this, binding.a1sessionPager)

        // The saved state is restored before updateTabVisibility and the pager read the selected
        // tab.
        viewModel.restoreState(savedInstance)

        // The service is started with connectionListener, so state updates reach
        // handleDeviceStatus from here on.
        viewModel.startService(connectionListener)

        isTabletLayout = resources.getBoolean(R.bool.tab_layout)
        topTabs = arrayListOf(
            TopTab(
                    binding.a1sessionTabs.a1sessionTabcontainerPatient,
                    binding.a1sessionTabs.a1sessionTabPatient,
                    binding.a1sessionTabs.a1sessionTabPatientHighlighted,
                    binding.a1sessionTabs.a1sessionTabPatientText,
                    binding.a1sessionTabs.a1sessionTabPatientTexthighlighted,
                    binding.a1sessionTabs.a1sessionTabhighlightPatient
            ),
            TopTab(
                    binding.a1sessionTabs.a1sessionTabcontainerConfig,
                    binding.a1sessionTabs.a1sessionTabConfig,
                    binding.a1sessionTabs.a1sessionTabConfigHighlighted,
                    binding.a1sessionTabs.a1sessionTabConfigText,
                    binding.a1sessionTabs.a1sessionTabConfigTexthighlighted,
                    binding.a1sessionTabs.a1sessionTabhighlightConfig
            ),
            TopTab(
                    binding.a1sessionTabs.a1sessionTabcontainerSensors,
                    binding.a1sessionTabs.a1sessionTabSensors,
                    binding.a1sessionTabs.a1sessionTabSensorsHighlighted,
                    binding.a1sessionTabs.a1sessionTabSensorsText,
                    binding.a1sessionTabs.a1sessionTabSensorsTexthighlighted,
                    binding.a1sessionTabs.a1sessionTabhighlightSensors
            ),
            TopTab(
                    binding.a1sessionTabs.a1sessionTabcontainerBiocal,
                    binding.a1sessionTabs.a1sessionTabBiocal,
                    binding.a1sessionTabs.a1sessionTabBiocalHighlighted,
                    binding.a1sessionTabs.a1sessionTabBiocalText,
                    binding.a1sessionTabs.a1sessionTabBiocalTexthighlighted,
                    binding.a1sessionTabs.a1sessionTabhighlightBiocal
            ),
            TopTab(
                    binding.a1sessionTabs.a1sessionTabcontainerTraces,
                    binding.a1sessionTabs.a1sessionTabTraces,
                    binding.a1sessionTabs.a1sessionTabTracesHighlighted,
                    binding.a1sessionTabs.a1sessionTabTracesText,
                    binding.a1sessionTabs.a1sessionTabTracesTexthighlighted,
                    binding.a1sessionTabs.a1sessionTabhighlightTraces
            ),
            TopTab(
                    binding.a1sessionTabs.a1sessionTabcontainerDevice,
                    binding.a1sessionTabs.a1sessionTabDevice,
                    binding.a1sessionTabs.a1sessionTabDeviceHighlighted,
                    binding.a1sessionTabs.a1sessionTabDeviceText,
                    binding.a1sessionTabs.a1sessionTabDeviceTexthighlighted,
                    binding.a1sessionTabs.a1sessionTabhighlightDevice
            )
        )
        for (tab in topTabs) {
            // On the phone layout, only the text views of each tab stay visible.
            if (!isTabletLayout) {
                tab.tab.visibility = View.GONE
                tab.tabButtonHighlighted.visibility = View.GONE
                tab.tabHighlight.visibility = View.GONE
            }
            tab.tabContainer.setOnClickListener(tabClickListener)
        }
        supportActionBar?.let { ab ->
            ab.setDisplayHomeAsUpEnabled(false)
            ab.setDisplayShowHomeEnabled(false)
        }
        updateTabVisibility(viewModel.getSelectedTab())
        viewModel.getLoading().observe(this, Observer {
            updateHeader()
        })
        // Only non-null pending values trigger resetTab.
        viewModel.getPendingValues().observe(this, Observer {
            if (it != null) {
                resetTab()
            }
        })
        viewModel.startDownloads()
        // The first blink runs 1 s after creation and then reschedules itself.
        uiHandler.postDelayed(blinkRunnable, 1000)
        Logger.log.info("Sending Screen analytics")

        val app = application as NoxApplication
        // The screen name depends on the view model's online mode and goes to the application's
        // analytics object.
        val screenName = if (viewModel.isOnlineMode()) "A1SessionActivity_Online" else "A1SessionActivity_Ambulatory"
        app.analytics.t(screenName)

        // The adapter is set last because getItemCount reads topTabs, which must already be
        // initialised.
        binding.a1sessionPager.adapter = TopTabPagerAdapter(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.device_options, menu)
        // The menu is stored before updateHeader so cmd_net visibility is set right away.
        optionsMenu = menu
        updateHeader()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log.info("onDestroy")

        // The lag and keep-alive loops were already removed in onPause; here the service is
        // released, the fragment map emptied, blinking stopped and any file request cancelled.
        viewModel.releaseService()
        fragments.clear()
        uiHandler.removeCallbacks(blinkRunnable)
        viewModel.getFileRequest()?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.cmd_record -> {
                confirmRecordingToggle()
                true
            }
            R.id.cmd_disconnect -> {
                showDisconnectConfirm()
                true
            }
            R.id.cmd_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.cmd_net -> {
                // cmd_net switches impedance mode off, the same call made on page change and on
                // pause while recording.
                viewModel.setImpedanceMode(null, false)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // isResumed is cleared first, so the idle loop stops at its next run and any runnable
        // already queued does nothing further.
        isResumed = false
        binding.a1sessionPager.unregisterOnPageChangeCallback(pageChangeListener)
        lagHandler.removeCallbacks(lagRunnable)
        timerHandler.removeCallbacks(timerRunnable)
        if (viewModel.isRecording()) viewModel.setImpedanceMode(null, false)
        Logger.log.debug("onPause()")
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        Logger.log.debug("onResume()")
        binding.a1sessionPager.registerOnPageChangeCallback(pageChangeListener)
        // isResumed is set and the touch time reset before the loops start, so the loops run and
        // the idle timeout does not fire at once.
        lastTouchTime = System.currentTimeMillis()
        idleHandler.post(idleRunnable)
        lagHandler.post(lagRunnable)
        timerHandler.post(timerRunnable)
        setKeepAliveState(true)
        // The service's own keep-alive setting follows the disconnectwhenidle preference.
        viewModel.getService()?.setKeepAliveEnabled(ByteUtils.getBooleanPreference(applicationContext, "disconnectwhenidle"))
        updateHeader()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selected_tab", viewModel.getSelectedTab())
        outState.putBoolean("is_head_sensors_active", viewModel.isHeadSensorsActive())
        outState.putBoolean("is_sensor_grid_active", viewModel.isSensorGridActive())
        outState.putInt("biocal_question_no", viewModel.getBiocalQuestionNo())
        // Checked questions are stored as strings; restoreState receives them in that form.
        outState.putStringArray("biocal_checked_questions", viewModel.getCheckedQuestions().map { it.toString() }.toTypedArray())
        outState.putString("biocal_test_template", viewModel.getTestTemplate())
        outState.putBoolean("hasWarnedAudio", viewModel.getHasWarnedAudio())
        outState.putBoolean("hasWarnedStreamLag", viewModel.getHasWarnedStreamLag())
        outState.putBoolean("canEditExistingRecording", viewModel.getCanEditExistingRecording())
        outState.putBoolean("hasDisplayedRecorderFirmwareUpgradePetition", viewModel.getHasDisplayedFirmwarePetition())
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        lastTouchTime = System.currentTimeMillis()
        // Any interaction after an idle timeout re-enables keep-alive and notifies the listening
        // fragments.
        if (!keepAliveEnabled) setKeepAliveState(true)
    }

    override fun onNeutralClick(requestCode: Int, tag: String, args: Bundle?) {
        // Only the recording variant of the disconnect dialog uses this button. It stops recording,
        // and handleDeviceStatus finishes the disconnect once bit 4 clears.
        if (tag == "disconnect_confirm_recording") {
            viewModel.getService()?.sendStopRecording()
            isRecordingDisconnecting = true
            updateHeader()
        }
    }

    override fun onPositiveClick(requestCode: Int, tag: String, args: Bundle?) {
        if (tag == "notify_unsaved") {
            // Saving calls onSessionReset on the current page; the pager stays where the snap-back
            // left it.
            val settingsFragment = fragments[viewModel.getSelectedTab()] as BaseSettingsFragment?
            settingsFragment?.onSessionReset()
        } else if (tag == "startrecording_confirm") {
            viewModel.getService()?.sendStartRecording()
        } else if (tag == "stoprecording_confirm") {
            viewModel.getService()?.sendStopRecording()
        } else if (tag == "disconnect_confirm" || tag == "disconnect_confirm_recording") {
            isDisconnecting = true
            viewModel.stopStreamingAndDisconnect()
        } else if (requestCode > -1) {
            val listener = getFragmentAt(requestCode) as AlertDialogFragment.AlertDialogListener?
            listener?.onPositiveClick(requestCode, tag, args)
        }
    }

    override fun onNegativeClick(requestCode: Int, tag: String, args: Bundle?) {
        if (tag == "notify_unsaved") {
            val fragment = fragments[viewModel.getSelectedTab()]
            if (fragment is BaseSettingsFragment) {
                // Discarding reverts the current page, then moves to the tab stored in the
                // dialog's requestCode.
                fragment.revertChanges()
                binding.a1sessionPager.setCurrentItem(requestCode)
            }
        } else if (requestCode > -1) {
            val fragment = getFragmentAt(requestCode)
            if (fragment is AlertDialogFragment.AlertDialogListener) fragment.onNegativeClick(requestCode, tag, args)
        }
    }

    private inner class TopTabPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun getItemCount() = topTabs.size

        override fun createFragment(position: Int): Fragment {
            // Position comes from getItemCount, so it is always 0 to 5, and createFragmentForTab
            // returns a fragment for each.
            return createFragmentForTab(position)!!
        }
    }

    /**
     * This property is initialised when the activity is constructed, before onCreate attaches it
     * to the tab containers.
     */
    private val tabClickListener = View.OnClickListener { v -> onTabClicked(v) }

    companion object {

        private val supportedFirmware = intArrayOf(1, 1, 3)
        /**
         * 5 × 60 × 1000 = 300000 ms, checked once a second by idleRunnable.
         */
        private const val IDLE_TIMEOUT_MILLIS = (5 * 60 * 1000).toLong()
        private val templateNames = arrayOf("Recommended Bio Calibration Steps [AASM 2017]", "Standard PSG")
        private val configFileNames = arrayOf("SETUP.INI", "PATINF.NPF", "RECTEMP.GZ", "DEVICE.INI", "BIOCAL.GZ", "SENSORS.GZ")

        /**
         * The getters return the arrays themselves, so a caller that writes into one changes what
         * later callers see.
         */
        fun getTemplateNames(): Array<String> {
            return templateNames
        }

        fun getConfigFileNames(): Array<String> {
            return configFileNames
        }

        /**
         * Builds an explicit intent for this activity; the caller decides how to start it.
         */
        fun createIntent(ctx: Context) = Intent(ctx, A1SessionActivity::class.java)
    }
}
