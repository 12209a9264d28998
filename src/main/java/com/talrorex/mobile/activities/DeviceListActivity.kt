/*
 * Lists nearby Bluetooth devices and guides the user through connecting to one, then hands off to
 * a session screen. On start it checks runtime permissions and binds BluetoothDiscoveryService;
 * the service connection feeds each device list into DeviceConnectionViewModel and starts
 * scanning. Observers on the view model's LiveData drive the rest: connection state opens the
 * connecting or waiting dialogs, authFailed opens the password dialog, console status runs a
 * polling loop through a main-thread Handler, and waitingState updates the step icons. A C1
 * console ends with ADC metadata, which makes the service client connect to the reported
 * endpoints. Ambulatory devices and consoles end in startDeviceSession, which opens
 * A1SessionActivity or ConsoleConnectedActivity and finishes this one, and an NFC intent extra can
 * store a BDA that connects automatically once the device is discovered.
 */
package com.talrorex.mobile.activities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talrorex.mobile.R
import com.talrorex.mobile.bluecomm.BluetoothDiscoveryService
import app.binding.EditTextBinding
import app.binding.FragmentScreenBinding
import app.binding.LoadingIndicatorBinding
import app.binding.LoadingStatusBinding
import app.dialog.AlertDialogFragment.AlertDialogListener
import app.dialog.TextInputDialogFragment2.TextInputDialogListener
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import logging.Logger
import app.sensor.AdcChannel
import app.sensor.ConsoleStatus
import app.sensor.NoxDevice
import app.sensor.Packet
import org.json.JSONException
import org.json.JSONObject
import ui.settings.DeviceSettingsFragment
import app.device.AppLog
import app.device.ByteUtils
import app.device.ByteUtils.SessionTarget
import app.device.ConnectionState
import app.device.DeviceStreamParser
import app.device.BottomInsetsKt.applyBottomInsets
import app.console.DeviceConnectionViewModel
import java.util.Calendar

/**
 * Implements both dialog listener interfaces only to pass their callbacks on to the settings
 * fragment when it is present; all connection handling happens in the private handlers below.
 */
class DeviceListActivity : AppCompatActivity(), AlertDialogListener, TextInputDialogListener {
    /**
     * Each dialog is kept after it is built so that a repeated state change can reuse it or skip
     * it. onDestroy dismisses and clears the first three, and recorderDialog is cleared only by
     * its own dismiss listener.
     */
    private var connectingDialog: AlertDialog? = null
    private var waitingDialog: AlertDialog? = null
    private var passwordDialog: AlertDialog? = null
    private var recorderDialog: AlertDialog? = null

    private val viewModel: DeviceConnectionViewModel by viewModels()

    /**
     * discoveryService stays null until onServiceConnected runs, so each use goes through ?. and
     * does nothing before binding completes.
     */
    private var discoveryService: BluetoothDiscoveryService? = null
    private var bound = false

    private lateinit var binding: FragmentScreenBinding
    /**
     * Inflated once and reused as the waiting dialog's view, so updateStepIndicator can change its
     * icons whether or not the dialog is showing.
     */
    private val mainBinding by lazy {
        LoadingIndicatorBinding.inflate(layoutInflater)
    }
    /**
     * A single input view is shared by every showing of the password dialog, which is why
     * showPasswordDialog clears its text each time.
     */
    private val dialogBinding by lazy {
        EditTextBinding.inflate(layoutInflater)
    }

    /**
     * Main-thread handler that delays console status polls; abortConnection and onDestroy remove
     * any pending poll.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Receives the answer to sendCheckServiceBroadcast. An a1Address extra takes precedence over
     * consoleAddress, and either one replaces this screen with the matching session screen; with
     * neither extra, nothing happens.
     */
    private val serviceStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.talrorex.mobile.ACTION_SERVICE_STATUS") {
                val serviceIntent = when {
                    intent.getStringExtra("a1Address") != null -> {
                        A1SessionActivity.createIntent(this@DeviceListActivity)
                    }
                    intent.getStringExtra("consoleAddress") != null -> {
                        ConsoleConnectedActivity.newIntent(this@DeviceListActivity)
                    }
                    else -> {
                        null
                    }
                }

