/*
 * Holds one question's instruction text, expected result, optional UUID and signal-group names,
 * built either directly or through the reusable Builder. toJsonBytes writes the UUID and
 * instructions into a compact JSON object. It shortens the instruction text until the UTF-8 bytes
 * fit a limit given by the caller.
 */
package app.sensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class BiocalQuestion {
    public static final Companion COMPANION = new Companion(null);
    private final String instructions;
    private final String[] signalGroups;
    private final UUID uuid;
    private final String expectedResult;

    public static final class Builder {
        private UUID uuid;
        private String instructions = "";
        private String expectedResult = "";
        /**
         * Kept in call order. build copies it into a new array, so later addChannel calls do not
         * change questions already built.
         */
        private final List channels = new ArrayList();

        public Builder() {
            // Fields start from reset's values, so a new Builder and a reset one are identical.
            reset();
        }

        public final Builder addChannel(String channel) {
            Intrinsics.checkNotNullParameter(channel, "channel");
            this.channels.add(channel);
            return this;
        }

        public final BiocalQuestion build() {
            return new BiocalQuestion(this.uuid, this.instructions, this.expectedResult, (String[]) this.channels.toArray(new String[0]));
        }

        public final Builder expectedResult(String expectedResult) {
            Intrinsics.checkNotNullParameter(expectedResult, "expectedResult");
            this.expectedResult = expectedResult;
            return this;
        }

        public final Builder instructions(String instructions) {
            Intrinsics.checkNotNullParameter(instructions, "instructions");
            this.instructions = instructions;
            return this;
        }

        /**
         * When the Builder is reused, this must run between questions, or channels and fields from
         * the previous question carry over.
         */
        public final void reset() {
            this.uuid = null;
            this.instructions = "";
            this.expectedResult = "";
            this.channels.clear();
        }

        public final Builder uuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public BiocalQuestion(UUID uuid, String instructions, String expectedResult, String[] signalGroups) {
        Intrinsics.checkNotNullParameter(instructions, "instructions");
        Intrinsics.checkNotNullParameter(expectedResult, "expectedResult");
        Intrinsics.checkNotNullParameter(signalGroups, "signalGroups");
        this.uuid = uuid;
        this.instructions = instructions;
        this.expectedResult = expectedResult;
        this.signalGroups = signalGroups;
    }

    public final String getExpectedResult() {
        return this.expectedResult;
    }

    public final UUID getUuid() {
        return this.uuid;
    }

    public final String getInstructions() {
        return this.instructions;
    }

    // Shortens the instructions until the encoded JSON fits into maxLength bytes, or until no
    // instruction text is left to remove.
    public final byte[] toJsonBytes(int maxLength) {
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // A null UUID is written as the text "null" by String.valueOf.
            data.put("g", String.valueOf(this.uuid));
            root.put("t", 1);
            root.put("d", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] bytes = null;
        int trimmed = 0;
        while (true) {
            // The loop ends once an encoding fits. bytes is null only before the first pass.
            if (bytes != null && bytes.length <= maxLength) {
                break;
            }
            try {
                // Cuts trimmed characters from the end and appends "...", so a shortened text
                // shows that it was cut.
                data.put("e", trimmed > 0 ? this.instructions.substring(0, this.instructions.length() - trimmed) + "..." : this.instructions);
                String json = root.toString();
                Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                byte[] encoded = json.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(encoded, "getBytes(...)");
                bytes = encoded;
                // Half the byte surplus, rounded up, is removed per pass. For 110 bytes against a
                // limit of 100, excess is 5, and the next pass encodes the text minus 5 characters
                // plus "...". A negative excess means the encoding already fits, and the check at
                // the loop top then ends the loop.
                int excess = (int) Math.ceil((double) (bytes.length - maxLength) / 2);
                // excess is 0 only when the encoding fits exactly or with one byte to spare. Once
                // all instruction text is removed the loop also stops, and the returned bytes can
                // then still exceed maxLength.
                if (excess == 0 || (excess > 0 && trimmed == this.instructions.length())) {
                    break;
                }
                trimmed = Math.min(trimmed + excess, this.instructions.length());
            } catch (JSONException ignored) {
                // A JSON failure while shortening yields an empty array.
                return new byte[0];
            }
        }
        return bytes;
    }

    public final String[] getSignalGroups() {
        return this.signalGroups;
    }

    @Override
    public String toString() {
        return "BiocalQuestion{instructions='" + this.instructions + "', expectedResult='" + this.expectedResult + "', guid=" + this.uuid + ", signalGroups=" + Arrays.toString(this.signalGroups) + '}';
    }
}
