/*
 * Drives a device-setup screen. Confirming the new-recording prompt stops the device stream, puts
 * a stripped setup file and an encrypted subject file into the transfer cache, and starts a
 * transfer of both. The shared callback folds the per-file states into one outcome, shows a result
 * dialog, clears the pending flags, and restarts the stream through onTransferComplete. The edit
 * and new-session checks read the session view model and the last cached device state. The empty
 * hooks let subclasses react to state changes, saves and denials.
 */
package ui.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;

import app.device.AesCipher;
import app.device.FileTransfer;
import app.device.SubjectInfo;
import app.console.SessionViewModel;
import app.dialog.AlertDialogFragment;
import app.sensor.SignalTypes;
import app.serial.DeviceServiceClient;
import app.signal.DeviceStateSync;
import app.signal.FileTransferCache;
import app.signal.FileTransferCache.FileState.TransitState;
import app.signal.PacketListenerHub;
import com.talrorex.mobile.NoxApplication;
import com.talrorex.mobile.R;
import com.talrorex.mobile.activities.A1SessionActivity;
import device.packet.DeviceStatePacket;
import java.io.IOException;
import java.security.GeneralSecurityException;
import kotlin.Lazy;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Charsets;
import logging.Logger;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Both dialogs it raises report back through onPositiveClick and onNegativeClick, told apart by
 * tag.
 */
public class SetupFragment extends ServiceFragment implements AlertDialogFragment.AlertDialogListener {

    public static final Companion companion = new Companion();

    /**
     * Set when the new-recording prompt is confirmed. It picks the new-recording message for a
     * Done outcome and is cleared at the end of every finished transfer.
     */
    private boolean pendingNewRecording;
    /**
     * True from transfer start, or from confirming the prompt, until the callback reports the
     * transfer finished.
     */
    private boolean sessionPending;
    /**
     * Holds only the most recent transfer, so onDestroy cancels that one and no earlier ones.
     */
    private FileTransfer fileTransfer;
    /**
     * createViewModelLazy defers creating the view model until its first getValue, so the
     * constructor does not need an attached host.
     */
    private final Lazy sessionViewModel$delegate;
    /**
     * One callback instance is shared by every transfer that startFileTransfer creates.
     */
    private final FileTransfer.Callback transferCallback;

    protected enum SettingsEvent {
        SettingsChanged,
        SettingsClicked
    }

