/*
 * Binds to the device service on create and watches the console's address state. When that state
 * is 0, or the user picks Disconnect, isConsoleBusy is set and the screen switches to
 * DeviceListActivity. Fragments share one frame: DeviceInfoFragment is added on first create, and
 * the network menu item replaces it with NetworkConfigFragment on the back stack. A back stack
 * listener switches the up arrow and rebuilds the menu, so the network item is hidden while a
 * pushed screen is shown. Dialog callbacks go to the fragment in the frame when it implements the
 * matching listener.
 */
package com.talrorex.mobile.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.binding.FrameScreenBinding
import app.device.BottomInsetsKt.applyBottomInsets
import app.dialog.AlertDialogFragment.AlertDialogListener
import app.dialog.TextInputDialogFragment2.TextInputDialogListener
import app.serial.DeviceServiceClient
import com.talrorex.mobile.R
import ui.settings.DeviceInfoFragment
import ui.settings.NetworkConfigFragment

/**
 * The console status screen, shown while the app is connected to a console: the console's
 * information (DeviceInfoFragment) and, from the menu, its network settings (NetworkConfigFragment).
 * Dialog results go to the fragment shown. Returns to the device list when the console link ends.
 */
class ConsoleConnectedActivity : AppCompatActivity(), AlertDialogListener, TextInputDialogListener {
    private lateinit var binding: FrameScreenBinding
    private lateinit var serviceClient: DeviceServiceClient

    /**
     * Set once the console link is being closed; the screens then stop polling the console.
     */
    var isConsoleBusy = false
        private set

    private val serviceListener = object : DeviceServiceClient.ServiceListener() {
        override fun onConsoleAddress(state: Int, address: String?) {
            // The base listener's handling runs first, and only then can state 0 close the screen.
            super.onConsoleAddress(state, address)
            // 0: the console went away
            if (state == 0) {
                isConsoleBusy = true
                showDeviceList()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FrameScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        applyBottomInsets(this, binding.activityfragmentMainFrame)
        // Runs on every back stack change. The up arrow shows only while an entry exists, and
        // invalidateOptionsMenu makes onCreateOptionsMenu run again to update the network item.
        supportFragmentManager.addOnBackStackChangedListener {
            supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
            invalidateOptionsMenu()
        }

        // The client uses the application context; onDestroy disconnects it, so each create is
        // paired with one disconnect.
        serviceClient = DeviceServiceClient(applicationContext, serviceListener)
        serviceClient.startAndBind()

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding one here would put a second DeviceInfoFragment in the frame.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(binding.activityfragmentMainFrame.id, DeviceInfoFragment.companion.newInstance())
                .commit()
        }
    }

    override fun onDestroy() {
        serviceClient.disconnectService()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_console, menu)
        // Example: with NetworkConfigFragment pushed, the count is 1 and the item is hidden.
        // Pressing up pops the count to 0, and the listener rebuilds the menu so the item shows
        // again.
        menu.findItem(R.id.menuNetwork).isVisible = supportFragmentManager.backStackEntryCount == 0
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> supportFragmentManager.popBackStack()
            R.id.menuNetwork -> supportFragmentManager.beginTransaction()
                .replace(binding.activityfragmentMainFrame.id, NetworkConfigFragment.factory.create())
                .addToBackStack(null)
                .commit()
            // The flag is set before consoleDisconnect so the screens stop polling first. The
            // activity then leaves without waiting for the service's state 0 report.
            R.id.menuDisconnect -> {
                isConsoleBusy = true
                serviceClient.consoleDisconnect()
                showDeviceList()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showDeviceList() {
        // The menu's Disconnect and the state 0 callback can both get here; the second call
        // returns instead of starting a second device list.
        if (isFinishing) return
        startActivity(Intent(this, DeviceListActivity::class.java))
        finish()
    }

    /**
     * Returns whatever fragment is in the frame now: the top of the back stack, or
     * DeviceInfoFragment when the stack is empty.
     */
    private fun shownFragment() = supportFragmentManager.findFragmentById(binding.activityfragmentMainFrame.id)

    /**
     * The safe cast yields null for a fragment without the listener, and the result is then
     * dropped.
     */
    override fun onPositiveClick(requestCode: Int, tag: String, data: Bundle?) {
        (shownFragment() as? AlertDialogListener)?.onPositiveClick(requestCode, tag, data)
    }

    override fun onNegativeClick(requestCode: Int, tag: String, data: Bundle?) {
        (shownFragment() as? AlertDialogListener)?.onNegativeClick(requestCode, tag, data)
    }

    override fun onNeutralClick(requestCode: Int, tag: String, data: Bundle?) {
        (shownFragment() as? AlertDialogListener)?.onNeutralClick(requestCode, tag, data)
    }

    override fun onTextEntered(requestCode: Int, tag: String, value: String) {
        (shownFragment() as? TextInputDialogListener)?.onTextEntered(requestCode, tag, value)
    }

    override fun onTextCancelled(requestCode: Int, tag: String) {
        (shownFragment() as? TextInputDialogListener)?.onTextCancelled(requestCode, tag)
    }

    companion object {
        fun newIntent(ctx: Context) = Intent(ctx, ConsoleConnectedActivity::class.java)
    }
}
