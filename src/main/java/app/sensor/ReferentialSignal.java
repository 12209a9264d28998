/*
 * Virtual channel that presents a main signal measured against a reference signal. Timing, unit,
 * quality, polarity and sampling rate come from the main signal. Samples come from a
 * ReferenceSignalSessions list whose sessions return main minus reference. Digital range, label,
 * id and signal type combine both channels. The constructor reports null subtypes, differing units
 * or differing sampling rates through the logger but still builds the channel, while setQuality
 * and createSeries throw.
 */
package app.sensor;


import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.device.SignalType;

import logging.Logger;

public final class ReferentialSignal implements Channel {

    private final Channel signal;

    private final Channel reference;

    private final ReferenceSignalSessions sessions;

    private final String cachedName;

    @Override
    public long getStartTime() {
        return this.signal.getStartTime();
    }

    @Override
    public long getEndTime() {
        return this.signal.getEndTime();
    }

    @Override
    public boolean hasSamples() {
        if (this.signal.hasSamples()) {
            if (this.reference.hasSamples()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double getMinValue(long startTime, long endTime) {
        // Searches this channel's own differenced sessions, not the main signal's, so the result
        // reflects main minus reference; getMaxValue makes the same call with the flag true.
        return SignalChannel.companion.findExtremum(getSamples(), startTime, endTime, false);
    }

    @Override
    public String getLabel() {
        String label = this.cachedName;
        // When no name was supplied, the label is rebuilt from both subtypes on every call and is
        // not stored, e.g. "Cz" and "A1" give "Cz-A1".
        if (label == null) {
            String nameMain = this.signal.getSignalType().getSubType();
            String nameRef = this.reference.getSignalType().getSubType();


            String format = String.format("%s-%s", nameMain, nameRef);
            label = format;
        }

        return label;
    }

    @Override
    public int getChannelId() {
        // Packs both channel ids into one number, e.g. 250 and 250 give 250*100 + 100000 + 250 = 125250.
        return this.signal.getChannelId() * 100 + 100000 + this.reference.getChannelId();
    }

    @Override
    public double getMaxValue(long startTime, long endTime) {
        return SignalChannel.companion.findExtremum(getSamples(), startTime, endTime, true);
    }

    @Override
    public SignalType getSignalType() {
        // The new type keeps the main signal's main type and subtype and adds the reference
        // subtype as a third part.
        return new SignalType(this.signal.getSignalType().mainType, this.signal.getSignalType().getSubType(), this.reference.getSignalType().getSubType());
    }

    @Override
    public String getChannelCode() {
        // Both halves come from the main signal's channel code, e.g. "C3" gives "C3.C3".
        String format = String.format("%s.%s", this.signal.getChannelCode(), this.signal.getChannelCode());

        return format;
    }

    @Override
    public SampleSeriesList getSamples() {
        return this.sessions;
    }

    @Override
    public double getDigitalMax() {
        // Widest possible difference: the main maximum minus the reference minimum, e.g. 100 -
        // (-100) = 200.
        return this.signal.getDigitalMax() - this.reference.getDigitalMin();
    }

    @Override
    public void setQuality(int quality) {
        throw new RuntimeException("Should not set quality for referential signals");
    }

    @Override
    public String getUnit() {
        String unit = this.signal.getUnit();
        return unit;
    }

    @Override
    public double getDigitalMin() {
        // The mirror of getDigitalMax, e.g. -100 - 100 = -200 for two symmetric ranges.
        return this.signal.getDigitalMin() - this.reference.getDigitalMax();
    }

    @Override
    public int getQuality() {
        return this.signal.getQuality();
    }

    @Override
    public SampleSeries createSeries() {
        throw new RuntimeException("Sessions cannot be created for referential signals");
    }

    @Override
    public double getSamplingRate() {
        return this.signal.getSamplingRate();
    }

    @Override
    public Polarity getPolarity() {
        Polarity polarity = this.signal.getPolarity();
        return polarity;
    }

    public ReferentialSignal(Channel signal, Channel reference, String cachedName) {
        this.cachedName = cachedName;
        // These checks only log, and construction carries on with the given channels either way.
        if (signal.getSignalType().getSubType() == null || reference.getSignalType().getSubType() == null) {
            Logger.log.report("Neither signal subtype nor reference subtype can be null");
        }
        if (!Intrinsics.areEqual(signal.getUnit(), reference.getUnit())) {
            Logger.log.report("Signal and reference need same units");
        }
        if (signal.getSamplingRate() != reference.getSamplingRate()) {
            Object[] objArr = new Object[2];

            double samplingRateS = signal.getSamplingRate();
            double samplingRateR = reference.getSamplingRate();

            Logger.Companion logger = Logger.log;

            objArr[0] = samplingRateS;
            objArr[1] = samplingRateR;

            logger.report("Main signal and reference shold have the same sampling rate (signal: %f, ref: %f)", objArr);
        }
        this.signal = signal;
        this.reference = reference;
        // Built after both channels are stored; it wraps main sessions only when first read.
        this.sessions = new ReferenceSignalSessions(signal, reference);
    }

    public ReferentialSignal(Channel signal, Channel reference, String cachedName, int mask, DefaultConstructorMarker marker) {

        // When the mask includes the value 4, the given name is replaced by null, and getLabel
        // then builds the label from the two subtypes.
        this(signal, reference, (mask & 4) != 0 ? null : cachedName);
    }
}
