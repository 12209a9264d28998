package ui.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import app.binding.MainScreenBinding
import app.console.SessionViewModel
import app.device.ByteUtils
import app.device.DeviceFileRequest
import app.device.SensorListLoader
import app.sensor.SignalTypes
import app.signal.FileTransferCache
import com.talrorex.mobile.R
import com.talrorex.mobile.activities.A1SessionActivity
import logging.Logger
import ui.adapters.SettingsAdapter
import ui.adapters.SettingsAdapter.SettingsItem
import screens.BaseSettingsFragment

/**
 * Session recording set-up view and input: the recorder's SETUP.INI with its recording template,
 * chosen from the recorder's templates (RECTEMP.GZ) or the built-in ones.
 */
class DeviceSettingsFragment2 : BaseSettingsFragment() {
    /**
     * A template click made while editing is not yet allowed is parked here and replayed by
     * applySettingChange.
     */
    private var pendingSetting: SettingsItem? = null

    /**
     * Working copy edited by the UI. loadedSetup is the last loaded or saved state; both are null
     * or both set.
     */
    private var setupConfig: SignalTypes? = null
    private var loadedSetup: SignalTypes? = null
    private var templates: List<*> = emptyList<Any>()
    private var noConfig = true

    private var binding: MainScreenBinding? = null
    private val settingsAdapter: SettingsAdapter by lazy { SettingsAdapter(requireContext(), settingsListener) }

    private val fileLoadCallback: DeviceFileRequest.FileListener = object : DeviceFileRequest.FileListener {
        // A recorder without a set-up or templates: a blank set-up and the built-in templates.
        override fun onFilesFailed(filenames: Array<String>) {
            onFilesReceived(filenames, arrayOfNulls(filenames.size))
        }

        override fun onFilesReceived(filenames: Array<String>, fileContents: Array<ByteArray?>) {
            // Requested as SETUP.INI, RECTEMP.GZ.
            val text = fileContents[0]?.let { String(it, Charsets.UTF_8) }
            val setup = text?.let { SignalTypes.fromString(requireContext(), it) } ?: SignalTypes(requireContext())
            loadedSetup = setup
            setupConfig = copyOf(setup)
            templates = viewModel.getSessions() ?: SensorListLoader.INSTANCE.loadSensors(requireContext(), fileContents[1])
            noConfig = false
            onStateChanged()
        }
    }

    private val viewModel: SessionViewModel by activityViewModels()

    private val clickListener: View.OnClickListener = View.OnClickListener { view ->
        if (view == binding!!.menuButton) {
            saveConfig()
        } else if (view == binding!!.backButton) {
            showUnsavedDialog(1)
        }
    }

    private val settingsListener: SettingsAdapter.ItemListener = object : SettingsAdapter.ItemListener {
        override fun canToggleCheck(item: SettingsItem, isChecked: Boolean): Boolean {
            // The box follows the chosen template when the list is rebuilt.
            canClickItem(item)
            return false
        }

        override fun canClickItem(item: SettingsItem): Boolean {
            // Only the template rows edit the set-up; the other rows show it.
            if (!item.tag.startsWith(TEMPLATE_TAG)) {
                return true
            } else if (!isConfigEditable()) {
                return true
            } else if (!checkEditAllowed(1)) {
                // require edit mode
                pendingSetting = item
                return true
            }
            pendingSetting = null
            setupConfig?.setTemplate(templates[item.tag.removePrefix(TEMPLATE_TAG).toInt()] as SignalTypes)
            onStateChanged()
            return true
        }
    }

    private fun copyOf(setup: SignalTypes): SignalTypes {
        return SignalTypes.fromString(requireContext(), setup.toIniString())
    }

    private fun buildSettings(setup: SignalTypes) {
        val items = ArrayList<SettingsItem>()
        items.add(SettingsItem(getString(R.string.setup_template), "header_template"))
        for ((i, template) in templates.withIndex()) {
            template as SignalTypes
            val chosen = template.templateId != null && template.templateId == setup.templateId
            items.add(SettingsItem(template.name, "", chosen, TEMPLATE_TAG + i))
        }
        items.add(SettingsItem(getString(R.string.setup_settings), "header_setup"))
        for ((key, value) in setup.settings) {
            items.add(SettingsItem(key, value, "setting_$key"))
        }
        val starts = setup.entries.mapNotNull { it.calendar }.map {
            String.format("%s, %s", ByteUtils.formatDate(requireContext(), it), ByteUtils.formatTime(requireContext(), it))
        }
        items.add(SettingsItem(getString(R.string.next_recording),
            if (starts.isEmpty()) getString(R.string.settings_planned_not_planned) else starts.joinToString("\n"), "setup_start"))
        settingsAdapter.setItems(items)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = MainScreenBinding.inflate(inflater, container, false)
        return binding!!.getRoot()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        (requireActivity() as A1SessionActivity).removeFragment(1)
    }

