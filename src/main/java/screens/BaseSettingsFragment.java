package screens;

import androidx.lifecycle.ViewModelProvider;

import app.console.SessionViewModel;
import app.dialog.AlertDialogFragment;
import app.serial.DeviceServiceClient;
import com.talrorex.mobile.R;
import ui.settings.SetupFragment;

/**
 * A session tab that edits a file of the recorder: it loads the file, keeps a working copy next
 * to the loaded one, saves it, and answers A1SessionActivity's questions about unsaved changes.
 */
public abstract class BaseSettingsFragment extends SetupFragment {

    /**
     * The listener handed to the service client in onCreate. SetupFragment builds a new one on
     * every call, so the first one is kept: only it receives the service state.
     */
    private DeviceServiceClient.ServiceListener serviceListener;

    /** Drops the loaded and the working copy; the next load fetches the file again. */
    protected abstract void resetState();

    /** Makes the working copy equal to the loaded one again. */
    protected abstract void restoreConfig();

    protected abstract boolean hasUnsavedChanges();

    protected abstract void loadConfigFiles();

    protected abstract void saveConfig();

    /** Replays the edit that checkEditAllowed held back. */
    protected abstract void applySettingChange();

    @Override
    protected DeviceServiceClient.ServiceListener createServiceListener() {
        if (serviceListener == null) {
            serviceListener = super.createServiceListener();
        }
        return serviceListener;
    }

    protected final DeviceServiceClient.ServiceListener getServiceListener() {
        return createServiceListener();
    }

    /** A1SessionActivity reads unsaved changes through this. */
    @Override
    public boolean isSetupComplete() {
        return hasUnsavedChanges();
    }

    /** Editing is possible while the recorder neither streams a session (flag 4) nor records. */
    protected final boolean isConfigEditable() {
        return (getServiceListener().getServiceState() & 4) == 0 && !getSessionViewModel().isRecording();
    }

    /** True while the session's files are still being fetched from the recorder. */
    protected final boolean isLoadPending() {
        return Boolean.TRUE.equals(getSessionViewModel().getLoading().getValue());
    }

    /**
     * The unsaved-changes dialog of A1SessionActivity, with tab as its request code. The activity
     * receives the click and calls onSessionReset or revertChanges.
     */
    protected final void showUnsavedDialog(int tab) {
        AlertDialogFragment.Companion.newInstance(null, getString(R.string.notify_unsaved), tab, "notify_unsaved",
                R.string.warn_button_discard, R.string.stay_connected, R.string.warn_button_saveset, null)
                .show(getParentFragmentManager(), "notify_unsaved");
    }

    /** After new set-up files were written: the old state is stale. */
    public final void clearChanges() {
        resetState();
    }

    public final void revertChanges() {
        restoreConfig();
    }

    @Override
    public void onSessionReset() {
        restoreConfig();
    }

    /** Editing the existing recording was chosen: the held-back edit goes through now. */
    @Override
    protected void onEditDenied() {
        applySettingChange();
    }

    private SessionViewModel getSessionViewModel() {
        return new ViewModelProvider(requireActivity()).get(SessionViewModel.class);
    }
}
