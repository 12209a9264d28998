package app.sensor;


import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.device.SignalType;

import logging.Logger;

/**
 * Channel presenting a signal relative to a reference: samples are signal minus reference, and
 * most metadata comes from the main signal.
 */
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
        // Reports samples only when both channels have some.
        if (this.signal.hasSamples()) {
            if (this.reference.hasSamples()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double getMinValue(long startTime, long endTime) {
        // Extrema are computed over the derived samples, not taken from either channel.
        return SignalChannel.companion.findExtremum(getSamples(), startTime, endTime, false);
    }

    @Override
    public String getLabel() {
        // A cachedName passed in is returned as is; otherwise the label is rebuilt on each call,
        // e.g. subtypes "A" and "B" give "A-B".
        String label = this.cachedName;
        if (label == null) {
            String nameMain = this.signal.getSignalType().getSubType();
            String nameRef = this.reference.getSignalType().getSubType();


            String format = String.format("%s-%s", nameMain, nameRef);
            label = format;
        }

        return label;
    }

    @Override
    public int getSampleRate() {
        // Packs both rates into one number, e.g. 250 and 250 give 250*100 + 100000 + 250 = 125250.
        return this.signal.getSampleRate() * 100 + 100000 + this.reference.getSampleRate();
    }

    @Override
    public double getMaxValue(long startTime, long endTime) {
        return SignalChannel.companion.findExtremum(getSamples(), startTime, endTime, true);
    }

    @Override
    public SignalType getSignalType() {
        // Carries the main signal's main type plus both subtypes.
        return new SignalType(this.signal.getSignalType().mainType, this.signal.getSignalType().getSubType(), this.reference.getSignalType().getSubType());
    }

    @Override
    public String getUnit() {
        // Both halves come from the main signal's unit, e.g. "V" gives "V.V".
        String format = String.format("%s.%s", this.signal.getUnit(), this.signal.getUnit());

        return format;
    }

    @Override
    public SampleSeriesList getSamples() {
        return this.sessions;
    }

    @Override
    public double getDigitalMax() {
        // Range of a difference, e.g. signal 0..100 and reference 0..50 give -50..100.
        return this.signal.getDigitalMax() - this.reference.getDigitalMin();
    }

    @Override
    public void setIndex(int index) {
        throw new RuntimeException("Should not set quality for referential signals");
    }

    @Override
    public String getName() {
        String name = this.signal.getName();
        return name;
    }

    @Override
    public double getDigitalMin() {
        return this.signal.getDigitalMin() - this.reference.getDigitalMax();
    }

    @Override
    public int getIndex() {
        return this.signal.getIndex();
    }

    @Override
    public SampleSeries createSeries() {
        throw new RuntimeException("Sessions cannot be created for referential signals");
    }

    @Override
    public double getPhysicalMin() {
        return this.signal.getPhysicalMin();
    }

    @Override
    public Polarity getPolarity2() {
        Polarity polarity = this.signal.getPolarity2();
        return polarity;
    }

    public ReferentialSignal(Channel signal, Channel reference, String cachedName) {
        this.cachedName = cachedName;
        // These checks only report through the logger; construction continues whatever their
        // outcome.
        if (signal.getSignalType().getSubType() == null || reference.getSignalType().getSubType() == null) {
            Logger.log.report("Neither signal subtype nor reference subtype can be null");
        }
        if (!Intrinsics.areEqual(signal.getName(), reference.getName())) {
            Logger.log.report("Signal and reference need same units");
        }
        if (signal.getPhysicalMin() != reference.getPhysicalMin()) {
            Object[] objArr = new Object[2];

            double physicalMinS = signal.getPhysicalMin();
            double physicalMinR = reference.getPhysicalMin();

            Logger.Companion logger = Logger.log;

            objArr[0] = physicalMinS;
            objArr[1] = physicalMinR;

            logger.report("Main signal and reference shold have the same sampling rate (signal: %f, ref: %f)", objArr);
        }
        this.signal = signal;
        this.reference = reference;
        // Created once and returned by every getSamples call.
        this.sessions = new ReferenceSignalSessions(signal, reference);
    }

    public ReferentialSignal(Channel signal, Channel reference, String cachedName, int mask, DefaultConstructorMarker marker) {

        // Kotlin default-argument constructor: bit 4 of mask set means cachedName was omitted, so
        // null is used and the label is built from subtypes.
        this(signal, reference, (mask & 4) != 0 ? null : cachedName);
    }
}
