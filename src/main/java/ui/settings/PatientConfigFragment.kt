/*
 * Shows a patient's record (name, ID, gender, birth date, height, weight, BMI and notes) as a
 * settings list, lets the user edit each field through dialogs, and writes the record back to the
 * device as an encrypted XML file. When the fragment resumes, loadConfigFiles requests the file if
 * no record is held, and fileLoadCallback decrypts it into two separately parsed SubjectInfo
 * objects: loadedConfig is the last-saved baseline and patientConfig is the working copy. Each
 * dialog or toggle result changes only patientConfig and then calls onStateChanged, which redraws
 * the list and the button visibility from these fields and the service state. saveConfig encrypts
 * the working copy, uploads it and resets the baseline to match. An edit attempted while
 * checkEditAllowed refuses is parked in the pending fields, and applySettingChange replays it
 * later.
 */
package ui.settings

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import app.binding.MainScreenBinding
import app.console.SessionViewModel
import app.device.AesCipher
import app.device.ByteUtils
import app.device.DeviceFileRequest
import app.device.SubjectInfo
import app.device.UnitConverter
import app.dialog.AlertDialogFragment
import app.dialog.AlertDialogFragment.AlertDialogListener
import app.dialog.RadioDialogFragment
import app.dialog.TextInputDialogFragment2
import app.dialog.TextInputDialogFragment2.TextInputDialogListener
import app.signal.FileTransferCache
import app.signal.FileTransferCache.FileState
import com.google.android.material.datepicker.MaterialDatePicker
import com.talrorex.mobile.R
import com.talrorex.mobile.activities.A1SessionActivity
import logging.Logger
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.security.GeneralSecurityException
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ui.adapters.SettingsAdapter
import ui.adapters.SettingsAdapter.SettingsItem
import screens.BaseSettingsFragment

/**
 * Session patient settings view and input.
 */
class PatientConfigFragment : BaseSettingsFragment(), TextInputDialogListener, AlertDialogListener {
    /**
     * Holds a birth date while the date-of-birth toggle is off, so turning the toggle back on
     * restores that date instead of the 1970 default; onTextEntered can also park a date parsed
     * from the patient ID here.
     */
    private var patientDob: Calendar? = null

    /**
     * The pending fields describe an edit refused by checkEditAllowed(0); pendingValue is the
     * checked state the toggle was asked to take, and applySettingChange replays the edit through
     * settingsListener.
     */
    private var pendingSetting: SettingsItem? = null
    private var pendingValue = false
    private var pendingAction: SettingsEvent? = null

    /**
     * Working copy that all edits change; it is shown in the list and is what saveConfig writes.
     */
    private var patientConfig: SubjectInfo? = null
    /**
     * Baseline matching the last load or save. hasUnsavedChanges compares the two copies and
     * restoreConfig copies this one back, so the two must never be the same object.
     */
    private var loadedConfig: SubjectInfo? = null
    /**
     * When true, onStateChanged shows the panel and hides the footer; it is set on load failure,
     * on resetState and on a fresh onCreate, and cleared when a file arrives.
     */
    private var noConfig = false

    /**
     * Null between onDestroyView and the next onCreateView; onStateChanged returns at once while
     * it is null.
     */
    private var binding: MainScreenBinding? = null
    /**
     * These are lazy because each needs requireContext, which works only once the fragment is
     * attached.
     */
    private val dateFormat: DateFormat by lazy { createDateFormat() }
    private val genderOptions: ArrayList<String> by lazy { createGenderOptions() }
    private val settingsAdapter: SettingsAdapter by lazy { createSettingsAdapter() }

