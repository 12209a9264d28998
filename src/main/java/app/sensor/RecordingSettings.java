/*
 * Holds the recording state a console reports: whether it is on standby, whether a recorder is
 * ready, and the recorder's serial number, which may be null. Companion.fromJson builds it from
 * the recording JSON object. equals and hashCode compare all three values.
 */
package app.sensor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingSettings {
    public static final Companion companion = new Companion(null);
    private boolean recorderReady;
    private String recorderSerialNo;
    private boolean standby;

    @Override
    public String toString() {
        return "C1RecordingSettings(isStandby=" + this.standby + ", isRecorderReady=" + this.recorderReady + ", recorderSerialNo=" + this.recorderSerialNo + ")";
    }

    @Override
    public int hashCode() {
        // Example: standby true, recorder ready false and no serial give (1231 * 31 + 1237) * 31 +
        // 0 = 1221338.
        int hashCode = (Boolean.hashCode(this.standby) * 31) + Boolean.hashCode(this.recorderReady);
        String str = this.recorderSerialNo;
        return (hashCode * 31) + (str == null ? 0 : str.hashCode());
    }

    @Override
    public boolean equals(Object other) {
        RecordingSettings rv;
        if (this == other) {
            return true;
        }
        return (other instanceof RecordingSettings) && (rv = (RecordingSettings) other) != null && this.standby == rv.standby && this.recorderReady == rv.recorderReady && Intrinsics.areEqual(this.recorderSerialNo, rv.recorderSerialNo);
    }

    public RecordingSettings(boolean standby, boolean recorderReady, String recorderSerial) {
        this.standby = standby;
        this.recorderReady = recorderReady;
        this.recorderSerialNo = recorderSerial;
    }

    public final boolean isStandby() {
        return this.standby;
    }

    public final boolean isRecorderReady() {
        return this.recorderReady;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final RecordingSettings fromJson(JSONObject jObject) throws JSONException {
            Intrinsics.checkNotNullParameter(jObject, "jsonRecording");
            boolean standby = jObject.getBoolean("is_standby");
            boolean isRecorderReady = jObject.getBoolean("is_recorder_ready");
            // A missing or JSON null recorder_serialno becomes null. Both boolean keys are
            // required and throw JSONException when absent.
            String recorderSerialNo = jObject.isNull("recorder_serialno") ? null : jObject.getString("recorder_serialno");
            return new RecordingSettings(standby, isRecorderReady, recorderSerialNo);
        }
    }
}
