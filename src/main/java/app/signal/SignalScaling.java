/*
 * Holds display ranges for signal channels in three layers: type defaults keyed by type name,
 * per-channel min and max ranges, and per-channel scale factors, the last two each with a flag
 * array. loadSettingsDefaults fills the type defaults from built-in values and then from stored
 * preferences. applyCurrentDefaults and applyDefaultsToUnset copy those defaults onto channels by
 * looking up each channel's type, falling back to its main type. getChannelInfo, getMin and getMax
 * throw for a channel with no range, so hasChannelInfo must be checked first.
 */
package app.signal;

import app.device.SignalType;
import app.sensor.Channel;
import app.sensor.SignalTypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class SignalScaling {
    public static final SignalScaling instance = new SignalScaling();

    /**
     * Built-in bounds; loadAppDefaults maps each of them to a type name.
     */
    private static final Range eegRange = new Range(-9.999999999999999e-05, 9.999999999999999e-05);
    private static final Range eogRange = new Range(-9.999999999999999e-05, 9.999999999999999e-05);
    private static final Range respMovementRange = new Range(-300.0E-6, 300.0E-6);
    private static final Range ecgRange = new Range(-1.0E-3, 1.0E-3);
    private static final Range emgSubmentalRange = new Range(-0.00019999999999999998, 0.00019999999999999998);
    private static final Range emgTibialisRange = new Range(-1.0E-3, 1.0E-3);
    private static final Range emgMasseterRange = new Range(-1.0E-3, 1.0E-3);
    private static final Range unitRange = new Range(-1.0, 1.0);
    private static final Range inclinationRange = new Range(0.0, 25.0);
    private static final Range spo2Range = new Range(80.0, 100.0);
    private static final Range heartRateRange = new Range(40.0, 150.0);
    private static final Range leftRightRange = new Range(-0.1, 0.2);
    private static final Range luminanceRange = new Range(0.0, 1000.0);
    private static final Range tempRange = new Range(10.0, 40.0);
    private static final Range pressureRange = new Range(10.0, 50.0);
    private static final Range angleRange = new Range(-40.0, 40.0);
    private static final Range wideAngleRange = new Range(0.0, 120.0);
    private static final Range slowRange = new Range(0.0, 25.0);
    /**
     * The aliases are the same Range objects, so ANGLE and ALT_ANGLE share one instance; Range has
     * only final fields, so sharing cannot spread a change.
     */
    private static final Range angleRangeAlias = angleRange;
    private static final Range wideAngleRangeAlias = wideAngleRange;
    private static final Range slowRangeAlias = slowRange;
    private static final Range shortRange = new Range(0.0, 10.0);

    /**
     * Type name to Range; a later putDefaults call overwrites an earlier entry with the same key.
     */
    private static final HashMap scalingDefaults = new HashMap();

    /**
     * Both keyed by channel id: channelInfo holds Range values, channelScaling holds Double
     * factors.
     */
    private static final SparseArray channelInfo = new SparseArray();
    private static final SparseArray channelScaling = new SparseArray();

    private static final SparseBooleanArray hasChannelInfo = new SparseBooleanArray();
    private static final SparseBooleanArray hasScaling = new SparseBooleanArray();

    private SignalScaling() { }

    /**
     * Tries the full type name, then signalType.mainType; for example a type with no entry of its
     * own whose mainType is "EEG" gets the EEG range. NaN marks not found, so the result is null
     * when neither key has a default, and a new Range copy otherwise.
     */
    private final Range getDefaultScaling(SignalType signalType) {
        double minValue = Double.NaN;
        double maxValue = Double.NaN;
        HashMap defaults = scalingDefaults;
        String key = signalType.toString();
        Range range = (Range)defaults.get(key);
        if (range != null) {
            minValue = range.getMin();
            maxValue = range.getMax();
        } else {
            // fall back to the default of the main signal type
            defaults = scalingDefaults;
            key = signalType.mainType;
            range = (Range)defaults.get(key);
            if (range != null) {
                minValue = range.getMin();
                maxValue = range.getMax();
            } else {
                Logger.Companion logger = Logger.log;
                String string = signalType.toString();
                logger.debug("Found no scaling default for %s", string);
            }
        }

        return Double.isNaN(minValue) || Double.isNaN(maxValue) ? null : new Range(minValue, maxValue);
    }

    /**
     * Goes through putDefaults, so the built-in ranges are added to or overwrite existing defaults
     * without clearing other keys.
     */
    private final void loadAppDefaults() {
        Logger.Companion logger = Logger.log;
        logger.debug("Loading scaling from app defaults");
        HashMap mapping = new HashMap();

        Range range = eegRange;
        mapping.put("EEG", range);

        range = eogRange;
        mapping.put("EOG", range);

        range = ecgRange;
        mapping.put("ECG", range);

        range = emgSubmentalRange;
        mapping.put("EMG.Submental", range);

        range = emgTibialisRange;
        mapping.put("EMG.Tibialis", range);

        range = emgMasseterRange;
        mapping.put("EMG.Masseter", range);

        range = inclinationRange;
        mapping.put(SignalTypes.INCLINATION.toString(), range);

        range = unitRange;
        mapping.put(SignalTypes.NORMALIZED.toString(), range);

        range = respMovementRange;
        mapping.put("Resp.Movement", range);

        range = heartRateRange;
        mapping.put(SignalTypes.HEART_RATE.toString(), range);

        range = spo2Range;
        mapping.put(SignalTypes.SPO2.toString(), range);

        range = leftRightRange;
        mapping.put(SignalTypes.LEFT_RIGHT.toString(), range);

        range = luminanceRange;
        mapping.put("Luminance", range);

        range = tempRange;
        mapping.put(SignalTypes.TEMPERATURE.toString(), range);

        range = pressureRange;
        mapping.put(SignalTypes.PRESSURE.toString(), range);

        range = angleRangeAlias;
        mapping.put(SignalTypes.ANGLE.toString(), range);

        range = wideAngleRangeAlias;
        mapping.put(SignalTypes.WIDE_ANGLE.toString(), range);

        range = slowRangeAlias;
        mapping.put(SignalTypes.SLOW.toString(), range);

        range = shortRange;
        mapping.put(SignalTypes.SHORT_RANGE.toString(), range);

        range = angleRange;
        mapping.put(SignalTypes.ALT_ANGLE.toString(), range);

        range = wideAngleRange;
        mapping.put(SignalTypes.ALT_WIDE_ANGLE.toString(), range);

        range = slowRange;
        mapping.put(SignalTypes.ALT_SLOW.toString(), range);
        this.putDefaults(mapping);
    }

    private final void markChannelInfoSet(int channelId) {
        this.hasChannelInfo.put(channelId, true);
    }

    private final void markScalingSet(int channelId) {
        this.hasScaling.put(channelId, true);
    }

    /**
     * Overwrites the range of every channel whose type has a default, including ranges set
     * earlier; channels without a default keep what they had. Each list item is cast to Channel,
     * so other objects throw ClassCastException.
     */
    public final void applyCurrentDefaults(ArrayList signals) {
        Logger.log.debug("Appling scaling from current defaults");
        Iterator iterator = signals.iterator();

        while(iterator.hasNext()) {
            Channel channel = (Channel) iterator.next();
            SignalType signalType = channel.getSignalType();
            Range scaling = this.getDefaultScaling(signalType);
            if (scaling != null) {
                Logger.Companion logger = Logger.log;
                String typeName = channel.getSignalType().toString();
                logger.debug("Setting default for signal: %s", typeName);
                SignalScaling target = instance;
                target.setChannelRange(channel.getChannelId(), scaling.getMin(), scaling.getMax());
            }
        }

    }

    /**
     * Like applyCurrentDefaults but skips any channel that already holds a range, so ranges set
     * earlier survive; the test is the stored range, not the flag array.
     */
    public final void applyDefaultsToUnset(ArrayList signals) {
        Iterator iterator = signals.iterator();

        while(iterator.hasNext()) {
            Channel channel = (Channel) iterator.next();
            if (!this.hasChannelInfo(channel.getChannelId())) {
                SignalType signalType = channel.getSignalType();
                Range scaling = this.getDefaultScaling(signalType);
                if (scaling != null) {
                    Logger.Companion logger = Logger.log;
                    SignalType type = channel.getSignalType();
                    logger.debug("Setting default for signal: %s", type.toString());
                    SignalScaling target = instance;
                    target.setChannelRange(channel.getChannelId(), scaling.getMin(), scaling.getMax());
                }
            }
        }

    }

    /**
     * Only the flag changes; the stored range stays, so hasChannelInfo still returns true.
     */
    public final void unmarkChannelInfoSet(int channelId) {
        this.hasChannelInfo.put(channelId, false);
    }

    public final void unmarkScalingSet(int channelId) {
        this.hasScaling.put(channelId, false);
    }

    /**
     * Drops every channel range, scale factor and both flag sets; the type defaults in
     * scalingDefaults are kept.
     */
    public final void resetAll() {
        this.clearChannelInfo();
        this.channelScaling.clear();
        this.hasScaling.clear();
    }

    public final void clearChannelInfo() {
        this.channelInfo.clear();
        this.hasChannelInfo.clear();
    }

    /**
     * Throws instead of returning null, so callers check hasChannelInfo first.
     */
    public final Range getChannelInfo(int channelId) {
        Range range = (Range)this.channelInfo.get(channelId);
        if (range == null) {
            throw new RuntimeException("Channel info not available, make sure hasChannelInfo returns true");
        }
        return range;
    }

    /**
     * A channel never flagged reads as true because of the default passed to get; only an explicit
     * unmark makes this false.
     */
    public final boolean isChannelInfoFlagged(int channelId) {
        return this.hasChannelInfo.get(channelId, true);
    }

    public final boolean isScalingFlagged(int channelId) {
        return this.hasScaling.get(channelId, true);
    }

    public final double getMin(int channelId) {
        return this.getChannelInfo(channelId).getMax();
    }

    public final double getMax(int channelId) {
        return this.getChannelInfo(channelId).getMin();
    }

    /**
     * A channel with no stored factor returns 1.0.
     */
    public final double getScaleFactor(int channelId) {
        Object factor = this.channelScaling.get(channelId, 1.0);
        return ((Number)factor).doubleValue();
    }

    public final boolean hasChannelInfo(int channelId) {
        return this.channelInfo.get(channelId) != null;
    }

    /**
     * Stored values override the built-in defaults because they are put afterwards. Keys lose
     * their "scaling." prefix, so they match the type names of the defaults.
     */
    public final void loadSettingsDefaults(Context ctx) {
        Logger.Companion logger = Logger.log;
        logger.debug("Loading scaling from settings defaults");
        this.loadAppDefaults();
        HashMap mxDefaults = new HashMap();
        SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Map scalingPrefs = prefs.getAll();
        Objects.requireNonNull(scalingPrefs);

        for(Iterator iterator = scalingPrefs.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry pref = (Map.Entry)iterator.next();
            String key = (String)pref.getKey();
            Object value = pref.getValue();
            Objects.requireNonNull(key);
            // values are stored as "min;max"
            if (key.startsWith("scaling.") && value instanceof String) {
                double mxPrefMin = Double.NaN;
                double mxPrefMax = Double.NaN;
                String[] split = TextUtils.split((String) value, ";");
                // Anything other than exactly two parts is skipped; for example "0.5;2" gives 0.5
                // and 2.0, while "1;2;3" is ignored.
                if (split.length != 2) {
                    continue;
                }

                try {
                    mxPrefMin = Double.parseDouble(split[0]);
                    mxPrefMax = Double.parseDouble(split[1]);
                } catch (NumberFormatException ignored) {
                }

                if (!Double.isNaN(mxPrefMin) && !Double.isNaN(mxPrefMax)) {
                    // For example key scaling.EEG becomes EEG and replaces the built-in EEG range.
                    mxDefaults.put(key.substring("scaling.".length()), new Range(mxPrefMin, mxPrefMax));
                }
            }
        }

        this.putDefaults(mxDefaults);
    }

    /**
     * Copies each entry into scalingDefaults, overwriting equal keys; values must be Range because
     * getDefaultScaling casts them.
     */
    public final void putDefaults(Map minMaxValues) {
        Iterator iterator = minMaxValues.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry signal = (Map.Entry)iterator.next();
            this.scalingDefaults.put(signal.getKey(), signal.getValue());
        }

    }

    /**
     * Equal min and max are accepted; the flag is set only after the range is stored.
     */
    public final void setChannelRange(int channelId, double min, double max) {
        if (min > max) {
            throw new RuntimeException("Min should not exceed max");
        }
        channelInfo.put(channelId, new Range(min, max));
        markChannelInfoSet(channelId);
    }

    public final void setScaleFactor(int signalId, double factor) {
        Logger.log.debug("Setting signal %d scaling to %.2f", signalId, factor);
        // The factor is clamped to 0.1 through 9.0, so 12 is stored as 9.0 and 0.05 as 0.1; NaN
        // passes through Math.max and Math.min unchanged.
        channelScaling.put(signalId, Math.min(9.0, Math.max(0.1, factor)));
        markScalingSet(signalId);
    }

    /**
     * Pair of final bounds; the constructor does not check their order, only setChannelRange does.
     */
    public static final class Range {
        private final double min;
        private final double max;

        public Range(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public final double getMax() {
            return this.max;
        }

        public final double getMin() {
            return this.min;
        }
    }
}