    private val fileLoadCallback: DeviceFileRequest.FileListener = object : DeviceFileRequest.FileListener {
        override fun onFilesFailed(filenames: Array<String>) {
            // A failed transfer leaves any config already held untouched and only shows the
            // no-config panel.
            noConfig = true
            onStateChanged()
        }

        override fun onFilesReceived(filenames: Array<String>, fileContents: Array<ByteArray?>) {
            // Both copies are cleared first, so a decrypt or parse failure leaves them null and
            // falls through to the blank fallback below.
            patientConfig = null
            loadedConfig = null
            // Only the first entry is read, because the request names a single file.
            val data = fileContents[0]

            if (data != null) {
                try {
                    // The bytes are turned into a string with the platform default charset before
                    // decryption.
                    val decryptedPayload = AesCipher.decrypt(String(data))
                    // Parsing the same payload twice gives two independent objects, one for the
                    // baseline and one for the working copy.
                    loadedConfig = SubjectInfo(decryptedPayload)
                    patientConfig = SubjectInfo(decryptedPayload)
                } catch (e: GeneralSecurityException) {
                    e.printStackTrace()
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }

            // Fallback: a blank record, with the baseline made by a round trip through XML so both
            // copies start equal but separate.
            if (loadedConfig == null || patientConfig == null) {
                try {
                    patientConfig = SubjectInfo()
                    loadedConfig = SubjectInfo(patientConfig!!.toXml())
                } catch (e: XmlPullParserException) {
                } catch (e: IOException) {
                }

                // The alert appears only while the fragment is resumed; otherwise the fallback is
                // applied without any message.
                if (isResumed) {
                    // show that there was an error loading
                    @StringRes val title: Int
                    @StringRes val message: Int

                    // The message depends on the cache's transfer state for the file: Requested
                    // gives an info title with the load error, Failed gives an error title, and
                    // any other state reports that no config exists.
                    when (FileTransferCache.instance.getIncomingState("PATINF.NPF").state) {
                        FileState.TransitState.Requested -> {
                            title = R.string.alert_title_info
                            message = R.string.error_load_config
                        }

                        FileState.TransitState.Failed -> {
                            title = R.string.alert_title_error
                            message = R.string.notify_error_reading_config
                        }

                        else -> {
                            title = R.string.alert_title_info
                            message = R.string.notify_no_config
                        }
                    }

                    val dialog = AlertDialogFragment.Companion.newInstanceWithOptionalNegative(
                        getString(title), getString(message), -1, "notify_file_fetch_error", false
                    )
                    dialog.show(parentFragmentManager, "notify_file_fetch_error")
                }
            }
            // Cleared even after the fallback, since a blank but editable record now exists.
            noConfig = false
            onStateChanged()
        }
    }

    private val viewModel: SessionViewModel by activityViewModels()

    private val clickListener: View.OnClickListener = View.OnClickListener { view ->
        onFieldClick(
            view
        )
    }

    /**
     * Replaced in onStart from the "units_type" preference; the conversions below treat only the
     * exact string "metric" as metric.
     */
    private var units = "metric"

    private fun onFieldClick(view: View) {
        // The menu button saves the record; the back button passes through showUnsavedDialog(0)
        // instead of leaving directly.
        if (view == binding!!.menuButton) {
            saveConfig()
        } else if (view == binding!!.backButton) {
            showUnsavedDialog(0)
        }
    }

    private val settingsListener: SettingsAdapter.ItemListener = object : SettingsAdapter.ItemListener {
        // Returns whether the adapter should accept the check change. It refuses silently when the
        // config is not editable, parks the change and refuses when editing is not yet allowed,
        // and otherwise clears any parked edit and applies it.
        override fun canToggleCheck(item: SettingsItem, isChecked: Boolean): Boolean {
            if (!isConfigEditable()) {
                return false
            } else if (!checkEditAllowed(0)) {
                // require edit mode
                pendingAction = SettingsEvent.SettingsChanged
                pendingSetting = item
                pendingValue = isChecked
                return false
            } else {
                pendingAction = null
                pendingSetting = null
                pendingValue = false
            }

            when (item.tag) {
                "patient_dob" -> when (isChecked) {
                    true -> {
                        // Turning the toggle on uses the parked date or 1 Jan 1970 and then
                        // empties the slot; turning it off moves the current date into the slot,
                        // so on, off, on brings back the same date.
                        if (patientDob == null) {
                            patientDob = createDefaultDate()
                        }
                        patientConfig!!.dateOfBirth = patientDob
                        patientDob = null
                    }

                    false -> {
                        patientDob = patientConfig!!.dateOfBirth
                        patientConfig!!.dateOfBirth = null
                    }
                }
            }

            onStateChanged()
            return true
        }

        // Returns true in the two early-exit cases, and false once it has handled the click here
        // by opening a dialog.
        override fun canClickItem(item: SettingsItem): Boolean {
            if (!isConfigEditable()) {
                return true
            } else if (!checkEditAllowed(0)) {
                // require edit mode
                pendingAction = SettingsEvent.SettingsClicked
                pendingSetting = item
                return true
            } else {
                pendingAction = null
                pendingSetting = null
            }

            var dialog: DialogFragment? = null

            // Each dialog receives the item tag, and its result is routed back by that tag in
            // onTextEntered, handleDialogResult or the picker callback; tags with no branch here,
            // such as the header and BMI, open nothing.
            when (item.tag) {
                "patient_id" -> dialog = TextInputDialogFragment2.Companion.newInstance(
                    getString(R.string.option_patient_id),
                    patientConfig!!.id, item.tag, 0, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                )

                "patient_comment" -> dialog = TextInputDialogFragment2.Companion.newInstance(
                    getString(R.string.option_patient_comment),
                    patientConfig!!.notes, item.tag, 0, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                )

                "patient_edit" -> {
                    dialog = AlertDialogFragment.Companion.newInstanceWithOptionalNegative(
                        getString(R.string.alert_title_warning), getString(R.string.message_patient_edit), 0, item.tag, true
                    )
                }

                "patient_fullname" -> dialog = TextInputDialogFragment2.Companion.newInstance(
                    getString(R.string.option_patient_fullname),
                    patientConfig!!.fullName, item.tag, 0, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                )

                "patient_dob" -> {
                    val dob = patientConfig!!.dateOfBirth
                    // clear() zeroes every time field, so a local 14 Mar 1985 at 23:30 becomes
                    // exactly 1985-03-14 00:00 UTC for the picker.
                    val day = if (dob != null) dob else createDefaultDate()
                    // The picker works in UTC midnights, so the local date is handed over as one.
                    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    utc.clear()
                    utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                    val picker = MaterialDatePicker.Builder.datePicker().setTitleText(getString(R.string.option_patient_dob))
                        .setSelection(utc.getTimeInMillis()).build()
                    dialog = picker
                    // The picker reports its result through this callback, not through
                    // onTextEntered.
                    picker.addOnPositiveButtonClickListener { selection -> setDobFromMillis(selection) }
                }

                "patient_gender" -> dialog = RadioDialogFragment.Companion.newInstance(
                    getString(R.string.option_patient_gender), patientConfig!!.gender,
                    genderOptions, 0, item.tag
                )

                "patient_height" -> {
                    // Height is stored in metric and shown in centimetres when metric: a stored
                    // 1.75 gives 175. Other units show the converter's result rounded to a whole
                    // number, and a negative stored height (unset) opens an empty field.
                    val height = UnitConverter.instance.convertLength(patientConfig!!.height, "metric", units)
                    val displayHeight = if ("metric" == units) height * 100 else height
                    dialog = TextInputDialogFragment2.Companion.newInstance(
                        getString(
                            R.string.option_patient_height_unit,
                            UnitConverter.instance.getLengthUnitSymbol(requireContext(), units)
                        ),
                        if (patientConfig!!.height < 0) "" else Math.round(displayHeight).toInt().toString(),
                        item.tag, 0, InputType.TYPE_CLASS_PHONE
                    )
                }

                "patient_weight" -> dialog = TextInputDialogFragment2.Companion.newInstance(
                    getString(R.string.option_patient_weight_unit, getString(if ("metric" == units) R.string.unit_weight_symbol_metric else R.string.unit_weight_symbol_imperial)),
                    if (patientConfig!!.weight < 0) "" else Math.round(
                        UnitConverter.instance.convertWeight(
                            patientConfig!!.weight, "metric", units
                        )
                    ).toInt().toString(), item.tag, 0, InputType.TYPE_CLASS_PHONE
                )
            }

            if (dialog != null) {
                // Every dialog from this list shares the same fragment tag.
                dialog.show(parentFragmentManager, "tag_dialogfragment")
            }
            return false
        }
    }

    /**
     * Stops when the fragment is not attached, because getString needs a context.
     */
    private fun buildSettings() {
        if (!isAdded) {
            return
        }

        // onStateChanged looks items up by tag with !!, so every tag it fills must be built here;
        // the date-of-birth item is the only one built with the extra boolean arguments.
        val items: ArrayList<SettingsItem> = ArrayList<SettingsItem>()
        items.add(SettingsItem(getString(R.string.option_patient_header), "patient_header"))
        items.add(
            SettingsItem(
                getString(R.string.option_patient_fullname),
                "",
                "patient_fullname"
            )
        )
        items.add(SettingsItem(getString(R.string.option_patient_id), "", "patient_id"))
        items.add(
            SettingsItem(
                getString(R.string.option_patient_gender), "",
                "patient_gender"
            )
        )
        items.add(
            SettingsItem(
                getString(R.string.option_patient_dob), "",
                false, "patient_dob", false
            )
        )
        items.add(
            SettingsItem(
                getString(R.string.option_patient_height),
                "",
                "patient_height"
            )
        )
        items.add(
            SettingsItem(
                getString(R.string.option_patient_weight),
                "",
                "patient_weight"
            )
        )
        // BMI has no edit branch in canClickItem; its text is only read from patientConfig.bmi.
        items.add(SettingsItem(getString(R.string.option_patient_bmi), "", "patient_bmi"))
        items.add(
            SettingsItem(
                getString(R.string.option_patient_comment),
                "",
                "patient_comment"
            )
        )
        settingsAdapter.setItems(items)
    }

    private fun setDobFromMillis(millis: Long) {
        // Only the date fields are replaced, so the time of day stays whatever createDefaultDate
        // took from the clock. For example, a selection of 1985-03-14T00:00Z reads as year 1985,
        // month 2, day 14.
        val cal = createDefaultDate()

        // The picker gives UTC midnight, so its date fields are read in UTC and replace the 1970
        // default in the local calendar.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.setTimeInMillis(millis)
        cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
        patientConfig!!.dateOfBirth = cal

        onStateChanged()
    }

    private fun createDateFormat(): DateFormat {
        return android.text.format.DateFormat.getMediumDateFormat(requireContext())
    }

    private fun createGenderOptions(): ArrayList<String> {
        return ArrayList<String>(SubjectInfo.getLabels(requireContext()))
    }

    private fun createSettingsAdapter(): SettingsAdapter {
        return SettingsAdapter(requireContext(), settingsListener)
    }

    /**
     * The request key is ignored because the only listener registered uses
     * "radioDialogPositiveClicked".
     */
    private fun onDialogResult(requestKey: String, result: Bundle) {
        handleDialogResult(result)
    }

    private fun handleDialogResult(result: Bundle) {
        val tag = result.getString("tag")
        val position = result.getInt("position")

        if ("patient_gender" == tag) {
            // The position is the chosen index in genderOptions, and onStateChanged later indexes
            // genderOptions with it. Other tags change nothing, but the view is still refreshed.
            patientConfig!!.gender = position
        }

        onStateChanged()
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
        // Pairs with putFragment(0, this) in onAttach and removes this fragment from the
        // activity's slot 0.
        binding = null
        (requireActivity() as A1SessionActivity).removeFragment(0)
    }

    override fun onResume() {
        super.onResume()
        // Fetches from the device only if a copy is missing, so unsaved edits survive a pause and
        // resume.
        loadConfigFiles()
        onStateChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Both copies are saved together or not at all, since onCreate restores them only when
        // both keys are present.
        if (patientConfig != null && loadedConfig != null) {
            outState.putString("patientConfig", patientConfig!!.toXml())
            outState.putString("loadedConfig", loadedConfig!!.toXml())
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-read on every start, so a units change made elsewhere takes effect when the user
        // returns here.
        units = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(
            "units_type", "metric"
        )!!
        onStateChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is bound to this fragment's lifecycle, so results arrive only while it is
        // at least started.
        parentFragmentManager.setFragmentResultListener(
            "radioDialogPositiveClicked", this
        ) { requestKey, result -> this.onDialogResult(requestKey, result) }

        binding!!.menuButton.setOnClickListener(clickListener)
        binding!!.backButton.setOnClickListener(clickListener)

        // init options list
        binding!!.listView.setAdapter(settingsAdapter)
        // The adapter's click listener calls canClickItem and canToggleCheck on settingsListener.
        binding!!.listView.setOnItemClickListener(settingsAdapter.getItemClickListener())

        buildSettings()
        onStateChanged()
    }

    override fun resetState() {
        // Clearing both copies and setting noConfig makes the next loadConfigFiles fetch the file
        // again.
        patientConfig = null
        loadedConfig = null
        patientDob = null
        noConfig = true
        onStateChanged()
    }

    /**
     * Discards edits by parsing a fresh copy of the baseline, or creates a blank pair if there is
     * none. The view is refreshed only when parsing succeeds.
     */
    override fun restoreConfig() {
        try {
            if (loadedConfig != null) {
                patientConfig = SubjectInfo(loadedConfig!!.toXml())
            } else {
                val config = SubjectInfo()
                loadedConfig = SubjectInfo(config.toXml())
                patientConfig = config
            }
            onStateChanged()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onTextEntered(requestCode: Int, tag: String, result: String) {
        when (tag) {
            "patient_fullname" -> patientConfig!!.fullName = result
            "patient_id" -> {
                patientConfig!!.id = result
                // A date parsed from the ID is only parked in patientDob and is applied once the
                // toggle is turned on. An unparseable ID or an existing birth date leaves the slot
                // as it was.
                if (patientConfig!!.dateOfBirth == null) {
                    val parsedDob = ByteUtils.parseDate(result)
                    if (parsedDob != null) {
                        patientDob = parsedDob
                    }
                }
            }

            "patient_comment" -> patientConfig!!.notes = result
            "patient_height" -> try {
                // This reverses the display conversion: in metric, "175" gives 175 and is stored
                // as 1.75. Other units store the converter's result without scaling.
                val cm = UnitConverter.instance.convertLength(result.toDouble(), units, "metric")
                patientConfig!!.height = (if ("metric" == units) cm / 100 else cm)
            } catch (n: NumberFormatException) {
                if (isAdded) {
                    AlertDialogFragment.Companion.newInstanceWithOptionalNegative(
                        getString(R.string.title_invalid_number),
                        getString(R.string.notify_invalid_number, result), -1, "dialogtag_invalid_number", false
                    )
                        .show(parentFragmentManager, "dialogtag_invalid_number")
                }
                Logger.warn("Invalid number: %s", result)
            }

            "patient_weight" -> try {
                val kg = UnitConverter.instance.convertWeight(result.toDouble(), units, "metric")
                patientConfig!!.weight = kg
            } catch (n: NumberFormatException) {
                if (isAdded) {
                    AlertDialogFragment.Companion.newInstanceWithOptionalNegative(
                        getString(R.string.title_invalid_number),
                        getString(R.string.notify_invalid_number, result), -1, "dialogtag_invalid_number", false
                    )
                        .show(parentFragmentManager, "dialogtag_invalid_number")
                }
                Logger.warn("Invalid number: %s", result)
            }
        }

        // Refreshes after every tag, including input that failed to parse.
        onStateChanged()
    }

    override fun hasUnsavedChanges(): Boolean {
        // With no baseline there is never a pending change. Otherwise a field comparison decides,
        // and patientConfig must be non-null here, which holds because every path sets both copies
        // together.
        return loadedConfig != null && !loadedConfig!!.hasSameFields(patientConfig!!)
    }

    override fun onTextCancelled(requestCode: Int, tag: String) {
        // NOOP
    }

    override fun loadConfigFiles() {
        // load config from device if not already present
        if (patientConfig == null || loadedConfig == null) {
            // The file is first registered as requested in the cache, whose state the load
            // callback later reads to pick its message. The request is then started and handed to
            // setIoRequest, and its result arrives in fileLoadCallback.
            FileTransferCache.instance.requestFile(serviceClient, "PATINF.NPF")
            val request = DeviceFileRequest(arrayOf<String>("PATINF.NPF"), fileLoadCallback)
            request.start()
            setIoRequest(request)
        }
    }

    override fun saveConfig() {
        if (patientConfig != null) {
            // A record with neither a name nor an ID is refused with an alert; TextUtils.isEmpty
            // also counts null as empty.
            if (TextUtils.isEmpty(patientConfig!!.fullName) &&
                TextUtils.isEmpty(patientConfig!!.id)
            ) {
                val dialog = AlertDialogFragment.Companion.newInstanceWithOptionalNegative(
                    getString(R.string.message_invalid_patient_config_title),
                    getString(R.string.message_invalid_patient_config), -1, "invalid_config_error", false
                )
                dialog.show(parentFragmentManager, "invalid_config_error")
                return
            }

            val payload = patientConfig!!.toXml()!!

            try {
                // Order: encrypt, stop the stream, place the encrypted bytes in the cache, reset
                // the baseline, then start the transfer.
                val encryptedPayload = AesCipher.encrypt(payload)
                try {
                    serviceClient.sendStopStream()
                    FileTransferCache.instance.uploadFile(encryptedPayload.toByteArray(), "PATINF.NPF")
                    // The baseline is parsed from the plain payload, so hasUnsavedChanges reports
                    // false right after a save.
                    loadedConfig = SubjectInfo(payload)
                    startFileTransfer(arrayOf<String>("PATINF.NPF"), false)
                    onStateChanged()
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } catch (e: GeneralSecurityException) {
                e.printStackTrace()
            }

            Logger.info("Patient config saved!")
        }
    }

    override fun applySettingChange() {
        val action = pendingAction
        val item = pendingSetting
        if (action != null && item != null) {
            when (action) {
                // The replay goes through the same listener methods, which check again; if editing
                // is still not allowed, the edit stays parked.
                SettingsEvent.SettingsChanged -> settingsListener.canToggleCheck(
                    item, pendingValue
                )

                SettingsEvent.SettingsClicked -> settingsListener.canClickItem(item)
            }
        }
    }

    override fun onStateChanged() {
        // Called after every change and at each lifecycle step, so it returns immediately when
        // there is no view.
        if (binding == null) {
            return
        }

        val serviceState: Int = serviceListener.serviceState
        // flag 4 of the service state marks a recording in progress
        val active = (serviceState and 4) > 0
        Logger.info(
            "patient config service state: " + serviceListener.serviceState + " config editable: " + isConfigEditable() + " recording: " + active
        )

        // In online mode the divider shows, the empty text hides and both buttons hide; offline,
        // an editable config shows the list and the save button, and a non-editable one shows the
        // empty-text message.
        binding!!.divider.setVisibility(if (viewModel.isOnlineMode() || (!isConfigEditable())) View.VISIBLE else View.GONE)
        binding!!.emptyText.setVisibility(
            if (viewModel.isOnlineMode() || isConfigEditable()) View.GONE
            else View.VISIBLE
        )
        binding!!.emptyText.setText(if (active) getString(R.string.option_cannot_view_recording_patient) else getString(R.string.option_cannot_view_patient))
        binding!!.menuButton.setVisibility(if (viewModel.isOnlineMode() || !isConfigEditable()) View.INVISIBLE else View.VISIBLE)
        // The back button is also hidden while a recording is active.
        binding!!.backButton.setVisibility(if (viewModel.isOnlineMode() || active) View.INVISIBLE else View.VISIBLE)

        // While recording, each refresh replaces the working copy with the baseline, so any edit
        // is lost on the next redraw.
        if (((serviceState and 4) > 0) && loadedConfig != null) {
            // don't allow editing if recording in progress, revert to last saved
            try {
                patientConfig = SubjectInfo(loadedConfig!!.toXml())
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // The !! lookups depend on buildSettings having run, which onViewCreated does before its
        // own refresh. The ID must also be non-null.
        if (patientConfig != null) {
            settingsAdapter.findItem("patient_fullname")!!.subText = patientConfig!!.fullName
            settingsAdapter.findItem("patient_id")!!.subText = patientConfig!!.id!!
            settingsAdapter.findItem("patient_gender")!!.subText =
                genderOptions.get(patientConfig!!.gender)
            settingsAdapter.findItem("patient_dob")!!.subText =
                if (patientConfig!!.dateOfBirth == null) getString(R.string.text_undefined) else dateFormat.format(
                    Date(
                        patientConfig!!.dateOfBirth!!.getTimeInMillis()
                    )
                )
            settingsAdapter.findItem("patient_dob")!!.checked =
                (patientConfig!!.dateOfBirth != null)
            settingsAdapter.findItem("patient_height")!!.subText =
                if (patientConfig!!.height < 0) getString(R.string.text_undefined) else UnitConverter.instance.formatLength(
                    requireContext(), patientConfig!!.height,
                    units
                )!!
            settingsAdapter.findItem("patient_weight")!!.subText =
                if (patientConfig!!.weight < 0) getString(R.string.text_undefined) else UnitConverter.instance.formatWeight(
                    requireContext(), patientConfig!!.weight,
                    units
                )!!
            // A negative BMI means undefined. Locale.US keeps a decimal point on every device, so
            // 22.857 shows as "22.9".
            settingsAdapter.findItem("patient_bmi")!!.subText =
                if (patientConfig!!.bmi < 0) getString(R.string.option_patient_bmi_undefined) else String.format(
                    Locale.US, "%.1f", patientConfig!!.bmi
                )
            settingsAdapter.findItem("patient_comment")!!.subText = patientConfig!!.notes
            settingsAdapter.notifyDataSetChanged()
        }

        // While a load is pending the panel shows but the footer keeps its previous visibility;
        // only noConfig hides the footer.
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
        (context as A1SessionActivity).putFragment(
            0, this
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores both copies only when both keys were saved; without saved state noConfig stays
        // true until a load completes.
        if (savedInstanceState != null && savedInstanceState.containsKey("patientConfig") && savedInstanceState.containsKey(
                "loadedConfig"
            )
        ) {
            try {
                patientConfig = SubjectInfo(savedInstanceState.getString("patientConfig"))
                loadedConfig = SubjectInfo(savedInstanceState.getString("loadedConfig"))
            } catch (e: XmlPullParserException) {
                // NOOP
            } catch (e: IOException) {
            }

            // If parsing failed, both copies fall back to separate blank records.
            if (patientConfig == null || loadedConfig == null) {
                try {
                    patientConfig = SubjectInfo()
                    loadedConfig = SubjectInfo()
                } catch (e: XmlPullParserException) {
                    // NOOP
                } catch (e: IOException) {
                }
            }
        } else {
            noConfig = true
        }
    }

    companion object {
        // a fresh calendar set to 1970-01-01 on every call
        private fun createDefaultDate(): Calendar {
            // Only the date fields are set, so the time-of-day fields keep the current clock time.
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, 1970)
            cal.set(Calendar.MONTH, Calendar.JANUARY)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            return cal
        }
    }
}