                // Navigate to the appropriate activity if the service is already running
                if (serviceIntent != null) {
                    startActivity(serviceIntent)
                    finish()
                }
            }
        }
    }

    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the polls that were posted
     * with it.
     */
    private val consoleCheckRunnable = Runnable { sendStatusRequest() }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as BluetoothDiscoveryService.LocalBinder
            this@DeviceListActivity.discoveryService = binder.service
            // Every device list update goes into the view model. If a device matching a BDA stored
            // earlier by handleNfcBda appears, the token is cleared before connecting, so later
            // updates do not connect to it again.
            discoveryService?.deviceLiveData?.observe(this@DeviceListActivity) { devices: List<NoxDevice> ->
                viewModel.setDevices(devices)

                val d = devices.firstOrNull { it.bda == viewModel.consoleToken }
                if (d != null) {
                    viewModel.consoleToken = ""

                    // Only a device that is not NotPrepared is marked StartedConsoleConnection,
                    // which later sends Connecting to the waiting dialog; a NotPrepared device
                    // connects with consoleState unchanged.
                    if (NoxDevice.helper.stateFromStatusMask(d.statusMask) != NoxDevice.DeviceState.NotPrepared) {
                        viewModel.consoleState = DeviceConnectionViewModel.ConsoleState.StartedConsoleConnection
                    }
                    viewModel.connectToDevice(d)
                }
            }

            // The scan starts only after the observer is attached.
            discoveryService?.startScan()
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            // After an unexpected disconnect bound is false, so onDestroy skips unbindService.
            this@DeviceListActivity.bound = false
            discoveryService = null
        }
    }

    /**
     * Handles the discovery service's events: a request to switch Bluetooth on, plus scan start,
     * stop and failure, which are reduced to one scanning flag in the view model.
     */
    private val deviceUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.log.error("DeviceUpdateReceiver: " + intent.action)

            // An intent without an action is ignored, and so is any action not listed here.
            when (val action = intent.action ?: return) {
                "BluetoothDiscoveryService.enable.bt" -> {
                    enableBluetooth()
                }
                "BluetoothDiscoveryService.bt.scan.start",
                "BluetoothDiscoveryService.bt.scan.stop",
                "BluetoothDiscoveryService.bt.scan.failed" -> {
                    // Failure counts the same as stop, so the refresh item becomes visible again.
                    val isScanning = when (action) {
                        "BluetoothDiscoveryService.bt.scan.start" -> true
                        "BluetoothDiscoveryService.bt.scan.stop" -> false
                        "BluetoothDiscoveryService.bt.scan.failed" -> false
                        else -> return
                    }

                    viewModel.setScanning(isScanning)
                }
            }
        }
    }

    /**
     * Rebuilding the menu makes onCreateMenu read viewModel.scanning again for the refresh item's
     * visibility; the parameter itself is not used.
     */
    private fun onScanningChanged(scanning: Boolean?) {
        invalidateMenu()
    }

    /**
     * Opens this app's page in system settings through a package: URI, so the user can grant
     * denied permissions by hand.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun finishOnPermissionDenied() {
        finish()
    }

    /**
     *  Warns when the system clock is set before 1 January 2016.
     */
    private fun checkDeviceDate() {
        val currentTime = Calendar.getInstance()
        val testDate = Calendar.getInstance()
        // The indexed assignment calls Calendar.set(year, month, date, hour, minute, second).
        // Months count from 0, so 0 is January, and milliseconds keep their current value.
        testDate[2016, 0, 1, 0, 0] = 0

        // No dialog when the clock is at or past the cut-off, or when the activity is already
        // finishing.
        if (currentTime >= testDate || isFinishing) return

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.no_date_title)
            .setMessage(R.string.wincomm_no_date_msg)
            .setNeutralButton(R.string.settings_confirm, null)
            .show()
    }



    /**
     * Picks the runtime permissions by API level: Android 13 and later add notifications to the
     * two Bluetooth permissions, Android 12 asks for only those two, and older versions ask for
     * fine location. If every one is already granted the service is bound at once; otherwise
     * binding waits for onRequestPermissionsResult.
     */
    private fun requestRequiredPermissions() {
        val permissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS
            )
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            else -> arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }

        val noPermission = permissions.any {
                    ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (noPermission) {
            ActivityCompat.requestPermissions(
                this, permissions, MY_PERMISSION_REQUEST_CODE
            )
        } else {
            bindDiscoveryService()
        }
    }

    /**
     * Builds the dialog once around mainBinding.root, then shows it with the device nick. It sets
     * the wake-up state to WaitingForWakeup, for which updateStepIndicator leaves the icons
     * unchanged.
     */
    private fun showWaitingDialog(device: NoxDevice) {
        if (waitingDialog == null) {
            waitingDialog = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.clear)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel) { _, _ ->
                    this.onWaitingDialogCancel()
                }
                .setView(mainBinding.root)
                .create()
        }

        waitingDialog!!.show()

        mainBinding.messageText.text =
            getString(R.string.connecting_to, device.nick)

        viewModel.setWaitingState(DeviceConnectionViewModel.WakeupState.WaitingForWakeup)
    }

    private fun onWaitingDialogCancel() {
        abortConnection()
    }

    /**
     * Opened when authFailed turns true.
     */
    private fun showPasswordDialog() {
        dialogBinding.editText.setText("")

        if (passwordDialog == null) {
            passwordDialog = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.patient_chooser_title)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel) { _, _ ->
                    this.onPasswordDialogCancel()
                }
                .setPositiveButton(R.string.settings_confirm) { _, _ ->
                    this.onPasswordDialogConfirm()
                }
                .setView(dialogBinding.root)
                .create()
        }

        passwordDialog!!.show()
    }

    private fun onPasswordDialogCancel() {
        abortConnection()
    }

    /**
     * Resets authFailed first, so that a later true value opens the dialog again. For a C1 console
     * the typed text is replaced by its hash, stored with ByteUtils.saveNick under the device's
     * bda and sent as the console-state request key. For other device types the raw text is stored
     * and sent as a PIN through the held service client. With no current device nothing happens.
     */
    private fun onPasswordDialogConfirm() {
        viewModel.setAuthFailed(false)

        var input = dialogBinding.editText.text.toString()
        val device = viewModel.currentDevice
        if (device != null) {
            if (device.deviceType == NoxDevice.DeviceType2.C1) {
                input = DeviceStreamParser.instance.hashPassword(input)
            }

            val ctx = applicationContext
            ByteUtils.saveNick(ctx, input, device.bda)

            if (device.deviceType == NoxDevice.DeviceType2.C1) {
                viewModel.requestConsoleState(input)
            } else {
                // Throws if the view model holds no service client at this point.
                val service = viewModel.serviceHolder.value!!
                service.sendPin(input)
            }
        }
    }



    /**
     * Reached for an ambulatory device whose state has 0x10 set. A Disconnected connection state
     * aborts the device in the view model; any other state opens the A1 session screen.
     */
    private fun resumeOrStartSession() {
        if (viewModel.connectionState.value == ConnectionState.Disconnected) {
            viewModel.abortConnectedDevice()
        } else {
            startDeviceSession(SessionTarget.A1)
        }
    }

    /**
     * Scanning stops and the call is logged even when the activity is finishing; only the
     * navigation is skipped in that case.
     */
    private fun startDeviceSession(target: SessionTarget) {
        discoveryService?.stopScan()

        AppLog.instance.info("DeviceListActivity: startDeviceSession: ${target}")

        if (isFinishing) {
            return
        }

        // A1, A1S and A1ViaC1 share the A1 session screen and Console opens the console screen.
        // Any other target leaves this screen open.
        val intent = when (target) {
            SessionTarget.A1, SessionTarget.A1S, SessionTarget.A1ViaC1 -> {
                Intent(this, A1SessionActivity::class.java)
            }
            SessionTarget.Console -> Intent(
                this, ConsoleConnectedActivity::class.java
            )
            else -> {
                null
            }
        }

        if (intent != null) {
            startActivity(intent)
            finish()
        }
    }

    /**
     * Registers the scan-event receiver, then binds with BIND_AUTO_CREATE, which creates the
     * service if it is not running. bound is set right away, before onServiceConnected has run.
     */
    private fun bindDiscoveryService() {
        BluetoothDiscoveryService.Companion.registerScanReceivers(this, deviceUpdateReceiver)
        bindService(
            Intent(this, BluetoothDiscoveryService::class.java),
            serviceConnection, BIND_AUTO_CREATE
        )
        bound = true
    }



    /**
     * Shared by every Cancel button. It removes a pending console poll so that none fires after
     * the abort, then has the view model reset its connection states.
     */
    private fun abortConnection() {
        AppLog.instance.warn("Aborted")

        handler.removeCallbacks(consoleCheckRunnable)

        this.viewModel.resetStates()
    }

    /**
     * Runs when the discovery service asks for Bluetooth to be enabled; the intent opens the
     * system prompt to switch it on.
     */
    private fun enableBluetooth() {
        val btOnIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // Below Android 12 the enable request is always started; from Android 12 on it is
        // started only when BLUETOOTH_CONNECT is granted, otherwise the event is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startActivity(btOnIntent)
        }
    }

    /**
     * Asks a running service for its status. If there is an active connection,
     * serviceStatusReceiver loads the respective status screen
     */
    private fun sendCheckServiceBroadcast() {
        val intent = Intent("com.talrorex.mobile.CHECK_SERVICE")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Sends a console packet with first argument 21 and a JSON body of {"timeout":300}, that is 5
     * * 60. The authentication is the same as in sendStatusRequest. Used by the Retry button of
     * the paused-recorder dialog.
     */
    private fun sendTimeoutCommand(address: String) {
        val data = JSONObject()
        try {
            data.put("timeout", 5 * 60)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val payload = data.toString().toByteArray()

        val passwordHash =
            Packet.companion.hashPassword(ByteUtils.deviceHash(applicationContext, address))
        val userHash = Packet.companion.hashPassword("user")
        // The password field is the hash of the stored device hash for this address.
        val packet = Packet(21, 0, -1, userHash, passwordHash, payload)

        // Nothing is sent when no service client is held.
        viewModel.serviceHolder.value?.sendConsoleCommand(packet)
    }

    /**
     * Forwards only while a fragment with the settings tag is in the fragment manager; the
     * nullable cast makes the call a no-op otherwise.
     */
    override fun onTextEntered(requestCode: Int, tag: String, value: String) {
        (supportFragmentManager.findFragmentByTag(
            FRAGMENT_TAG_SETTINGS) as TextInputDialogListener?)
            ?.onTextEntered(requestCode, tag, value)
    }

    override fun onTextCancelled(requestCode: Int, tag: String) {
        // Do nothing
    }

    /**
     * Same forwarding as onTextEntered, for the alert dialog buttons.
     */
    override fun onPositiveClick(requestCode: Int, tag: String, data: Bundle?) {
        (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SETTINGS) as AlertDialogListener?)
            ?.onPositiveClick(requestCode, tag, data)
    }

    override fun onNegativeClick(requestCode: Int, tag: String, data: Bundle?) {
        (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SETTINGS) as AlertDialogListener?)
            ?.onNegativeClick(requestCode, tag, data)
    }

    override fun onNeutralClick(requestCode: Int, tag: String, data: Bundle?) {
        (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SETTINGS) as AlertDialogListener?)
            ?.onNeutralClick(requestCode, tag, data)
    }

    /**
     * Body of the console poll. For a current C1 device it sends a packet with first argument 1
     * and an empty JSON object, authenticated with the hashed name "user" and the hash of the
     * device hash stored for that bda. With no current device, or a non-C1 one, it does nothing.
     * It never posts itself again; onLastConsoleStatus schedules the next run when
     * viewModel.consoleStatus changes.
     */
    private fun sendStatusRequest() {
        val device = viewModel.currentDevice ?: return
        if (device.deviceType == NoxDevice.DeviceType2.C1) {
            val body = JSONObject().toString().toByteArray()
            val passwordHash = Packet.companion.hashPassword(
                ByteUtils.deviceHash(applicationContext, device.bda)
            )
            val userHash = Packet.companion.hashPassword("user")

            val packet = Packet(1, 0, -1, userHash, passwordHash, body)

            viewModel.serviceHolder.value?.sendConsoleCommand(packet)
        }
    }

    /**
     * Builds a new non-cancelable dialog with its own status view on every call; the caller keeps
     * it in connectingDialog.
     */
    private fun createConnectingDialog(text: String): AlertDialog {
        val st = LoadingStatusBinding.inflate(layoutInflater)
        st.messageText.text = text

        return MaterialAlertDialogBuilder(this)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ -> abortConnection() }
            .setView(st.root)
            .create()
    }

    /**
     * The menu is rebuilt through invalidateMenu on every scan or back stack change, so visibility
     * is worked out each time.
     */
    private fun setupMenu() {
        this.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_action_bar, menu)

                val item = menu.findItem(R.id.menuRefresh)
                val fragment = supportFragmentManager.findFragmentByTag(
                    FRAGMENT_TAG_SETTINGS)
                // The refresh item is shown only when scanning is exactly false, so a null value
                // hides it, and only while the settings fragment is absent.
                item.isVisible = viewModel.scanning.value == false && fragment == null

                val settingsItem = menu.findItem(R.id.menuSettings)
                settingsItem.isVisible = fragment == null
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        this@DeviceListActivity.onBackPressed()
                        return true
                    }
                    R.id.menuRefresh -> {
                        Logger.log.debug("Sending start scan event")
                        discoveryService?.startScan()
                    }
                    R.id.menuSettings -> {
                        showFragment(DeviceSettingsFragment(),
                            FRAGMENT_TAG_SETTINGS)
                    }
                }
                return false
            }
        })
    }

    /**
     * Tests stateCode bits in priority order, 0x20, then 0x40, then 0x10, so only one branch runs.
     * For example 0x30 takes the 0x20 branch and does not start a session. oldState is only
     * logged.
     */
    private fun handleAmbulatoryState(state: Int, oldState: Int, bda: String) {
        AppLog.instance.info("DeviceListActivity: handleAmbulatoryState: state=$state, oldState=$oldState, bda=$bda")

        // The isConfigured guard lets the device be marked only once until a 0x40 state clears the
        // guard.
        if (state.hasFlag(0x20)) {
            // The configured guard makes the device get marked only once per configuration.
            // Setting authFailed to true then opens the password dialog through its observer.
            if (!viewModel.isConfigured) {
                viewModel.isConfigured = true

                ByteUtils.markAmbulatory(applicationContext, bda)
                viewModel.setAuthFailed(true)
            }
        } else if (state.hasFlag(0x40)) {
            viewModel.isConfigured = false
        } else if (state.hasFlag(0x10)) {
            resumeOrStartSession()
        }

        // With a multi-bit mask hasFlag is true when any of the low 16 bits is set. For example
        // state 0x20000 has none, so the system flag is cleared, while 0x10 leaves it alone.
        if (!state.hasFlag(0xFFFF)) {
            ByteUtils.setSystemFlag(applicationContext, false)
        }
    }

    /**
     * True when any bit of flag is also set in the receiver; with a mask of several bits this is
     * not an all-bits test.
     */
    private fun Int.hasFlag(flag: Int): Boolean = (this and flag) > 0

    /**
     * Chooses the next step for a connected C1. Example: attachedState 0x20000, with bits 0 and 1
     * clear, plus consoleState Off and no cmdEndpoint, opens the console screen; 0x20001 fails the
     * bit-0 test and falls through. While a console status is requested or a console connection
     * has started, another state request is sent with the stored device hash. Once the wake-up
     * steps reach Done, the A1-via-C1 session opens.
     */
    private fun handleConsoleState(
        device: NoxDevice,
        state: Int,
        a1ViaC1State: DeviceConnectionViewModel.ConsoleState
    ) {
        AppLog.instance.info("Handle console state: $state, a1ViaC1State: $a1ViaC1State")

        if ((state and 0x20000) > 0 &&
            (state and 1) == 0 &&
            (state and 2) == 0 &&
            a1ViaC1State == DeviceConnectionViewModel.ConsoleState.Off &&
            viewModel.cmdEndpoint == null
        ) {
            startDeviceSession(SessionTarget.Console)
        } else if (a1ViaC1State == DeviceConnectionViewModel.ConsoleState.ConsoleStatusRequested ||
            a1ViaC1State == DeviceConnectionViewModel.ConsoleState.StartedConsoleConnection
        ) {
            viewModel.requestConsoleState(
                ByteUtils.deviceHash(
                    applicationContext,
                    device.bda
                )
            )
        } else if (viewModel.waitingState.value == DeviceConnectionViewModel.WakeupState.Done) {
            startDeviceSession(SessionTarget.A1ViaC1)
        }
    }

    /**
     * Null or empty BDAs are ignored, and the loop keeps the last match. If the device is not
     * visible yet, the BDA waits in consoleToken until serviceConnection's observer sees it.
     */
    private fun handleNfcBda(bdaNFC: String?) {
        if (bdaNFC != null && bdaNFC.isNotEmpty()) {
            var device: NoxDevice? = null

            for (dd in viewModel.visibleDevices) {
                if (dd.bda == bdaNFC) {
                    device = dd
                }
            }

            if (device == null) {
                Logger.log.error("Set waiting BDA: %s", bdaNFC)
                viewModel.consoleToken = bdaNFC
            } else {
                // A visible NotPrepared device is connected through a new C1 built from the BDA
                // alone, not the listed entry, and consoleState is left unchanged. Any other state
                // marks StartedConsoleConnection, so Connecting shows the waiting dialog.
                if (NoxDevice.helper.stateFromStatusMask(device.statusMask) == NoxDevice.DeviceState.NotPrepared) {
                    val notPreparedDevice = NoxDevice.NoxDeviceBuilder(bdaNFC, NoxDevice.DeviceType2.C1).build()
                    viewModel.connectToDevice(notPreparedDevice)
                } else {
                    viewModel.consoleState = DeviceConnectionViewModel.ConsoleState.StartedConsoleConnection
                    viewModel.connectToDevice(device)
                }
            }
        }
    }

    private fun observeConnectionState() {
        viewModel.connectionState.observe(this) {
            this.onConnectionStateChanged(
                it
            )
        }
    }

    /**
     * state!! throws on a null value. Connecting stops scanning and shows a dialog, Connected
     * sends the current device to a handler by its type, and Disconnected dismisses the connecting
     * dialog and starts scanning again.
     */
    private fun onConnectionStateChanged(state: ConnectionState?) {
        Logger.log.debug("Connection state changed: %s", state)

        if (state == ConnectionState.Disconnected) {
            connectingDialog?.dismiss()
        }

        when (state!!) {
            ConnectionState.Connecting -> {
                val device = viewModel.currentDevice ?: return
                discoveryService?.stopScan()

                // A C1 whose consoleState is not Off gets the step-based waiting dialog; every
                // other device gets a plain connecting dialog showing its nick or a fallback name.
                if (device.deviceType == NoxDevice.DeviceType2.C1 &&
                    viewModel.consoleState != DeviceConnectionViewModel.ConsoleState.Off
                ) {
                    // Returning here keeps a second copy from appearing when Connecting is
                    // observed again while the dialog is still up.
                    if (waitingDialog != null && waitingDialog!!.isShowing) return
                    showWaitingDialog(device)
                } else {
                    if (connectingDialog != null && connectingDialog!!.isShowing) return

                    val nick = if (TextUtils.isEmpty(device.nick)) {
                        getString(R.string.device_unknown_name)
                    } else {
                        device.nick
                    }

                    val message = getString(R.string.connecting_to, nick)
                    val dlg = createConnectingDialog(message)

                    dlg.show()
                    connectingDialog = dlg
                }
            }
            ConnectionState.Connected -> {
                val device = viewModel.currentDevice ?: return

                when (device.deviceType) {
                    NoxDevice.DeviceType2.A1, NoxDevice.DeviceType2.T3, NoxDevice.DeviceType2.A1s -> handleAmbulatoryState(
                        viewModel.stateCode,
                        viewModel.prevStateCode,
                        device.bda
                    )
                    NoxDevice.DeviceType2.C1 -> handleConsoleState(
                        device,
                        viewModel.attachedState,
                        viewModel.consoleState
                    )
                    else -> {
                        Logger.log.warn("Device type not supported")
                    }
                }
            }
            ConnectionState.Disconnected -> {
                connectingDialog?.dismiss()
                discoveryService?.startScan()
            }
        }
    }

    /**
     * Runs the C1 polling loop, where each poll is posted 2000 ms ahead. Without both endpoints, a
     * recorder that is not ready sets WaitingForRecorderConnection, standby also shows the paused
     * dialog, and any other status just polls again. With both endpoints, not ready or standby
     * polls again and sets WaitingForConfiguration; otherwise it sets WaitingForAppConnection and
     * requests ADC channel info keyed by the hashed device hash, and no further poll is posted.
     */
    private fun onLastConsoleStatus(status: ConsoleStatus?) {
        if (status == null) {
            return
        }

        Logger.log.error("LastConsoleStatus %s", status.toString())

        val device = viewModel.currentDevice
        if (device != null) {
            if (viewModel.cmdEndpoint == null || viewModel.dataEndpoint == null) {
                if (!status.recordingSettings.isRecorderReady) {
                    viewModel.setWaitingState(DeviceConnectionViewModel.WakeupState.WaitingForRecorderConnection)

                    handler.removeCallbacks(consoleCheckRunnable)
                    handler.postDelayed(consoleCheckRunnable, 2000)
                } else if (status.recordingSettings.isStandby) {
                    handler.postDelayed(consoleCheckRunnable, 2000)

                    // The dialog is built only while recorderDialog is null, so repeated standby
                    // statuses do not stack dialogs; the dismiss listener clears it so a later
                    // standby can show it again.
                    if (recorderDialog == null) {
                        recorderDialog = MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.recorder_paused_title)
                            .setMessage(R.string.recorder_paused_msg)
                            .setCancelable(false)
                            .setOnDismissListener { this.onRecorderDialogDismiss() }
                            .setNegativeButton(R.string.cancel) { _, _ ->
                                this.onRecorderDialogCancel()
                            }
                            .setPositiveButton(R.string.settings_confirm) { _, _ ->
                                this.onRecorderDialogRetry(device)
                            }
                            .create()
                        recorderDialog!!.show()
                    }

                    viewModel.setWaitingState(DeviceConnectionViewModel.WakeupState.WaitingForRecorderConnection)
                } else {
                    handler.removeCallbacks(consoleCheckRunnable)
                    handler.postDelayed(consoleCheckRunnable, 2000)
                }
            } else {
                if (!status.recordingSettings.isRecorderReady ||
                    status.recordingSettings.isStandby
                ) {
                    handler.removeCallbacks(consoleCheckRunnable)
                    handler.postDelayed(consoleCheckRunnable, 2000)

                    viewModel.setWaitingState(DeviceConnectionViewModel.WakeupState.WaitingForConfiguration)
                } else {
                    viewModel.setWaitingState(DeviceConnectionViewModel.WakeupState.WaitingForAppConnection)

                    val key = Packet.companion.hashPassword(
                        ByteUtils.deviceHash(
                            applicationContext,
                            device.bda
                        )
                    )
                    viewModel.requestAdcChannelInfo(key)
                }
            }
        }
    }

    private fun onRecorderDialogDismiss() {
        recorderDialog = null
    }

    private fun onRecorderDialogCancel() {
        abortConnection()
    }

    /**
     * Sends the timeout command, then replaces any pending poll with one that runs without delay.
     */
    private fun onRecorderDialogRetry(device: NoxDevice) {
        sendTimeoutCommand(device.bda)

        handler.removeCallbacks(consoleCheckRunnable)
        handler.post(consoleCheckRunnable)
    }

    /**
     * Runs on every back stack change. The Up arrow shows only while a fragment is on the back
     * stack, and the menu is rebuilt so its items follow the settings fragment.
     */
    private fun refreshActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(
            supportFragmentManager.backStackEntryCount > 0
        )
        invalidateMenu()
    }

    /**
     * False values are ignored; the dialog is closed only through its own buttons.
     */
    private fun onPasswordDialogRequested(authFailed: Boolean) {
        if (authFailed) {
            showPasswordDialog()
        }
    }

    /**
     * Last step of the C1 path. It marks the wake-up steps Done, builds ADC channels from the
     * metadata, and has the service client connect to the command endpoint's address with the data
     * and command ports, then closes the console link. With no ADC endpoint only the channel info
     * is skipped.
     */
    private fun onAdcMetadata(metadata: JSONObject?) {
        if (metadata == null) {
            return
        }

        viewModel.setWaitingState(DeviceConnectionViewModel.WakeupState.Done)

        val channels = AdcChannel.companion.createChannels(applicationContext, metadata)

        // This needs a held service client and non-null cmdEndpoint and dataEndpoint; each `!!` throws
        // when its value is missing.
        val client = viewModel.serviceHolder.value!!
        // Setting consoleState to Off means a later Connected for this console goes to the first
        // or last branch of handleConsoleState instead of requesting the console state again.
        viewModel.consoleState = DeviceConnectionViewModel.ConsoleState.Off

        client.sendConnect(
            viewModel.cmdEndpoint!!.address,
            viewModel.dataEndpoint!!.port, viewModel.cmdEndpoint!!.port,
            true
        )

        val adcEndpoint = viewModel.adcEndpoint
        if (adcEndpoint != null) {
            client.sendAdcChannelInfo(
                adcEndpoint.address, adcEndpoint.port,
                channels
            )
        } else {
            Logger.log.error("Could not find ADC endpoint, not conneceting to C1 ADC channels")
        }

        Logger.log.error("adcMetadata: C1 console has done its job, closing connection")
        client.consoleDisconnect()
    }

    /**
     * Maps each wake-up state to a count of marked steps: Off 0, WaitingForRecorderConnection 1,
     * WaitingForConfiguration 2, WaitingForAppConnection 3, Done 4. WaitingForWakeup leaves the
     * views as they are. The list order is One, Four, Two, Three, so a count of 2 reveals iconOne
     * and iconFour.
     */
    private fun updateStepIndicator(state: DeviceConnectionViewModel.WakeupState?) {
        if (state == null) {
            return
        }

        when (state) {
            DeviceConnectionViewModel.WakeupState.WaitingForWakeup ->
                {}
            DeviceConnectionViewModel.WakeupState.Off ->
                setStepVisibility(
                    listOf(
                        Pair(
                            mainBinding.iconOne,
                            mainBinding.spinnerOne,
                        ),
                        Pair(
                            mainBinding.iconFour,
                            mainBinding.spinnerFour,

                        ),
                        Pair(
                            mainBinding.iconTwo,
                            mainBinding.spinnerTwo,
                        ),
                        Pair(
                            mainBinding.iconThree,
                            mainBinding.spinnerThree
                        )
                    ),
                    0
                )
            DeviceConnectionViewModel.WakeupState.WaitingForRecorderConnection ->
                setStepVisibility(
                    listOf(
                        Pair(
                            mainBinding.iconOne,
                            mainBinding.spinnerOne,
                        ),
                        Pair(
                            mainBinding.iconFour,
                            mainBinding.spinnerFour,

                        ),
                        Pair(
                            mainBinding.iconTwo,
                            mainBinding.spinnerTwo,
                        ),
                        Pair(
                            mainBinding.iconThree,
                            mainBinding.spinnerThree
                        )
                    ),
                    1
                )
            DeviceConnectionViewModel.WakeupState.WaitingForConfiguration ->
                setStepVisibility(
                    listOf(
                        Pair(
                            mainBinding.iconOne,
                            mainBinding.spinnerOne,
                        ),
                        Pair(
                            mainBinding.iconFour,
                            mainBinding.spinnerFour,

                        ),
                        Pair(
                            mainBinding.iconTwo,
                            mainBinding.spinnerTwo,
                        ),
                        Pair(
                            mainBinding.iconThree,
                            mainBinding.spinnerThree
                        )
                    ),
                    2
                )
            DeviceConnectionViewModel.WakeupState.WaitingForAppConnection ->
                setStepVisibility(
                    listOf(
                        Pair(
                            mainBinding.iconOne,
                            mainBinding.spinnerOne,
                        ),
                        Pair(
                            mainBinding.iconFour,
                            mainBinding.spinnerFour,

                            ),
                        Pair(
                            mainBinding.iconTwo,
                            mainBinding.spinnerTwo,
                        ),
                        Pair(
                            mainBinding.iconThree,
                            mainBinding.spinnerThree
                        )
                    ),
                    3
                )
            DeviceConnectionViewModel.WakeupState.Done -> {
                setStepVisibility(
                        listOf(
                            Pair(
                                mainBinding.iconOne,
                                mainBinding.spinnerOne,
                            ),
                            Pair(
                                mainBinding.iconFour,
                                mainBinding.spinnerFour,

                                ),
                            Pair(
                                mainBinding.iconTwo,
                                mainBinding.spinnerTwo,
                            ),
                            Pair(
                                mainBinding.iconThree,
                                mainBinding.spinnerThree
                            )
                        ),
                        4
                )
            }
        }
    }

    /**
     * Pairs before index current become VISIBLE and the rest GONE, and each second view copies its
     * first view's visibility. With current 1 only the first pair shows; with 4 all four do.
     */
    private fun setStepVisibility(steps: List<Pair<View, View>>, current: Int) {
        steps.forEachIndexed { i, p ->
            p.first.visibility =
                if (i < current) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            p.second.visibility =
                if (p.first.visibility == View.VISIBLE) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }

    /**
     * Replaces the container's content and adds the transaction to the back stack under the same
     * tag, which the menu and the dialog forwarding look up by.
     */
    fun showFragment(fragment: Fragment, tag: String) {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fragment_container, fragment, tag)
        ft.addToBackStack(tag)
        ft.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered first, so it is in place for the status check that onResume sends.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceStatusReceiver,
            IntentFilter("com.talrorex.mobile.ACTION_SERVICE_STATUS"))

        binding = FragmentScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        applyBottomInsets(this, binding.fragmentContainerView)

        supportFragmentManager.addOnBackStackChangedListener { this.refreshActionBar() }

        // An NFC BDA from the launching intent is handled before the observers are attached; if
        // the device is not listed yet it waits in consoleToken.
        val bdaNfc = intent.getStringExtra(CONSOLE_BDA_NFC)
        if (bdaNfc != null) {
            Logger.log.error("bdaNFC %s", bdaNfc)
            handleNfcBda(bdaNfc)
        }

        viewModel.scanning.observe(this) { this.onScanningChanged(it) }
        viewModel.authFailed.observe(this) { this.onPasswordDialogRequested(it) }
        observeConnectionState()
        viewModel.kvdbValue.observe(this) { this.onAdcMetadata(it) }
        viewModel.waitingState.observe(this) { this.updateStepIndicator(it) }

        // Error messages are collected only while the activity is resumed, and collection restarts
        // on each resume.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.messageFlow.collect(ErrorMessageCollector(this@DeviceListActivity))
            }
        }
        viewModel.consoleStatus.observe(this) { this.onLastConsoleStatus(it) }

        setupMenu()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStatusReceiver)
        BluetoothDiscoveryService.Companion.unregisterScanReceiver(this, deviceUpdateReceiver)

        // Just conducting some kind of cleanup here...
        handler.removeCallbacks(consoleCheckRunnable)

        connectingDialog?.dismiss()
        connectingDialog = null

        waitingDialog?.dismiss()
        waitingDialog = null

        passwordDialog?.dismiss()
        passwordDialog = null

        // Unbinds what bindDiscoveryService bound, also before the service has connected.
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }

        // After unbinding, the service is also stopped explicitly; stopService ends a started
        // service once no clients are bound to it.
        discoveryService?.deviceLiveData?.removeObservers(this)
        stopService(Intent(this, BluetoothDiscoveryService::class.java))

        super.onDestroy()
    }

    /**
     * Handles an NFC BDA that arrives while this screen already exists; a missing extra is passed
     * as null and handleNfcBda ignores it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val bdaNfc = intent.getStringExtra(CONSOLE_BDA_NFC)
        Logger.log.error("bdaNFC %s", bdaNfc)
        handleNfcBda(bdaNfc)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            Logger.log.debug(
                "grantResult BT connect length: %s",
                "${grantResults.size} permission: ${requestCode}"
            )

            // Binds only when the result is non-empty and every entry is granted; any other
            // result, including an empty one, shows a dialog that offers app settings or
            // finishing.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                bindDiscoveryService()
                return
            }

            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.permissions_required_title)
                .setMessage(R.string.permissions_required_message)
                .setPositiveButton(R.string.permissions_required_positive) { _, _ ->
                    openAppSettings()
                }
                .setNegativeButton(R.string.permissions_required_negative) { _, _ ->
                    finishOnPermissionDenied()
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * On every resume it asks a running service for its status, which can move to a session screen
     * through serviceStatusReceiver, and then checks the clock.
     */
    override fun onResume() {
        super.onResume()

        sendCheckServiceBroadcast()

        checkDeviceDate()
    }

    /**
     * Permissions are checked on every start, so coming back from app settings with them granted
     * leads to bindDiscoveryService.
     */
    override fun onStart() {
        super.onStart()

        requestRequiredPermissions()
    }

    override fun onStop() {
        super.onStop()

        // If unregistering throws IllegalArgumentException, the stack trace is printed and the
        // stop continues.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceUpdateReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Turns strings from viewModel.messageFlow into dialogs. Only the four listed Bluetooth error
     * texts produce one; any other value, including null, is dropped by the contains check before
     * the when.
     */
    private class ErrorMessageCollector(
        private val activity: DeviceListActivity
    ) : FlowCollector<String?> {
        override suspend fun emit(value: String?) {
            collectError(errorCode = value)
        }

        private fun collectError(errorCode: String?) {
            val errorNumbers = listOf(
                "Bonding failed",
                "Undefined bluetooth error",
                "Bluetooth timed out",
                "Device error"
            )

            if (errorNumbers.contains(errorCode)) {
                val message = when (errorCode) {
                    "Undefined bluetooth error" -> {
                        activity.getString(R.string.bluetooth_error_undefined)
                    }
                    "Bonding failed" -> {
                        activity.getString(R.string.bluetooth_error_bond_failed)
                    }
                    "Bluetooth timed out" -> {
                        activity.getString(R.string.bluetooth_error_timedout)
                    }
                    "Device error" -> {
                        activity.getString(R.string.bluetooth_error_device)
                    }
                    else -> {
                        throw RuntimeException("Unknown error code: $errorCode")
                    }
                }

                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.permissions_required_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.settings_confirm, null)
                    .show();
            }
        }
    }

    /**
     * The request code links requestRequiredPermissions to onRequestPermissionsResult. The
     * settings tag is shared by showFragment, the menu and the dialog forwarding, and the NFC key
     * is the extra read in onCreate and onNewIntent.
     */
    companion object {
        private const val MY_PERMISSION_REQUEST_CODE = 2

        private const val FRAGMENT_TAG_SETTINGS =
            "fragment_tag_settings"

        private const val CONSOLE_BDA_NFC = "intent_key_c1_via_a1_bda"
    }
}