    public SetupFragment() {
        super();
        this.sessionViewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(SessionViewModel.class), new StoreSupplier(this), new CreationExtrasSupplier(null, this), new FactorySupplier(this));
        this.transferCallback = new FileTransfer.Callback() {
            @Override
            public void onTransferFinished(String[] filenames, TransitState[] transitStates, boolean saved) {
                // Any failure wins, then any pending request; otherwise Done only if every file is done.
                TransitState overallState = null;
                // Worked cases: [Done, Requested, Failed] gives Failed, [Done, Requested] gives
                // Requested, [Done, NotStarted] gives NotStarted.
                for (TransitState state : transitStates) {
                    if (state == TransitState.Failed) {
                        overallState = TransitState.Failed;
                        break;
                    }
                }
                if (overallState == null) {
                    for (TransitState state : transitStates) {
                        if (state == TransitState.Requested) {
                            overallState = TransitState.Requested;
                            break;
                        }
                    }
                }
                // An empty states array matches none of the loops and ends as Done.
                if (overallState == null) {
                    overallState = TransitState.Done;
                    for (TransitState state : transitStates) {
                        if (state != TransitState.Done) {
                            overallState = TransitState.NotStarted;
                            break;
                        }
                    }
                }
                int titleId;
                int messageId;
                switch (overallState) {
                    case Done:
                        if (pendingNewRecording) {
                            titleId = R.string.config_put_new_recording_title;
                            messageId = R.string.config_put_new_recording;
                            break;
                        }
                        titleId = R.string.config_put_saved_title;
                        messageId = R.string.config_put_saved;
                        break;
                    // Requested means the device did not confirm the file, so it is reported with
                    // the failed title.
                    case Requested:
                        titleId = R.string.config_put_failed_title;
                        messageId = R.string.config_put_unconfirmed;
                        break;
                    // Covers NotStarted and any other non-Done state.
                    default:
                        titleId = R.string.config_put_failed_title;
                        messageId = R.string.config_put_failed;
                        break;
                }
                // Cleared before the dialog and hooks, so they see no session pending.
                setSessionPending(false);
                // Only the dialog depends on isResumed(). The state reset and callbacks below run
                // either way.
                if (isResumed()) {
                    Context applicationContext = requireActivity().getApplicationContext();
                    // The click handlers in this class ignore this tag, so the dialog only
                    // informs.
                    AlertDialogFragment.Companion.newInstanceWithOptionalNegative(applicationContext.getString(titleId), applicationContext.getString(messageId), -1,
                            "notify_file_put_error", false).show(getParentFragmentManager(), "notify_file_put_error");
                }
                // saved is the flag that was given to startFileTransfer. writeConfigFiles passes
                // true.
                if (saved) {
                    onFilesSaved();
                }
                onStateChanged();
                onTransferComplete(filenames, transitStates);
                // Reset last, so onFilesSaved, onStateChanged and onTransferComplete still see the
                // flag from this run.
                pendingNewRecording = false;
            }

            @Override
            public void onTransferStarted(String[] filenames) {
                setSessionPending(true);
            }
        };
    }

    /**
     * The order matters. Blobs are cleared and activity state is reset first, then the stream is
     * stopped, then both files are cached and the transfer is started. onTransferComplete restarts
     * the stream after any outcome.
     */
    private final void writeConfigFiles(SignalTypes config) {
        Context context = NoxApplication.Companion.getAppContext();
        PacketListenerHub.instance.clearBlobs();
        // Only the activity resets need an attached fragment. The upload steps run either way.
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            // Any other activity type yields null, and its reset is skipped.
            A1SessionActivity sessionActivity = activity instanceof A1SessionActivity ? (A1SessionActivity) activity : null;
            if (sessionActivity != null) {
                sessionActivity.resetPendingChanges();
            }
            FragmentActivity activity2 = getActivity();
            A1SessionActivity sessionActivity2 = activity2 instanceof A1SessionActivity ? (A1SessionActivity) activity2 : null;
            if (sessionActivity2 != null) {
                sessionActivity2.clearCheckedQuestions();
            }
        }
        // Works on the object returned by fromSerialized, not on config, before normalizing it and
        // emptying its entries.
        SignalTypes fromSerialized = SignalTypes.fromSerialized(context, config.serialize());
        fromSerialized.normalize();
        fromSerialized.setEntries(new SignalTypes.Entry[0]);
        getServiceClient().sendStopStream();
        FileTransferCache instance = FileTransferCache.instance;
        String serialize = fromSerialized.serialize();
        byte[] bytes = serialize.getBytes(Charsets.UTF_8);
        instance.uploadFile(bytes, "SETUP.INI");
        // Any failure while building or encrypting the subject file is only printed. The SETUP.INI
        // upload stays in place and the transfer below still starts.
        try {
            String xml = new SubjectInfo(null, false, 3, null).toXml();
            // The encrypted text is sent as US-ASCII bytes.
            byte[] bytes2 = AesCipher.instance.encrypt(xml).getBytes(Charsets.US_ASCII);
            instance.uploadFile(bytes2, "PATINF.NPF");
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
        }
        // saved=true, so a finished transfer also calls onFilesSaved.
        startFileTransfer(new String[]{"PATINF.NPF", "SETUP.INI"}, true);
        onStateChanged();
    }

    private final SessionViewModel getSessionViewModel() {
        return (SessionViewModel) sessionViewModel$delegate.getValue();
    }

    @Override
    public void onDestroy() {
        // super disconnects the service client and cancels any file request. This override also
        // cancels the latest file transfer.
        super.onDestroy();
        FileTransfer fileTransfer = this.fileTransfer;
        if (fileTransfer != null) {
            fileTransfer.cancel();
        }
    }

    @Override
    protected DeviceServiceClient.ServiceListener createServiceListener() {
        // Each event is passed to the base listener first, then triggers onStateChanged.
        return new DeviceServiceClient.ServiceListener() {
            @Override
            public void onServiceState(int state, String address) {
                super.onServiceState(state, address);
                onStateChanged();
            }

            @Override
            public void onAddressesChanged(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
                super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress);
                onStateChanged();
            }
        };
    }

    /**
     * Returns false and shows the edit_disallowed dialog when isResumed() holds and the view model
     * forbids editing. Otherwise it returns true. i comes back through the click callbacks.
     */
    protected final boolean checkEditAllowed(int i) {
        boolean allowed;
        if (isResumed() && !getSessionViewModel().getCanEditExistingRecording()) {
            Context context = requireContext();
            // The tag edit_disallowed routes the button clicks to onPositiveClick, which shows the
            // new-recording prompt, or to onNegativeClick.
            AlertDialogFragment.Companion.newInstance(context.getString(R.string.recording_exists_title), context.getString(R.string.recording_exists_message), i, "edit_disallowed",
                    R.string.recording_exists_use_new, R.string.cancel, R.string.recording_exists_edit, null).show(getParentFragmentManager(), "edit_disallowed");
            allowed = false;
        } else {
            allowed = true;
        }
        return allowed;
    }

    public void onSetupReady() {
    }

    protected final void showNewRecordingPrompt(int i) {
        // When the fragment is not resumed, the prompt is not shown and no click ever arrives.
        if (isResumed()) {
            Context applicationContext = requireActivity().getApplicationContext();
            AlertDialogFragment.Companion.newInstance(applicationContext.getString(R.string.new_recording_title), applicationContext.getString(R.string.new_recording_message),
                    i, "new_recording_prompt", R.string.yes, -1, R.string.no, null)
                    .show(getParentFragmentManager(), "new_recording_prompt");
        }
    }

    public void onSetupFinished() {
    }

    /**
     * The base version always reports incomplete. Subclasses override it.
     */
    public boolean isSetupComplete() {
        return false;
    }

    /**
     * Returns true only when isAdded() holds, no session is active, and the device is neither
     * recording nor reporting sessions. A missing cached state counts as zero sessions.
     */
    protected final boolean canStartNewSession() {
        if (!isAdded()) {
            return false;
        }
        // A session already active in the view model blocks a new one before the device is
        // queried.
        if (getSessionViewModel().isRecording()) {
            return false;
        }
        // Status flag 4 marks a running recording.
        boolean isRecording = (createServiceListener().getServiceState() & 4) > 0;
        // Uses the last cached packet, so the count is as fresh as the last state received.
        DeviceStatePacket state = DeviceStateSync.instance.getLastDeviceState();
        int sessionCount;
        if (state != null) {
            sessionCount = state.recordingCount;
        } else {
            sessionCount = 0;
        }
        Logger.instance.debug("isRecording: " + isRecording + " sessionCount: " + sessionCount);
        // Example: flags 5 give 5 & 4 = 4, which counts as recording, so the result is false.
        // Flags 1 with a count of 0 give true.
        return !isRecording && sessionCount == 0;
    }

    public final boolean isSessionPending() {
        return sessionPending;
    }

    protected void onFilesSaved() {
    }

    /**
     * Runs after every finished transfer, whatever its outcome, so the stream stopped in
     * writeConfigFiles is always started again. Clock sync defaults to on when the preference is unset.
     */
    protected void onTransferComplete(String[] filenames, TransitState[] transitStates) {
        // Syncing the clock comes before starting the stream.
        if (requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("sync_device_clock", true)) {
            getServiceClient().sendSyncClock();
        }
        getServiceClient().sendStartStream();
    }

    public void onSessionReset() {
    }

    public final void setSessionPending(boolean sessionPending) {
        this.sessionPending = sessionPending;
    }

    /**
     * The dialogs here have no neutral action to handle.
     */
    @Override
    public void onNeutralClick(int i, String tag, Bundle bundle) {
    }

    protected void onEditDenied() {
    }

    protected void onStateChanged() {
    }

    /**
     * The transfer starts before it is stored. Each call replaces fileTransfer, so onDestroy
     * cancels only the latest transfer.
     */
    protected final void startFileTransfer(String[] filenames, boolean saved) {
        FileTransfer transfer = new FileTransfer(filenames, transferCallback, saved);
        transfer.start();
        fileTransfer = transfer;
    }

    @Override
    public void onPositiveClick(int i, String tag, Bundle bundle) {
        if ("new_recording_prompt".equals(tag)) {
            // Set before writing, so the Done outcome shows the new-recording message.
            pendingNewRecording = true;
            if (isAdded()) {
                getSessionViewModel().setCanEditExistingRecording(true);
            }
            sessionPending = true;
            onStateChanged();
            // When no config has been loaded into the view model yet, a defaults-filled
            // SignalTypes is used instead.
            SignalTypes config = (SignalTypes) getSessionViewModel().getDeviceConfig().getValue();
            if (config == null) {
                config = new SignalTypes(getContext());
                config.loadDefaults(getContext());
            }
            writeConfigFiles(config);
        } else if ("edit_disallowed".equals(tag)) {
            // Declining the edit leads to the new-recording prompt, which appears only while the
            // fragment is resumed.
            showNewRecordingPrompt(i);
        }
    }

    @Override
    public void onNegativeClick(int i, String tag, Bundle bundle) {
        // When the fragment is detached, the click does nothing: editing is not enabled and
        // onEditDenied is not called.
        if ("edit_disallowed".equals(tag) && isAdded()) {
            getSessionViewModel().setCanEditExistingRecording(true);
            onStateChanged();
            onEditDenied();
        }
    }

    /**
     * Has no members. It exists only as the static companion instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