    override fun onResume() {
        super.onResume()
        loadConfigFiles()
        onStateChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.menuButton.setOnClickListener(clickListener)
        binding!!.backButton.setOnClickListener(clickListener)
        binding!!.listView.setAdapter(settingsAdapter)
        binding!!.listView.setOnItemClickListener(settingsAdapter.getItemClickListener())
        onStateChanged()
    }

    override fun resetState() {
        setupConfig = null
        loadedSetup = null
        // noConfig shows the panel until the next load completes.
        noConfig = true
        onStateChanged()
    }

    override fun restoreConfig() {
        setupConfig = loadedSetup?.let { copyOf(it) }
        onStateChanged()
    }

    override fun hasUnsavedChanges(): Boolean {
        return loadedSetup != null && loadedSetup!!.toIniString() != setupConfig!!.toIniString()
    }

    override fun loadConfigFiles() {
        // load the set-up and templates from the device if not already present
        if (setupConfig == null || loadedSetup == null) {
            FileTransferCache.instance.requestFile(serviceClient, "SETUP.INI")
            FileTransferCache.instance.requestFile(serviceClient, "RECTEMP.GZ")
            val request = DeviceFileRequest(arrayOf("SETUP.INI", "RECTEMP.GZ"), fileLoadCallback)
            request.start()
            setIoRequest(request)
        }
    }

    // A new recording written from this tab shows its set-up.
    override fun onFilesSaved() {
        loadConfigFiles()
    }

    override fun saveConfig() {
        val setup = setupConfig ?: return
        serviceClient.sendStopStream()
        FileTransferCache.instance.uploadFile(setup.serialize().toByteArray(Charsets.UTF_8), "SETUP.INI")
        // Saved is what the recorder now holds, and what the session goes on with.
        loadedSetup = copyOf(setup)
        viewModel.setDeviceConfig(copyOf(setup))
        startFileTransfer(arrayOf("SETUP.INI"), false)
        onStateChanged()
        Logger.info("Recording set-up saved!")
    }

    override fun applySettingChange() {
        // Replays through the listener, so edit permission is checked again.
        pendingSetting?.let { settingsListener.canClickItem(it) }
    }

    override fun onStateChanged() {
        // Service and file callbacks can arrive before onCreateView.
        if (binding == null) {
            return
        }

        // flag 4 of the service state marks a recording in progress
        val active = (serviceListener.serviceState and 4) > 0

        binding!!.divider.setVisibility(if (viewModel.isOnlineMode() || !isConfigEditable()) View.VISIBLE else View.GONE)
        binding!!.emptyText.setVisibility(if (viewModel.isOnlineMode() || isConfigEditable()) View.GONE else View.VISIBLE)
        binding!!.emptyText.setText(R.string.option_cannot_edit_setup)
        binding!!.menuButton.setVisibility(if (viewModel.isOnlineMode() || !isConfigEditable()) View.INVISIBLE else View.VISIBLE)
        binding!!.backButton.setVisibility(if (viewModel.isOnlineMode() || active) View.INVISIBLE else View.VISIBLE)

        // don't allow editing if recording in progress, revert to last saved
        if (active && loadedSetup != null) {
            setupConfig = copyOf(loadedSetup!!)
        }
        setupConfig?.let { buildSettings(it) }

        if (noConfig || isLoadPending()) {
            binding!!.panel.setVisibility(View.VISIBLE)
            if (noConfig) {
                binding!!.footer.setVisibility(View.GONE)
            }
        } else {
            binding!!.panel.setVisibility(View.GONE)
            binding!!.footer.setVisibility(View.VISIBLE)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as A1SessionActivity).putFragment(1, this)
    }

    companion object {
        private const val TEMPLATE_TAG = "template_"

        fun newInstance(): DeviceSettingsFragment2 {
            return DeviceSettingsFragment2()
        }
    }
}
