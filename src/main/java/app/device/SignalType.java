/*
 * Models a signal type as up to three dash-free parts (main type, optional subtype, optional
 * reference) and converts it to and from its dash-joined string form. The constructor validates
 * and normalizes the parts; equals, hashCode and toString all derive from those same three parts,
 * with the string cached lazily. Static tables map main types to sort positions and label string
 * resources. The companion uses them to order signal types and channels, parse strings, filter
 * channels by main-type prefix and build display names, and both Comparator classes route through
 * its comparison.
 */
package app.device;

import com.talrorex.mobile.R;
import android.content.Context;
import android.text.TextUtils;

import app.sensor.Channel;
import app.sensor.SignalTypes;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public final class SignalType {
    public final String mainType;
    private final String subType;
    private final String reference;
    /**
     * Filled on the first toString call and never stale, because all three parts are final.
     */
    private String cachedString;

    /**
     * Main type to sort position; lower values sort first, and main types absent here sort after
     * every listed one.
     */
    private static final HashMap sortOrders;
    /**
     * Main type, plus a few dash-joined keys, to label string resource ids, read by
     * getDisplayName.
     */
    private static final HashMap labelResIds;

    public SignalType(String mainType) {
        // Mask 6 sets bits 2 and 4, so subtype and reference are both null.
        this(mainType, null, null, 6, null);
    }

    public SignalType(String mainType, String subType) {
        // Mask 4 nulls only the reference.
        this(mainType, subType, null, 4, null);
    }

    public SignalType(String mainType, String subType, String reference) {
        // Checks run in order: empty main type, then a dash in any part, then a reference without
        // a subtype. Dashes are banned because toString joins the parts with '-' and fromString
        // splits on it.
        if (mainType == null || TextUtils.isEmpty(mainType)) {
            throw new SignalTypeException("mainType cannot be empty/null");
        }
        if (StringsKt.indexOf(mainType, '-', 0, false) > -1) {
            throw new SignalTypeException("mainType cannot contain the symbol '-'");
        }
        if (subType != null && StringsKt.indexOf(subType, '-', 0, false) > -1) {
            throw new SignalTypeException("subType cannot contain the symbol '-'");
        }
        if (reference != null && StringsKt.indexOf(reference, '-', 0, false) > -1) {
            throw new SignalTypeException("reference cannot contain the symbol '-'");
        }
        // A reference needs a subtype; ("EEG", null, "M2") throws, since its string "EEG-M2" would
        // parse back with M2 as the subtype.
        if (!TextUtils.isEmpty(reference) && TextUtils.isEmpty(subType)) {
            throw new SignalTypeException("subType cannot be null if reference is non-null");
        }
        this.mainType = mainType;
        // Empty subtype and reference are stored as null, so "" and null compare equal and both
        // drop out of the joined string.
        this.subType = TextUtils.isEmpty(subType) ? null : subType;
        this.reference = TextUtils.isEmpty(reference) ? null : reference;
    }

    // Default-arguments constructor: set bits in mask replace the matching argument with null.
    public SignalType(String mainType, String subType, String reference, int mask, DefaultConstructorMarker marker) {
        this(mainType, (mask & 2) != 0 ? null : subType, (mask & 4) != 0 ? null : reference);
    }

    public final String getSubType() {
        return this.subType;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other instanceof SignalType) {
            String ownMainType = this.mainType;
            SignalType that = (SignalType) other;
            // TextUtils.equals treats two nulls as equal, so two types with no subtype or
            // reference match.
            if (TextUtils.equals(ownMainType, that.mainType) && TextUtils.equals(this.subType, that.subType) && TextUtils.equals(this.reference, that.reference)) {
                result = true;
                return result;
            }
        }
        result = false;
        return result;
    }

    @Override
    public String toString() {
        String cached = this.cachedString;
        if (cached == null) {
            String main = this.mainType;
            String sub = this.subType;
            String ref = this.reference;
            String[] parts = new String[]{main, sub, ref};
            // listOfNotNull drops absent parts: (EEG, C3, null) becomes "EEG-C3" and (EEG, C3, M2)
            // becomes "EEG-C3-M2".
            cached = TextUtils.join("-", CollectionsKt.listOfNotNull(parts));
            this.cachedString = cached;
            Intrinsics.checkNotNullExpressionValue(cached, "run(...)");
        }
        return cached;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: parts cannot contain '-' and a reference requires a subtype, so
        // equal strings imply equal parts.
        return this.toString().hashCode();
    }

    public final boolean isImpedance() {
        // Case-sensitive prefix test on the main type only.
        return StringsKt.startsWith(this.mainType, "Imp.", false);
    }

    private final boolean isGravity() {
        return Intrinsics.areEqual("Gravity.X", this.mainType) || Intrinsics.areEqual("Gravity.Y", this.mainType) || Intrinsics.areEqual("Gravity.Z", this.mainType);
    }

    public final boolean isMovement() {
        return Intrinsics.areEqual(this.mainType, "WristOx") || Intrinsics.areEqual(this.mainType, "Resp.Movement");
    }

    public final boolean isRespiratoryDevice() {
        return Intrinsics.areEqual(this.mainType, "ResmedCpap") || Intrinsics.areEqual(this.mainType, "Radiometer") || Intrinsics.areEqual(this.mainType, "SentecSDM") || Intrinsics.areEqual(this.mainType, "NoninRespSense");
    }

    public final boolean isPolysomnoBase() {
        // Only the unreferenced form counts: "EEG-C3" qualifies, "EEG-C3-M2" does not.
        return (Intrinsics.areEqual(this.mainType, "EEG") || Intrinsics.areEqual(this.mainType, "EOG") || Intrinsics.areEqual(this.mainType, "EMG.Submental")) && this.reference == null;
    }

    public final boolean isNonStandard() {
        // True when the main type is in none of the listed groups and the whole type equals
        // neither excluded constant; those constants are compared with equals, so their subtype
        // and reference matter.
        return !this.isImpedance() && !this.isGravity() && !Intrinsics.areEqual(this.mainType, "Luminance") && !Intrinsics.areEqual(this.mainType, "ECG") && !Intrinsics.areEqual(this.mainType, "EEG") && !Intrinsics.areEqual(this.mainType, "EMG.Submental") && !Intrinsics.areEqual(this.mainType, "EOG") && !Intrinsics.areEqual(this.mainType, "Resp.Inductance") && !Intrinsics.areEqual(this.mainType, "Voltage") && !Intrinsics.areEqual(this.mainType, "WristOx") && !Intrinsics.areEqual(this, SignalTypes.COMMON_EXCLUDED_TYPE) && !Intrinsics.areEqual(this, SignalTypes.STANDARD_EXCLUDED_TYPE) && !Intrinsics.areEqual(this.mainType, "NoxC1Adc");
    }

    public final boolean isOtherSignal() {
        // Excludes impedance, gravity and polysomnography base types, Resp.Inductance, and four
        // SignalTypes constants matched by full equality.
        return !this.isImpedance() && !this.isGravity() && !this.isPolysomnoBase() && !Intrinsics.areEqual(this, SignalTypes.FIRST_OTHER_EXCLUDED_TYPE) && !Intrinsics.areEqual(this, SignalTypes.SECOND_OTHER_EXCLUDED_TYPE) && !Intrinsics.areEqual(this, SignalTypes.THIRD_OTHER_EXCLUDED_TYPE) && !Intrinsics.areEqual(this.mainType, "Resp.Inductance") && !Intrinsics.areEqual(this, SignalTypes.COMMON_EXCLUDED_TYPE);
    }


    /**
     * Returns the shared map itself, so a caller that modifies it changes ordering for every later
     * comparison.
     */
    public final static HashMap getSortOrders() {{
        return sortOrders;
    }}
    public final static HashMap getLabelResIds() {{
        return labelResIds;
    }}

    static {

        HashMap map = new HashMap();
        map.put("EEG", 0);
        map.put("EOG", 10);
        map.put("EMG.Submental", 20);
        map.put("ECG", 30);
        map.put("EMG.Tibialis", 35);
        map.put("EMG.Masseter", 40);
        map.put("EMG.Intercostal", 50);
        map.put("EMG.Nuckal", 60);
        map.put("EMG.Peripheral", 70);
        map.put("EMG.PeripheralEnvelope", 80);
        map.put("Resp.Movement", 90);
        map.put("Resp.Pressure", 100);
        map.put("WristOx", 110);
        map.put("ResmedCpap", 120);
        map.put("SentecSDM", 130);
        map.put("NoninRespSense", 140);
        map.put("Radiometer", 150);
        map.put("Snore.Envelope", 160);
        map.put("NoxC1Adc", 170);
        sortOrders = map;
        map = new HashMap();
        map.put("EEG", R.string.sig_eeg);
        map.put("EOG", R.string.sig_eog);
        map.put("EMG.Submental", R.string.sig_emg);
        map.put("ECG", R.string.sig_ecg);
        map.put("EMG.Tibialis", R.string.sig_limb);
        map.put("EMG.Masseter", R.string.sig_masseter);
        map.put("EMG.Intercostal", R.string.sig_intercostalmc);
        map.put("EMG.Nuckal", R.string.sig_nuchal);
        map.put("EMG.Peripheral", R.string.sig_peripheralmc);
        map.put("EMG.PeripheralEnvelope", R.string.sig_gaitsensor);
        map.put("Resp.Movement", R.string.sig_gaitsensor);
        map.put("Resp.RIPRaw", R.string.sig_gaitsensor);
        map.put("Resp.Pressure", R.string.sig_nasalpressure);
        map.put("WristOx", R.string.sig_pulseox);
        map.put("ResmedCpap", R.string.sig_resmedcpap);
        map.put("SentecSDM", R.string.sig_ppg);
        map.put("NoninRespSense", R.string.sig_noninar);
        map.put("Radiometer", R.string.sig_bloodvalues);
        map.put("Snore.Envelope", R.string.sig_body);
        map.put("Audio", R.string.sig_body);
        map.put("Snore.Envelope-Audio", R.string.sig_body);
        map.put("Resp.Pressure-Raw", R.string.sig_nasalpressure);
        map.put("NoxC1Adc", R.string.sig_noxc1adc);
        map.put("Resp.FlowTemp", R.string.sig_respflowtemp);
        labelResIds = map;
    }

    public static final class SignalTypeCompanion {

        private SignalTypeCompanion() {
        }

        public SignalTypeCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Nulls sort after non-null values and equal types give 0. Otherwise types are ordered by
         * their main type's sort position, with unknown main types at Integer.MAX_VALUE, and ties
         * broken by the full string; EEG (0) against ECG (30) returns -30.
         */
        private int compareSignalTypes(SignalType signal1, SignalType signal2) {
            if (signal1 == null && signal2 == null) {
                return 0;
            } else if (signal1 == null) {
                return 1;
            } else if (signal2 == null) {
                return -1;
            } else
                if (Intrinsics.areEqual(signal1, signal2)) {
                return 0;
            } else {

                Integer order1 = (Integer) sortOrders.get(signal1.mainType);
                Integer order2 = (Integer) sortOrders.get(signal2.mainType);

                int so1;
                int so2;
                if (order1 != null) {
                    so1 = order1;
                } else {
                    so1 = Integer.MAX_VALUE;
                }

                if (order2 != null) {
                    so2 = order2;
                } else {
                    so2 = Integer.MAX_VALUE;
                }

                // The subtraction cannot overflow because every position is between 0 and
                // MAX_VALUE, so known against unknown gives e.g. 30 - MAX_VALUE. Equal positions,
                // as with "EEG-C3" against "EEG-C4", fall back to lexicographic string order.
                return so1 == so2 ? signal1.toString().compareTo(signal2.toString()) : so1 - so2;

            }
        }

        public final SignalType fromString(String fullType) {
            Intrinsics.checkNotNullParameter(fullType, "fullType");
            // Parts beyond the third are ignored, so "A-B-C-D" parses like "A-B-C".
            String[] elements = TextUtils.split(fullType, "-");
            String mainType = null;
            String subType = null;
            String reference = null;
            Intrinsics.checkNotNull(elements);
            if (elements.length != 0) {
                mainType = elements[0];
                if (elements.length > 1) {
                    subType = elements[1];
                    if (elements.length > 2) {
                        reference = elements[2];
                    }
                }
            }

            try {
                // Invalid input yields null instead of an exception: an empty string leaves
                // mainType null, and "EEG--M2" gives an empty subtype with a reference; the
                // constructor rejects both.
                return new SignalType(mainType, subType, reference);
            } catch (SignalTypeException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Keeps the input order of the channels; prefix matching is case-sensitive.
         */
        public final Channel[] filterByMainType(String[] allowedMainTypes, ArrayList<Channel> signals) {
            Intrinsics.checkNotNullParameter(allowedMainTypes, "allowedMainTypes");
            Intrinsics.checkNotNullParameter(signals, "signals");
            ArrayList<Channel> out = new ArrayList<>();
            Iterator<Channel> signalIterator = signals.iterator();
            Intrinsics.checkNotNullExpressionValue(signalIterator, "iterator(...)");

            while (signalIterator.hasNext()) {
                Channel next = signalIterator.next();
                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                Channel channel = next;
                // A channel is added once for every allowed prefix its main type starts with.
                for (String allowedMainType : allowedMainTypes) {
                    String channelMainType = channel.getSignalType().mainType;
                    Intrinsics.checkNotNull(allowedMainType);
                    // With allowed prefixes {"EMG", "EMG.Sub"}, an EMG.Submental channel appears
                    // in the result twice.
                    if (StringsKt.startsWith(channelMainType, allowedMainType, false)) {
                        out.add(channel);
                    }
                }
            }
            return out.toArray(new Channel[0]);
        }

        public final String getDisplayName(Context ctx, String mainType) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(mainType, "mainType");
            // Looks up the exact string passed, so a dash-joined key such as "Resp.Pressure-Raw"
            // only matches when passed whole.
            Integer labelResId = (Integer) SignalType.getLabelResIds().get(mainType);
            String label = null;
            if (labelResId != null) {
                label = ctx.getResources().getString(labelResId);
                Intrinsics.checkNotNull(label);
            } else {
                label = mainType;
            }
            // Empty input gives the unknown label; a main type missing from the table is returned
            // unchanged as its own label.
            return TextUtils.isEmpty(mainType) ? ctx.getResources().getString(R.string.sig_unknown) : label;

        }

        /**
         * Static bridge the comparator classes use to reach the companion's private comparison.
         */
        public static final int compareTypes(SignalTypeCompanion companion, SignalType signal1, SignalType signal2) {
            return companion.compareSignalTypes(signal1, signal2);
        }
    }

    public static final class SignalTypeException extends RuntimeException {

        private static final long serialVersionUID = -6825132628120160606L;
        public static final ExceptionCompanion companion = new ExceptionCompanion(null);

        public SignalTypeException(String message) {
            super(message);
        }

        public static final class ExceptionCompanion {

            public ExceptionCompanion(DefaultConstructorMarker marker) {
                this();
            }

            private ExceptionCompanion() {
            }
        }
    }

    /**
     * Orders SignalType values by table sort position, then by string, with nulls last.
     */
    public static final class SignalTypeComparator implements Comparator<SignalType> {

        @Override
        public int compare(SignalType signal1, SignalType signal2) {
            return this.compareSignalTypes(signal1, signal2);
        }

        public int compareSignalTypes(SignalType signal1, SignalType signal2) {
            return SignalTypeCompanion.compareTypes(SignalType.companion, signal1, signal2);
        }
    }

    public static final class SignalOrderComparator implements Comparator<Channel> {

        @Override
        public int compare(Channel o1, Channel o2) {
            return this.compareSignals(o1, o2);
        }

        public int compareSignals(Channel left, Channel right) {
            Intrinsics.checkNotNullParameter(left, "left");
            Intrinsics.checkNotNullParameter(right, "right");
            // Channels are ordered by their signal types, so channels sharing a main type sort by
            // full type string.
            return SignalTypeCompanion.compareTypes(SignalType.companion, (SignalType) left.getSignalType(), (SignalType) right.getSignalType());
        }
    }

    /**
     * Shared instance behind parse and both comparators.
     */
    public static final SignalTypeCompanion companion = new SignalTypeCompanion(null);

    public static final SignalType parse(String fullType) {
        // Returns null for strings that fail validation.
        return companion.fromString((String) fullType);
    }
}
