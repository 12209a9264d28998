/*
 * Holds a snapshot of a console's system status and parses it from a JSON status object.
 * Companion.fromJson reads the scalar system fields, then hands the recording, network and license
 * sub-objects to the fromJson methods of RecordingSettings, NetworkSettings and LicenseSettings.
 * It assembles the results into one immutable ConsoleStatus. Any missing or mistyped key raises
 * JSONException, and no partial object is returned.
 */
package app.sensor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConsoleStatus {
    public static final Companion companion = new Companion(null);
    private final int assemblyRevision;
    private final int boardRevision;
    private final int buildId;
    private final String firmwareVersion;
    private final String friendlyName;
    private final LicenseSettings licenseSettings;
    private final NetworkSettings networkSettings;
    private final RecordingSettings recordingSettings;
    private final String serialNo;
    /**
     * Stored as a double although the constructor and parser supply a long. The value is widened
     * on assignment, which is exact for whole numbers up to 2^53; for example 86400 becomes
     * 86400.0.
     */
    private final double uptime;

    @Override
    public String toString() {
        double uptime = this.uptime;
        String firmwareVersion = this.firmwareVersion;
        String serialNo = this.serialNo;
        int assemblyRevision = this.assemblyRevision;
        int boardRevision = this.boardRevision;
        String friendlyName = this.friendlyName;
        int buildId = this.buildId;
        RecordingSettings recordingSettings = this.recordingSettings;
        NetworkSettings networkSettings = this.networkSettings;
        LicenseSettings licenseSettings = this.licenseSettings;
        // The nested settings appear through their own toString text.
        return "ConsoleStatus{uptime=" + uptime + ", firmwareVersion='" + firmwareVersion + "', serialNo='" + serialNo + "', assemblyRevision=" + assemblyRevision + ", boardRevision=" + boardRevision + ", friendlyName='" + friendlyName + "', buildId=" + buildId + ", recordingSettings=" + recordingSettings + ", networkSettings=" + networkSettings + ", licenseSettings=" + licenseSettings + "}";
    }

    /**
     * Each of the six reference parameters is checked for null before any field is assigned, so a
     * null argument fails the call before the object is filled in.
     */
    public ConsoleStatus(long uptime, String firmwareVersion, String serialNo, int assemblyRevision, int boardRevision, String friendlyName, int buildId, NetworkSettings networkSettings, LicenseSettings licenseSettings, RecordingSettings recordingSettings) {
        Intrinsics.checkNotNullParameter(firmwareVersion, "firmwareVersion");
        Intrinsics.checkNotNullParameter(serialNo, "serialNo");
        Intrinsics.checkNotNullParameter(friendlyName, "friendlyName");
        Intrinsics.checkNotNullParameter(networkSettings, "networkSettings");
        Intrinsics.checkNotNullParameter(licenseSettings, "licenseSettings");
        Intrinsics.checkNotNullParameter(recordingSettings, "recordingSettings");
        this.uptime = uptime;
        this.firmwareVersion = firmwareVersion;
        this.serialNo = serialNo;
        this.assemblyRevision = assemblyRevision;
        this.boardRevision = boardRevision;
        this.friendlyName = friendlyName;
        this.buildId = buildId;
        this.networkSettings = networkSettings;
        this.licenseSettings = licenseSettings;
        this.recordingSettings = recordingSettings;
    }

    public final String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public final String getSerialNo() {
        return this.serialNo;
    }

    public final int getAssemblyRevision() {
        return this.assemblyRevision;
    }

    public final int getBoardRevision() {
        return this.boardRevision;
    }

    public final double getUptime() {
        return this.uptime;
    }

    public final String getFriendlyName() {
        return this.friendlyName;
    }

    public final NetworkSettings getNetworkSettings() {
        return this.networkSettings;
    }

    public final LicenseSettings getLicenseSettings() {
        return this.licenseSettings;
    }

    public final int getBuildId() {
        return this.buildId;
    }

    public final RecordingSettings getRecordingSettings() {
        return this.recordingSettings;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Expects this layout: firmware, serial, revisions, name and build id sit in the "system"
         * object, the network and license objects are nested inside "system", and the recording
         * object sits at the top level beside "system". Putting recording under system, or network
         * at the top level, makes the matching getJSONObject call throw.
         */
        public final ConsoleStatus fromJson(JSONObject jObject) throws JSONException {
            Intrinsics.checkNotNullParameter(jObject, "jsonStatus");
            JSONObject jSystem = jObject.getJSONObject("system");
            // getLong and getInt also accept numeric strings. A value that cannot be read as a
            // number throws JSONException.
            long jSystemUptime = jSystem.getLong("uptime");
            String jFirmwareVersion = jSystem.getString("firmware_version");
            String jSerialNo = jSystem.getString("serial_no");
            int jAssemblyRevision = jSystem.getInt("assembly_revision");
            int jBoardRevision = jSystem.getInt("board_revision");
            String jFriendlyName = jSystem.getString("friendly_name");
            int jBuildId = jSystem.getInt("firmware_buildid");
            RecordingSettings.Companion recordingCompanion = RecordingSettings.companion;
            JSONObject jRecording = jObject.getJSONObject("recording");
            Intrinsics.checkNotNullExpressionValue(jRecording, "getJSONObject(...)");
            // Recording is parsed before network and license, so a malformed recording object is
            // reported first even when the others are also wrong.
            RecordingSettings recordingSettings = recordingCompanion.fromJson(jRecording);
            NetworkSettings.Companion networkCompanion = NetworkSettings.companion;
            JSONObject jNetwork = jSystem.getJSONObject("network");
            Intrinsics.checkNotNullExpressionValue(jNetwork, "getJSONObject(...)");
            NetworkSettings networkSettings = networkCompanion.fromJson(jNetwork);
            LicenseSettings.Companion licenseCompanion = LicenseSettings.companion;
            JSONObject jLicense = jSystem.getJSONObject("license");
            Intrinsics.checkNotNullExpressionValue(jLicense, "getJSONObject(...)");
            LicenseSettings licenseSettings = licenseCompanion.fromJson(jLicense);
            Intrinsics.checkNotNull(jFirmwareVersion);
            Intrinsics.checkNotNull(jSerialNo);
            Intrinsics.checkNotNull(jFriendlyName);
            // The three settings objects are passed in the constructor's order (network, license,
            // recording), which differs from the order they were parsed.
            return new ConsoleStatus(jSystemUptime, jFirmwareVersion, jSerialNo, jAssemblyRevision, jBoardRevision, jFriendlyName, jBuildId, networkSettings, licenseSettings, recordingSettings);
        }
    }
}
