/*
 * Holds the state of a console session screen across configuration changes: UI flags and question
 * progress restored from a Bundle, a DeviceServiceClient that startService creates, and config
 * files downloaded from the device. startDownloads asks FileTransferCache for each config file and
 * starts a DeviceFileRequest whose fileListener parses RECTEMP.GZ, SENSORS.GZ and SETUP.INI into
 * sessions, sensorsData and deviceConfig. The listener then merges signal labels into
 * SignalManager and posts the raw file bytes through pendingValues. The listener posts loading
 * true when files are requested and false once a batch is handled. Device commands need
 * startService first; before that, or after releaseService, they do nothing.
 */
package app.console;

import app.device.ByteUtils;
import app.device.DeviceFileRequest;
import app.device.SensorListLoader;
import app.device.SignalConfig;
import app.device.SignalType;

import app.sensor.SensorDefinition;
import app.sensor.SignalTypes;

import app.serial.DeviceServiceClient;

import app.signal.FileTransferCache;
import app.signal.SignalManager;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.Pair;
import kotlin.TuplesKt;

import com.talrorex.mobile.activities.A1SessionActivity;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import logging.Logger;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SessionViewModel extends AndroidViewModel {
    /**
     * Set by startService and cleared by releaseService; each device command checks it for null
     * before sending.
     */
    private DeviceServiceClient service;
    private DeviceFileRequest fileRequest;
    /**
     * Read from ByteUtils storage in restoreState, never from the Bundle; it picks the first tab
     * and decides whether stop-stream is sent.
     */
    private boolean onlineMode;
    private boolean headSensorsActive;
    private boolean sensorGridActive;
    private int biocalQuestionNo;
    private boolean hasWarnedAudio;
    private boolean hasWarnedStreamLag;
    private boolean recording;
    private boolean canEditExistingRecording;
    private boolean hasDisplayedFirmwarePetition;
    /**
     * Filled from RECTEMP.GZ; label overrides are built only once both this and sensorsData are
     * non-null.
     */
    private ArrayList sessions;
    private ArrayList sensorsData;

    /**
     * Written with postValue, so observers and getValue see a new config only after the main
     * thread applies it.
     */
    private final MutableLiveData deviceConfig = new MutableLiveData();

    /**
     * Maps file name to raw bytes and grows with each received batch; a later file with the same
     * name replaces the earlier bytes.
     */
    private final MutableLiveData pendingValues = new MutableLiveData();

    private MutableLiveData loading = new MutableLiveData(Boolean.FALSE);
    private int selectedTab = -1;
    /**
     * Starts as the first known template name; restoreState and updateAvailableTemplates can
     * replace it.
     */
    private String testTemplate = A1SessionActivity.Companion.getTemplateNames()[0];

    /**
     * Holds UUIDs parsed from the Bundle; restoreState adds to it without clearing it first.
     */
    private final HashSet checkedQuestions = new HashSet();

    /**
     * Handles DeviceFileRequest callbacks. onRequested sets loading, and only a completed
     * onFilesReceived clears it.
     */
    private final DeviceFileRequest.FileListener fileListener = new DeviceFileRequest.FileListener() {

        private static final boolean checkRemovable(SignalTypes it) {
            return it.isRemovable();

        }

        private static final boolean testRemovable(Function1 tmp0, Object obj) {
            return ((Boolean) tmp0.invoke(obj)).booleanValue();
        }

        @Override
        public void onRequested(String[] filenames) {
            SessionViewModel.getLoadingOf(SessionViewModel.this).postValue(Boolean.valueOf(true));
        }


        @Override
        public void onFilesReceived(String[] filenames, byte[][] fileContents) {
            // Mismatched arrays drop the whole batch: nothing is parsed, loading is not cleared
            // and pendingValues is not posted.
            if (filenames.length != fileContents.length) {
                return;
            }
            // zip pairs names with contents by index, and toMap keeps the last pair when a name
            // repeats.
            Map files = MapsKt.toMap(ArraysKt.zip(filenames, fileContents));


            for (Map.Entry entry : (Set<Map.Entry>) files.entrySet()) {
                String name = (String) entry.getKey();
                byte[] contents = (byte[]) entry.getValue();
                // Names other than the three cases are not parsed here but still reach
                // pendingValues below.
                switch (name) {
                    case "RECTEMP.GZ":
                        SensorListLoader sensorListLoader = SensorListLoader.INSTANCE;
                        Context context = SessionViewModel.contextOf(SessionViewModel.this);
                        ArrayList sensors = sensorListLoader.loadSensors(context, contents);
                        // The "conn.meta.isble" preference, false when absent, chooses between
                        // binding every sensor to its device id and dropping removable ones.
                        if (SessionViewModel.contextOf(SessionViewModel.this).getSharedPreferences("conn.meta", Context.MODE_PRIVATE).getBoolean("conn.meta.isble", false)) {
                            Iterator iterator = sensors.iterator();
                            while (iterator.hasNext()) {
                                Object next = iterator.next();
                                SignalTypes signal = (SignalTypes) next;
                                signal.bindDevice(SessionViewModel.contextOf(SessionViewModel.this), signal.getDeviceId());
                            }
                        } else {

                            // Outside BLE mode, every sensor whose isRemovable() is true is
                            // removed before the list is stored as sessions.
                            Function1 predicate = candidate -> checkRemovable((SignalTypes) candidate);

                            sensors.removeIf(obj -> testRemovable(predicate, obj));
                        }

                        SessionViewModel.this.setSessions(sensors);
                        break;

                    case "SENSORS.GZ":
                        SensorListLoader.SensorsResult result = SensorListLoader.INSTANCE.parseSensorsResult(
                                contents);
                        SessionViewModel.this.setSensorsData(result.getSensors());
                        break;

                    case "SETUP.INI":
                        // Present bytes are decoded as US-ASCII and parsed into a new config; null
                        // bytes clear the config and allow editing an existing recording.
                        if (contents != null) {
                            String text = new String(contents, Charsets.US_ASCII);
                            SessionViewModel.this.setDeviceConfig(SignalTypes.load(SessionViewModel.contextOf(SessionViewModel.this), text));
                            Logger.INSTANCE.log("DeviceConfig updated");
                            break;
                        } else {
                            SessionViewModel.this.setCanEditExistingRecording(true);
                            SessionViewModel.this.setDeviceConfig(null);
                        }
                        break;
                }
            }


            // sensorsData and sessions may come from an earlier batch, so labels are rebuilt
            // whenever both are set.
            Iterable signals = SessionViewModel.this.getSensorsData();
            ArrayList sessions = SessionViewModel.this.getSessions();
            SessionViewModel viewModel = SessionViewModel.this;
            if (signals != null && sessions != null) {
                // The capacity is derived from the sensor count, falling back to 10 if the count
                // is unknown, and is never below 16; for 5 sensors mapCapacity gives 7, which
                // becomes 16.
                int destinationCapacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(signals, 10)), 16);

                Map signalMap = new LinkedHashMap(destinationCapacity);

                Iterator iterator = signals.iterator();

                while (iterator.hasNext()) {


                    Object obj = iterator.next();

                    SensorDefinition sensor = (SensorDefinition) obj;

                    // The key is the signal type as text; when two sensors share a type, the later
                    // label wins.
                    Pair pair = TuplesKt.to(sensor.getSignalType().toString(), sensor.getLabel());
                    signalMap.put(pair.getFirst(), pair.getSecond());
                }
                Map merged = MapsKt.toMutableMap(signalMap);

                // Session config models overwrite sensor labels that have the same key, so key K
                // with label L and model M ends up as K to M.
                merged.putAll(SessionViewModel.buildSensorMapOf(viewModel, sessions));

                SignalManager.instance.setLabelOverrides(merged);
            }

            SessionViewModel.getLoadingOf(SessionViewModel.this).postValue(Boolean.FALSE);

            // The current map is reused and mutated in place, then posted again, so earlier files
            // stay in it.
            HashMap pending = (HashMap) SessionViewModel.getPendingValuesOf(SessionViewModel.this).getValue();
            if (pending == null) {
                pending = new HashMap();
            }
            pending.putAll(files);
            SessionViewModel.getPendingValuesOf(SessionViewModel.this).postValue(pending);
        }


    };
    public SessionViewModel(Application application) {
        super(application);
    }
    /**
     * Walks every session's signal configs and maps signal-type text to model, skipping configs
     * with a null type or model; a later session overwrites an earlier one for the same type.
     */
    private final Map buildSensorMap(ArrayList sessions) {
        Map result = new HashMap();
        Iterator iterator = sessions.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            SignalTypes signalTypes = (SignalTypes) next;
            Map configs = signalTypes.getSignalConfigs();
            for (Map.Entry entry : (Set<Map.Entry>) configs.entrySet()) {
                SignalConfig config = (SignalConfig) entry.getValue();

                SignalType signalType = config.signalType;
                if (signalType != null && config.model != null) {
                    String signalTypeName = signalType.toString();
                    result.put(signalTypeName, config.model);
                }
            }
        }
        return result;
    }

    /**
     * These static accessors let the anonymous fileListener reach private members of the view
     * model.
     */
    public static final Context contextOf(SessionViewModel viewModel) {
        return viewModel.getAppContext();
    }

    public static final MutableLiveData getPendingValuesOf(SessionViewModel viewModel) {
        return viewModel.pendingValues;
    }

    public static final MutableLiveData getLoadingOf(SessionViewModel viewModel) {
        return viewModel.loading;
    }

    public static final Map buildSensorMapOf(SessionViewModel viewModel, ArrayList sessions) {
        return viewModel.buildSensorMap(sessions);
    }

    private final Context getAppContext() {
        return getApplication().getApplicationContext();
    }

    public final LiveData<SignalTypes> getDeviceConfig() {
        return this.deviceConfig;
    }

    public final ArrayList getSessions() {
        return this.sessions;
    }

    public final int getSelectedTab() {
        return this.selectedTab;
    }

    public final DeviceServiceClient getService() {
        return this.service;
    }

    /**
     * onlineMode is always reloaded from storage; with a Bundle the saved flags, tab and question
     * state are restored, and without one the tab becomes 2 when online and 0 when offline.
     */
    public final void restoreState(Bundle bundle) {
        ByteUtils byteUtils = ByteUtils.INSTANCE;
        Context context = getAppContext();
        this.onlineMode = byteUtils.readBoolean(context, "isinonlinemode");
        if (bundle != null) {
            this.headSensorsActive = bundle.getBoolean("is_head_sensors_active");
            this.sensorGridActive = bundle.getBoolean("is_sensor_grid_active");
            this.selectedTab = bundle.getInt("selected_tab");
            this.biocalQuestionNo = bundle.getInt("biocal_question_no");
            String[] stringArray = bundle.getStringArray("biocal_checked_questions");
            if (stringArray != null) {
                for (String str : stringArray) {
                    this.checkedQuestions.add(UUID.fromString(str));
                }
            }
            // A missing key yields the first template name, matching the field's initial value.
            this.testTemplate = bundle.getString("biocal_test_template", A1SessionActivity.Companion.getTemplateNames()[0]);
            this.hasWarnedAudio = bundle.getBoolean("hasWarnedAudio");
            this.hasWarnedStreamLag = bundle.getBoolean("hasWarnedStreamLag");
            this.canEditExistingRecording = bundle.getBoolean("canEditExistingRecording");
            this.hasDisplayedFirmwarePetition = bundle.getBoolean("hasDisplayedRecorderFirmwareUpgradePetition");
            return;
        }
        int initialTab = this.onlineMode ? 2 : 0;

        this.selectedTab = initialTab;
    }


    public final LiveData<Boolean> getLoading() {
        return this.loading;
    }

    public final boolean isRecording() {
        return this.recording;
    }

    public final boolean isOnlineMode() {
        return this.onlineMode;
    }

    public final void setCanEditExistingRecording(boolean canEditExistingRecording) {
        this.canEditExistingRecording = canEditExistingRecording;
    }

    public final void setBiocalQuestionNo(int questionNo) {
        this.biocalQuestionNo = questionNo;
    }

    public final void setTestTemplate(String testTemplate) {
        this.testTemplate = testTemplate;
    }

    public final void setSensorsData(ArrayList arrayList) {
        this.sensorsData = arrayList;
    }

    /**
     * An empty list leaves the template unchanged. The order of getTemplates() decides the result.
     * For example, templates [A, B] with available [C, B] give B. If no known template is
     * available, the first name in the list is used.
     */
    public final void updateAvailableTemplates(List availableTemplateNames) {
        if (availableTemplateNames.isEmpty()) {
            return;
        }
        for (String str : A1SessionActivity.Companion.getTemplateNames()) {
            if (availableTemplateNames.contains(str)) {
                this.testTemplate = str;
                return;
            }
        }
        this.testTemplate = (String) CollectionsKt.first(availableTemplateNames);
    }

    public final void setHasDisplayedFirmwarePetition(boolean hasDisplayedFirmwarePetition) {
        this.hasDisplayedFirmwarePetition = hasDisplayedFirmwarePetition;
    }

    public final void setHasWarnedAudio(boolean hasWarnedAudio) {
        this.hasWarnedAudio = hasWarnedAudio;
    }

    public final void setHasWarnedStreamLag(boolean hasWarnedStreamLag) {
        this.hasWarnedStreamLag = hasWarnedStreamLag;
    }



    /**
     * A null argument falls back to the held service; true sends impedance mode, false sends
     * normal mode, and with no service at all nothing is sent.
     */
    public final void setImpedanceMode(DeviceServiceClient service, boolean impedanceMode) {
        if (service == null) {
            service = this.service;
        }
        if (service != null) {
            if (impedanceMode) {
                service.sendImpedanceMode();
                return;
            }
            service.sendNormalMode();
        }
    }

    public final void setRecording(boolean recording) {
        this.recording = recording;
    }

    public final void setDeviceConfig(SignalTypes signalTypes) {
        this.deviceConfig.postValue(signalTypes);
    }

    public final void setSessions(ArrayList arrayList) {
        this.sessions = arrayList;
    }

    public final void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public final void updateSensorState(boolean headSensorsActive, boolean sensorGridActive) {
        this.headSensorsActive = headSensorsActive;
        this.sensorGridActive = sensorGridActive;
        // Losing the head sensors while recording sends normal mode through the held service.
        if (!headSensorsActive && this.recording) {
            setImpedanceMode$default(this, null, false, 1, null);
        }
    }


    /**
     * Each call builds and binds a new client and stores it; releaseService later disconnects only
     * the client held at that time.
     */
    public final void startService(DeviceServiceClient.ServiceListener serviceMessageListener) {
        Context context = getAppContext();
        DeviceServiceClient deviceServiceClient = new DeviceServiceClient(context, serviceMessageListener);
        deviceServiceClient.startAndBind();

        this.service = deviceServiceClient;
    }

    public final void stopStreamingAndDisconnect() {
        // Stop-stream is sent only when a config is loaded and the session is offline. It always
        // precedes the disconnect.
        if (getDeviceConfig().getValue() != null && !this.onlineMode) {
            DeviceServiceClient deviceServiceClient = this.service;
            if (deviceServiceClient != null) {
                deviceServiceClient.sendStopStream();
            }
        }
        DeviceServiceClient service = this.service;
        if (service != null) {
            service.sendDisconnect();
        }
    }

    /**
     * After this, every service-dependent method is a no-op until startService runs again.
     */
    public final void releaseService() {
        DeviceServiceClient deviceServiceClient = this.service;
        if (deviceServiceClient != null) {
            deviceServiceClient.disconnectService();
        }
        this.service = null;
    }

    /**
     * Only files whose incoming state is NotStarted or Requested are asked for again; files
     * already further along are left out of the DeviceFileRequest. The request is started even
     * when that list is empty.
     */
    public final void startDownloads() {
        DeviceServiceClient service = this.service;
        if (service == null) {
            return;
        }
        String[] fileNames = A1SessionActivity.Companion.getConfigFileNames();
        ArrayList requested = new ArrayList();
        for (String filename : fileNames) {
            FileTransferCache cache = FileTransferCache.instance;
            FileTransferCache.FileState incoming = cache.getIncomingState(filename);


            if (incoming.getState() == FileTransferCache.FileState.TransitState.NotStarted ||
                    incoming.getState() == FileTransferCache.FileState.TransitState.Requested) {
                requested.add(filename);
                cache.requestFile(service, filename);
            }
        }

        // fileListener routes the results back into this view model, and the request is kept for
        // getFileRequest.
        DeviceFileRequest request = new DeviceFileRequest(
                (String[]) requested.toArray(new String[0]),
                fileListener // reference to the inner anonymous object
        );

        request.start();
        fileRequest = request;
    }

    public final boolean getCanEditExistingRecording() {
        return this.canEditExistingRecording;
    }

    public final int getBiocalQuestionNo() {
        return this.biocalQuestionNo;
    }

    public final String getTestTemplate() {
        return this.testTemplate;
    }

    public final ArrayList getSensorsData() {
        return this.sensorsData;
    }

    public final HashSet getCheckedQuestions() {
        return this.checkedQuestions;
    }

    public final DeviceFileRequest getFileRequest() {
        return this.fileRequest;
    }

    public final LiveData<HashMap> getPendingValues() {
        return this.pendingValues;
    }

    public final boolean isSensorGridActive() {
        return this.sensorGridActive;
    }

    public final boolean getHasDisplayedFirmwarePetition() {
        return this.hasDisplayedFirmwarePetition;
    }

    public final boolean getHasWarnedAudio() {
        return this.hasWarnedAudio;
    }

    public final boolean getHasWarnedStreamLag() {
        return this.hasWarnedStreamLag;
    }

    public final boolean isHeadSensorsActive() {
        return this.headSensorsActive;
    }



    /**
     * Bit 1 of mask marks the service as omitted. It becomes null, so setImpedanceMode uses the held
     * service.
     */
    public static /* synthetic */ void setImpedanceMode$default(SessionViewModel sessionViewModel, DeviceServiceClient deviceServiceClient, boolean impedanceMode, int mask, Object obj) {
        if ((mask & 1) != 0) {
            deviceServiceClient = null;
        }
        sessionViewModel.setImpedanceMode(deviceServiceClient, impedanceMode);
    }
}
