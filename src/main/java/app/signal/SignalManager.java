/*
 * Keeps the live table of signal channels for a recording and fills it from device packets.
 * onPacket is the main entry point. Channel info packets register channels. Range packets leave
 * timestamps that the next data packet for a channel consumes. Data packets are scaled, filtered
 * and appended to per-channel sample sessions, and a new session starts whenever the byte offset
 * jumps. addPacket turns each block of 50 packet headers into 14 calibrated channels, and the
 * convert methods turn serial readings into info, range and data packets on a queue. All state is
 * static and shared, the channels SparseArray doubles as the main lock, and flush resets most of
 * it.
 */
package app.signal;

import app.device.ByteUtils;
import app.device.SignalType;
import app.sensor.AdcChannel;
import app.sensor.Channel;
import app.sensor.ChannelInfo;
import app.sensor.ChannelSignal;
import app.sensor.ImpedanceSettings;
import app.sensor.LinearConversion;
import app.sensor.NoninMeasurements;
import app.sensor.PacketHeader;
import app.sensor.ReferentialSignal;
import app.sensor.SampleSeries;
import app.sensor.SampleSeriesList;
import app.sensor.SampleSession;
import app.sensor.SignalChannel;
import app.sensor.SignalTypes;

import device.packet.ChannelDataPacket;
import device.packet.ChannelInfoPacket;
import device.packet.ChannelMapping;
import device.packet.ChannelQualityPacket;
import device.packet.ConnectedPacket;
import device.packet.DeviceConfig;
import device.packet.DevicePacket;
import device.packet.DisconnectedPacket;
import device.packet.RangePacket;

import nortavan.protocol.NortavanFrameParser;
import nortavan.protocol.DataSink;
import nortavan.protocol.FrameSyncParser;
import nortavan.protocol.ResmedPacket;
import nortavan.protocol.ResmedS9Packet;
import nortavan.protocol.SentecTextParser;
import nortavan.protocol.TextLineParser;
import nortavan.protocol.Timestamped;

import dsp.filter.BiquadFilter;
import dsp.filter.IirDesignFilter;
import dsp.filter.IirFilter;

import logging.Logger;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.talrorex.mobile.NoxApplication;
import com.talrorex.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public final class SignalManager {

    /**
     * The only instance. Every field below is static, so all calls on it read and write the same
     * state.
     */
    public static final SignalManager instance = new SignalManager();
    /**
     * Wall-clock milliseconds of the last time createChannel built a new channel object. A
     * duplicate channel info that returns the existing channel leaves it unchanged.
     */
    private static long lastChannelTime;
    /**
     * Scale used by the convert methods. Each reading is multiplied by this, divided by its own
     * divisor, and stored as the raw integer sample.
     */
    private static final int rawFullScale = (int) ChannelInfoPacket.getMaxValue(1);
    /**
     * Channel id to the list of filters applied in order to each incoming data packet.
     * createChannel stores a list, possibly empty, for every channel it builds, and it is the only
     * place channels are added, so processDataPacket iterates the list without a null check.
     */
    private static final SparseArray channelProcessors = new SparseArray();
    /**
     * Channel id to Channel. The same object is the lock that the channel lookups, createChannel,
     * purgeOldData, enqueueSamples and flush synchronize on.
     */
    private static final SparseArray channels = new SparseArray();
    private static final SparseArray pendingChannels = new SparseArray();
    /**
     * Channel id to the Long timestamp from the latest RangePacket covering that channel. The next
     * data packet for the channel consumes and deletes it. Starting a plain new session discards
     * it.
     */
    private static final SparseArray pendingTimestamps = new SparseArray();
    /**
     * Derived and non-unipolar signals built by getDerivedSignals, guarded by their own lock.
     * usedSignalTypes below records every signal type already represented, so no type is derived
     * twice until flush clears both.
     */
    private static final ArrayList derivedSignals = new ArrayList();
    private static final Set usedSignalTypes = new HashSet();
    /**
     * Channel id to the totalCount that the next data packet must carry to continue the current
     * session: the last packet's totalCount plus its raw length. An absent entry reads as -1,
     * which happens after a connect or flush.
     */
    private static final SparseIntArray nextByteOffsets = new SparseIntArray();
    /**
     * Channel id to the last registered ChannelInfo. findChannel rebuilds a missing channel from
     * here, so keeping this map across flush(false) lets channels reappear on their next data
     * packet.
     */
    private static final SparseArray channelInfos = new SparseArray();
    /**
     * Channel id to a map from session index to the packet totalCount at which that session began.
     * processDataPacket reads the previous session's entry to time a continuation session.
     */
    private static final SparseArray sessionByteOffsets = new SparseArray();
    /**
     * Running byte count per generated channel id. enqueueSamples uses it as the offset of each
     * data packet it emits.
     */
    private static final SparseIntArray sentByteCounts = new SparseIntArray();
    /**
     * Qualities that arrived before their channel existed, keyed by channel id. createChannel
     * applies them and removes them.
     */
    private static final SparseIntArray pendingQualities = new SparseIntArray();
    /**
     * Microseconds (System.nanoTime() / 1000) of the last purge. flush sets it to zero, so the
     * next packet triggers a purge.
     */
    private static long lastPurgeTime;
    private static boolean purgeEnabled = true;
    /**
     * Ring of the last 50 headers passed to addPacket. The slot is packetCount modulo 50, so the
     * ring is full and in arrival order each time packetCount reaches a multiple of 50.
     */
    private static final PacketHeader[] packetBuffer = new PacketHeader[50];
    /**
     * Total headers given to addPacket. flush does not reset it.
     */
    private static long packetCount;
    /**
     * Timestamp of the header in slot 0 at the first conversion after load or flush. It stays set
     * until flush puts it back to -1.
     */
    private static long firstPacketTime = -1L;
    /**
     * System time and header timestamp saved by addPacket when a system time is given. The next
     * conversion turns them into one sample time and clears both to -1.
     */
    private static long pendingPacketTime = -1L;
    private static long pendingStartSample = -1L;
    /**
     * Raw ChannelInfoPacket per channel id, used by onPacket to route data packets. flush does not
     * clear it.
     */
    private static final SparseArray deviceInfos = new SparseArray();
    /**
     * LinearConversion per ADC channel index 0 to 13, set by onAdcChannelInfo and applied in
     * addPacket. A missing entry leaves that channel's samples at zero.
     */
    private static final SparseArray calibrators = new SparseArray();
    /**
     * Signal type string to display label, passed to ChannelInfo.companion.fromDpci for every info
     * packet. setLabelOverrides replaces the whole map rather than merging into it.
     */
    private static Map labelOverrides = new HashMap();
    /**
     * Label strings loaded once from the application's string resources at class initialization.
     * It is declared after instance, so instance is already set when loadSignalLabels runs. A
     * lookup of a key not put by loadSignalLabels returns null, which the converters replace with
     * an empty label.
     */
    private static final Map signalLabels = instance.loadSignalLabels(NoxApplication.Companion.getContext());

    /**
     * Private, so the static instance is the only one.
     */
    private SignalManager() {
    }

    /**
     * Returns the channel for an id, building it from channelInfos on first use. It returns null
     * when no ChannelInfo is stored or createChannel declines the info, for example for a type
     * starting with Resp.Movement-Experiment. The warnings are logged on roughly 2% of such calls
     * so a stream of orphan packets does not flood the log. createChannel takes the same lock
     * again, which Java monitors allow.
     */
    private final Channel findChannel(int channelId) {
        Object result;
        synchronized (channels) {
            if (channels.get(channelId) == null) {
                if (channelInfos.get(channelId) == null) {
                    if (Math.random() > 0.98d) {
                        Logger.log.warn("Got data for channel without channelinfo (channelId: %d) (will only print this message in 2%% of cases)", channelId);
                    }

                    return null;
                }

                if (instance.createChannel(channelId) == null) {
                    if (Math.random() > 0.98d) {
                        Logger.log.warn("Could not add signal from cache (channelId: %d)", channelId);
                    }

                    return null;
                }
            }

            result = channels.get(channelId);
        }

        return (Channel) result;
    }

    /**
     * Builds the bipolar and re-referenced signals that are derived from the recorded channels.
     */
    private final ArrayList getDerivedSignals() {
        // getAllChannels returns a fresh snapshot, so the loops below read a stable list while
        // other threads change the channel table.
        Iterable allChannels = this.getAllChannels();

        // Each reference is the first channel in ascending id order with exactly that signal type,
        // or null when none exists. A null reference only disables the derivations that need it.
        Channel evenReference = null;
        for (Object element : allChannels) {
            if (Intrinsics.areEqual(((Channel) element).getSignalType(), SignalTypes.evenReferenceSignalType)) {
                evenReference = (Channel) element;
                break;
            }
        }

        Channel oddReference = null;
        for (Object element : allChannels) {
            if (Intrinsics.areEqual(((Channel) element).getSignalType(), SignalTypes.oddReferenceSignalType)) {
                oddReference = (Channel) element;
                break;
            }
        }

        Channel submentalReference = null;
        for (Object element : allChannels) {
            if (Intrinsics.areEqual(((Channel) element).getSignalType(), SignalTypes.submentalReferenceSignalType)) {
                submentalReference = (Channel) element;
                break;
            }
        }

        Channel submentalChannelOneReference = null;
        for (Object element : allChannels) {
            if (Intrinsics.areEqual(((Channel) element).getSignalType(), SignalTypes.submentalChannelOneReferenceSignalType)) {
                submentalChannelOneReference = (Channel) element;
                break;
            }
        }

        Channel eogReference = null;
        for (Object element : allChannels) {
            if (Intrinsics.areEqual(((Channel) element).getSignalType(), SignalTypes.eogReferenceSignalType)) {
                eogReference = (Channel) element;
                break;
            }
        }

        Channel eegReference = null;
        for (Object element : allChannels) {
            if (Intrinsics.areEqual(((Channel) element).getSignalType(), SignalTypes.eegReferenceSignalType)) {
                eegReference = (Channel) element;
                break;
            }
        }

        Channel ecgReference = null;
        for (Object element : allChannels) {
            if (Intrinsics.areEqual(((Channel) element).getSignalType(), SignalTypes.ecgReferenceSignalType)) {
                ecgReference = (Channel) element;
                break;
            }
        }

        // derivedSignals and usedSignalTypes persist between calls and are cleared only by flush.
        // A type already in usedSignalTypes is skipped later, so repeated calls only add channels
        // that appeared since. A copy of the shared list is returned.
        synchronized (derivedSignals) {
            boolean addedSomething = false;
            if (ecgReference != null) {
                // Only the ECG channel with subtype LF is paired with the ECG reference here.
                // Other ECG channels can still reach the general loop below if isPolysomnoBase()
                // is true for their type.
                ArrayList ecgSignals = new ArrayList();
                for (Object element : allChannels) {
                    if (Intrinsics.areEqual(((Channel) element).getSignalType().mainType, "ECG")) {
                        ecgSignals.add(element);
                    }
                }

                Channel lfSignal = null;
                for (Object element : ecgSignals) {
                    if (Intrinsics.areEqual(((Channel) element).getSignalType().getSubType(), "LF")) {
                        lfSignal = (Channel) element;
                        break;
                    }
                }

                // The usedSignalTypes check makes a repeated call skip an LF channel that was
                // already paired.
                if (lfSignal != null && !usedSignalTypes.contains(lfSignal.getSignalType())) {
                    derivedSignals.add(new ReferentialSignal(lfSignal, ecgReference, null, 4, null));
                    usedSignalTypes.add(lfSignal.getSignalType());
                    addedSomething = true;
                }
            }

            // A candidate must have a type for which isPolysomnoBase() is true and that is not yet
            // used. The even and odd reference channels are excluded so a reference is never
            // paired with itself.
            ArrayList candidates = new ArrayList();
            for (Object element : allChannels) {
                Channel channel = (Channel) element;
                if (channel.getSignalType().isPolysomnoBase() && channel != evenReference && channel != oddReference
                        && !usedSignalTypes.contains(channel.getSignalType())) {
                    candidates.add(element);
                }
            }

            for (Object element : candidates) {
                Channel signal = (Channel) element;
                SignalType signalType = signal.getSignalType();
                // A channel that is not unipolar is added as it is, with no reference, and its
                // type is marked used.
                if (signal.getPolarity() != Channel.Polarity.Unipolar) {
                    derivedSignals.add(signal);
                    usedSignalTypes.add(signalType);
                    addedSomething = true;
                    continue;
                }

                String parsed = signalType.getSubType();
                // Without a subtype there is nothing to match or parse, so the channel is skipped
                // and stays available for a later call.
                if (parsed == null) {
                    continue;
                }

                // EOG subtypes E2 and E3 are paired with the EOG reference when one exists.
                if (eogReference != null && Intrinsics.areEqual(signalType.mainType, "EOG")
                        && (Intrinsics.areEqual(parsed, "E2") || Intrinsics.areEqual(parsed, "E3"))) {
                    derivedSignals.add(new ReferentialSignal(signal, eogReference, null, 4, null));
                    usedSignalTypes.add(signalType);
                    addedSomething = true;
                }

                // EEG subtypes AF3, AF4, AF7 and AF8 are paired with the EEG reference when one
                // exists.
                if (eegReference != null && Intrinsics.areEqual(signalType.mainType, "EEG")
                        && CollectionsKt.listOf("AF3", "AF4", "AF7", "AF8").contains(parsed)) {
                    derivedSignals.add(new ReferentialSignal(signal, eegReference, null, 4, null));
                    usedSignalTypes.add(signalType);
                    addedSomething = true;
                }

                // Submental EMG channels are only referenced to the submental references
                if (Intrinsics.areEqual(signalType.mainType, "EMG.Submental")) {
                    // Subtype 1 can yield two derived signals, one for each submental reference
                    // present. Each label is the emg_submental resource text with the subtype pair
                    // in brackets, such as "label (1-X)" where X is the reference's subtype.
                    if (Intrinsics.areEqual(parsed, "1")) {
                        if (submentalChannelOneReference != null) {
                            String label = String.format("%s (%s-%s)", signalLabels.get("emg_submental"), parsed,
                                    SignalTypes.submentalChannelOneReferenceSignalType.getSubType());
                            derivedSignals.add(new ReferentialSignal(signal, submentalChannelOneReference, label));
                            usedSignalTypes.add(signalType);
                            addedSomething = true;
                        }

                        if (submentalReference != null) {
                            String label = String.format("%s (%s-%s)", signalLabels.get("emg_submental"), parsed,
                                    SignalTypes.submentalReferenceSignalType.getSubType());
                            derivedSignals.add(new ReferentialSignal(signal, submentalReference, label));
                            usedSignalTypes.add(signalType);
                            addedSomething = true;
                        }
                    }

                    // Subtype 2 is paired only with the general submental reference.
                    if (Intrinsics.areEqual(parsed, "2") && submentalReference != null) {
                        String label = String.format("%s (%s-%s)", signalLabels.get("emg_submental"), parsed,
                                SignalTypes.submentalReferenceSignalType.getSubType());
                        derivedSignals.add(new ReferentialSignal(signal, submentalReference, label));
                        usedSignalTypes.add(signalType);
                        addedSomething = true;
                    }

                    // Other submental subtypes get no derived signal, and the continue keeps them
                    // out of the even and odd pairing below.
                    continue;
                }

                // Even electrode numbers use the even reference, odd numbers the odd one
                Integer parsedChanNum = StringsKt.toIntOrNull(StringsKt.drop(parsed, 1));
                if (parsedChanNum != null) {
                    Channel targetRef = parsedChanNum % 2 == 0 ? evenReference : oddReference;
                    if (targetRef != null) {
                        derivedSignals.add(new ReferentialSignal(signal, targetRef, null, 4, null));
                        usedSignalTypes.add(signalType);
                        addedSomething = true;
                    }
                }
            }

            // Sorting happens only after an addition, so the shared list stays ordered by
            // SignalOrderComparator between calls.
            if (addedSomething) {
                CollectionsKt.sortWith(derivedSignals, new SignalType.SignalOrderComparator());
            }

            // Callers get a copy, so they can iterate it while another thread appends to the
            // shared list.
            return new ArrayList(derivedSignals);
        }
    }

    /**
     * Splits one packet with this channel code into two data packets, BPM and SpO2, and feeds each
     * through processDataPacket with the helper's own info packets. It also records this channel
     * id, so onPacket later redirects RangePackets for it to the two derived channels. Packets
     * with any other name do nothing.
     */
    private final void processNoninDf19(ChannelDataPacket channelDataPacket, ChannelInfoPacket packetInfo) {
        if (Intrinsics.areEqual(packetInfo.name, "nonin.df19.1")) {
            NoninMeasurements nonin = NoninMeasurements.instance;
            nonin.setLastDeviceId(packetInfo.channelId);
            ChannelDataPacket packet1 = nonin.parseBpmPacket(channelDataPacket.rawData);
            ChannelDataPacket packet2 = nonin.parseSpo2Packet(channelDataPacket.rawData);
            this.processDataPacket(packet1, nonin.getBpmChannelInfoPacket());
            this.processDataPacket(packet2, nonin.getSpo2ChannelInfoPacket());
        }

    }

    /**
     * Emits up to three queue items per descriptor. A ChannelInfoPacket is sent while no local
     * channel exists for the id, so it repeats on every reading until one does. A RangePacket is
     * sent when the reading's timestamp is above -1. A ChannelDataPacket is sent with the running
     * byte count for the id as its first argument.
     */
    private final void enqueueSamples(SignalDescriptor[] descriptors, Timestamped packet, BlockingQueue queue) {
        for (SignalDescriptor descriptor : descriptors) {
            synchronized (channels) {
                if (channels.get(descriptor.getChannelId()) == null) {
                    // The scaleNom field is fullScale * ChannelInfoPacket.getMaxValue(1). The
                    // descriptor's scaleDenom goes into the slot before it, which most converters
                    // fill with rawFullScale.
                    ChannelInfoPacket infoPacket = new ChannelInfoPacket(descriptor.getChannelId(), 1, 255, 1, 0L, descriptor.getScaleDenom(), descriptor.getFullScale() * ChannelInfoPacket.getMaxValue(1), descriptor.getSamplingRate(), 0, descriptor.getUnit(), "", descriptor.getLabel(), descriptor.getSignalType().toString());

                    // An interrupted put of the info packet is only printed and the loop goes on.
                    // The data put below instead restores the interrupt flag and returns, dropping
                    // the remaining descriptors.
                    try {
                        queue.put(infoPacket);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The count starts at 0 for a new id, or after a connect cleared it. It then grows by
            // each packet's byte length, for example 0, 4, 8 for 4-byte packets, so consecutive
            // packets carry consecutive offsets.
            int byteCount = sentByteCounts.get(descriptor.getChannelId(), 0);

            try {
                // The RangePacket names the same id as its first and last channel, so it covers
                // exactly this channel.
                if (packet.getTimestamp() > -1L) {
                    queue.put(new RangePacket(packet.getTimestamp(), descriptor.getChannelId(), descriptor.getChannelId()));
                }

                // samplesPerReading is the number of 2-byte samples per reading, each holding the
                // same value. For example, samplesPerReading 2 gives 4 bytes.
                int sampleSize = descriptor.getSamplesPerReading() * 2;
                byte[] sampleBytes = new byte[sampleSize];
                int sampleCount = descriptor.getSamplesPerReading();

                for (int i = 0; i < sampleCount; ++i) {
                    // Every two-byte slot gets the same bytes from ByteUtils.toShortBytes(value).
                    System.arraycopy(ByteUtils.instance.toShortBytes(descriptor.getValue()), 0, sampleBytes, i * 2, 2);
                }

                queue.put(new ChannelDataPacket(byteCount, descriptor.getChannelId(), sampleBytes));
                sentByteCounts.put(descriptor.getChannelId(), byteCount + sampleSize);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }

    }

    /**
     * onPacket calls this at most once per purge interval. Every session except the last loses all
     * its samples, so only the open session keeps data, and that session is trimmed to the recent
     * window.
     */
    private final void purgeOldData() {
        synchronized (channels) {
            int size = channels.size();

            for (int i = 0; i < size; ++i) {
                Channel signal = (Channel) channels.valueAt(i);
                SampleSeriesList sessions = signal.getSamples();
                int count = sessions.getCount();

                for (int index = 0; index < count; ++index) {
                    SampleSeries series = sessions.getSeries(index);
                    int removeCount;
                    // An index below count - 1 means a session that is no longer the newest.
                    if (index < count - 1) {
                        removeCount = series.getSampleCount();
                        series.discardBefore(removeCount);
                    } else if (series.hasData()) {
                        // Keep only the last 120 seconds of the open session
                        long purgeTimestamp = series.getEndTime() - 30L * 4 * 1000000L;
                        // The index found for the cutoff time is used as the number of leading
                        // samples to drop. When it is not positive, nothing is dropped.
                        removeCount = series.indexAt(purgeTimestamp);
                        if (removeCount > 0) {
                            series.discardBefore(removeCount);
                        }
                    }
                }
            }
        }
    }

    /**
     * If the channel is known, including derived signals through getChannel, the quality is set at
     * once. Otherwise it waits for createChannel, and a later quality for the same pending id
     * overwrites the earlier one.
     */
    private final void applyQuality(int channelId, int quality) {
        Channel signal = this.getChannel(channelId);
        if (signal != null) {
            signal.setQuality(quality);
        } else {
            pendingQualities.put(channelId, quality);
        }

    }

    /**
     * True only when id, label, polarity, signal type text, channel code and sampling rate all
     * agree. createChannel uses this to treat a repeated info as a duplicate.
     */
    private final boolean matchesChannelInfo(Channel signal, ChannelInfo info) {
        boolean matches;
        if (info.channelId != signal.getChannelId()) {
            matches = false;
        } else if (!Intrinsics.areEqual(info.label, signal.getLabel())) {
            matches = false;
        } else if (info.polarity != signal.getPolarity()) {
            matches = false;
        } else if (!Intrinsics.areEqual(info.signalType.toString(), signal.getSignalType().toString())) {
            matches = false;
        } else if (!Intrinsics.areEqual(info.channelCode, signal.getChannelCode())) {
            matches = false;
        } else {
            matches = info.samplingRate == signal.getSamplingRate();
        }

        return matches;
    }

    /**
     * Appends to the newest session, creating a SampleSession at the channel's sampling rate when
     * there is none. Unlike processDataPacket, it never locks or splits sessions. A sampleTime of
     * -1 adds no timestamp, and any other time is added after the samples it describes.
     */
    private final void appendSamples(int channelId, double[] samples, long sampleTime) {
        Channel signal = this.findChannel(channelId);
        if (signal != null) {
            SampleSeriesList sessions = signal.getSamples();
            int sessionCount = sessions.getCount();
            SampleSeries recordingSession;
            if (sessionCount > 0) {
                recordingSession = sessions.getSeries(sessionCount - 1);
            } else {
                recordingSession = new SampleSession(signal.getSamplingRate());
                sessions.addSeries(recordingSession);
            }

            recordingSession.append(samples);
            if (sampleTime >= 0L) {
                recordingSession.addTimestamp(sampleTime);
            }
        }

    }

    private final void storeDeviceInfo(ChannelInfoPacket packet) {
        deviceInfos.put(packet.channelId, packet);
    }

    /**
     * Builds and stores a Channel from the stored ChannelInfo. It returns null when no info exists
     * or the type starts with Resp.Movement-Experiment. It returns the existing channel when all
     * its fields match the info. Otherwise the new channel replaces any stored one and gets a
     * fresh filter list chosen by its signal type.
     */
    private final Channel createChannel(int channelId) {
        ChannelInfo channelInfo = (ChannelInfo) channelInfos.get(channelId);
        if (channelInfo == null) {
            return null;
        } else if (StringsKt.startsWith(channelInfo.signalType.toString(), "Resp.Movement-Experiment.", false)) {
            return null;
        } else {
            SignalChannel signal;
            synchronized (channels) {
                Channel earlySignal = (Channel) channels.get(channelId);
                if (earlySignal != null && this.matchesChannelInfo(earlySignal, channelInfo)) {
                    Logger.log.warn("Duplicate channel info for channel: %d (%s)", channelId, channelInfo.signalType);
                    return earlySignal;
                }

                // ChannelSignal must be a subtype of SignalChannel to be assigned here. It is
                // chosen for types where isRespiratoryDevice() is true.
                if (channelInfo.signalType.isRespiratoryDevice()) {
                    signal = new ChannelSignal(channelInfo);
                } else {
                    signal = new SignalChannel(channelInfo);
                }

                // A quality from a ChannelQualityPacket that arrived before the channel
                // existed is applied here, then forgotten.
                int pendingQuality = pendingQualities.get(channelId, -1);
                if (pendingQuality > -1) {
                    signal.setQuality(pendingQuality);
                }

                pendingQualities.delete(channelId);
                channels.put(channelId, signal);
                ArrayList processors;
                // Cutoffs in Hz, high-pass then low-pass: EEG and EOG use 0.3 and 35, the three
                // EMG types use 10 and 70, ECG uses 0.3 and 70, and the five low-pass types use no
                // high-pass and 4. Every other type gets an empty list.
                if (Intrinsics.areEqual("EEG", signal.getSignalType().mainType) || Intrinsics.areEqual("EOG", signal.getSignalType().mainType) || Intrinsics.areEqual("EMG.Submental", signal.getSignalType().mainType) || Intrinsics.areEqual("ECG", signal.getSignalType().mainType) || Intrinsics.areEqual("EMG.Tibialis", signal.getSignalType().mainType) || Intrinsics.areEqual("EMG.Masseter", signal.getSignalType().mainType) || Intrinsics.areEqual(SignalTypes.firstLowPassSignalType, signal.getSignalType()) || Intrinsics.areEqual(SignalTypes.secondLowPassSignalType, signal.getSignalType()) || Intrinsics.areEqual(SignalTypes.thirdLowPassSignalType, signal.getSignalType()) || Intrinsics.areEqual(SignalTypes.fourthLowPassSignalType, signal.getSignalType()) || Intrinsics.areEqual(SignalTypes.fifthLowPassSignalType, signal.getSignalType())) {
                    double cutoffHigh = 35.0;
                    double cutoffPass = 0.3;
                    String mainType = signal.getSignalType().mainType;
                    if (!Intrinsics.areEqual("EEG", mainType) && !Intrinsics.areEqual("EOG", mainType)) {
                        cutoffHigh = 70.0;
                        if (!Intrinsics.areEqual("EMG.Submental", mainType) && !Intrinsics.areEqual("EMG.Tibialis", mainType) && !Intrinsics.areEqual("EMG.Masseter", mainType)) {
                            if (!Intrinsics.areEqual("ECG", mainType)) {
                                cutoffHigh = 4.0;
                                cutoffPass = 0.0;
                                if (!Intrinsics.areEqual(SignalTypes.firstLowPassSignalType, signal.getSignalType()) && !Intrinsics.areEqual(SignalTypes.secondLowPassSignalType, signal.getSignalType())
                                        && !Intrinsics.areEqual(SignalTypes.thirdLowPassSignalType, signal.getSignalType()) && !Intrinsics.areEqual(SignalTypes.fourthLowPassSignalType, signal.getSignalType()) && !Intrinsics.areEqual(SignalTypes.fifthLowPassSignalType, signal.getSignalType())) {
                                    cutoffPass = 0.0;
                                    cutoffHigh = 0.0;
                                }
                            }
                        } else {
                            cutoffPass = 10.0;
                        }
                    }

                    // cutoffPass is passed as the high-pass cutoff and cutoffHigh as the low-pass
                    // cutoff. The 50.0 reaches a filter only when the sampling rate is above 130.
                    processors = instance.createProcessors(signal.getSamplingRate(), 50.0, cutoffPass, cutoffHigh);
                } else {
                    processors = new ArrayList();
                }

                // The list is stored even when empty, which processDataPacket relies on.
                channelProcessors.put(channelId, processors);
            }

            lastChannelTime = System.currentTimeMillis();
            return signal;
        }
    }

    /**
     * Stores the info before building, so findChannel can rebuild the channel from the same entry
     * later.
     */
    private final Channel registerChannel(ChannelInfo info) {
        this.storeChannelInfo(info);
        return this.createChannel(info.channelId);
    }

    private final void storeChannelInfo(ChannelInfo packet) {
        Logger.log.debug("New channelinfo: %s", packet.signalType.toString());
        channelInfos.put(packet.channelId, packet);
    }

    /**
     * Deletes the sentByteCounts entries for channelKey(channelId, 0) through
     * channelKey(channelId, 99). This covers every slot the convert methods derive from a source
     * id, so a reconnected source emits offsets from 0 again.
     */
    private final void clearByteOffsets(int channelId) {
        for (int offset = 0; offset < 100; ++offset) {
            int key = this.channelKey(channelId, offset);
            sentByteCounts.delete(key);
        }

    }

    /**
     * Scales one data packet and appends it to the channel's current session, starting a new
     * session whenever the packet's totalCount is not the expected next offset. For example, a
     * packet at 1000 with 40 raw bytes sets the expectation to 1040. A packet at 1040 continues
     * the session. A packet at 1100 locks it and, because it lies ahead, opens a continuation
     * session whose time is computed from byte positions.
     */
    private final void processDataPacket(ChannelDataPacket packet, ChannelInfoPacket packetInfo) {
        if (packet != null && packetInfo != null) {
            int channelId = packet.channelId;
            Channel signal = this.findChannel(channelId);
            if (signal == null) {
                return;
            }

            ArrayList processors = (ArrayList) channelProcessors.get(channelId);
            SampleSeriesList sessions = signal.getSamples();
            int sessionCount = sessions.getCount();
            SampleSeries recordingSession = null;
            if (sessionCount > 0) {
                recordingSession = sessions.getSeries(sessionCount - 1);
            }

            int nextOffset = nextByteOffsets.get(packet.channelId, -1);
            // A mismatch, including the -1 left after a connect, locks the old session so nothing
            // more is appended to it.
            if (recordingSession != null && nextOffset != packet.totalCount) {
                recordingSession.lock();
                recordingSession = null;
            }

            long continuationSampleTime;
            // Only a forward jump (nextOffset < totalCount) after earlier data continues timing
            // from the previous session. A backward jump or a first packet falls through to a
            // plain new session.
            if (recordingSession == null && nextOffset > -1 && nextOffset < packet.totalCount && sessionCount > 0 && signal.hasSamples()) {
                int lastIndex = sessionCount - 1;
                SampleSeries lastSession = sessions.getSeries(lastIndex);
                if (lastSession.hasData()) {
                    SparseIntArray byteOffsets = (SparseIntArray) sessionByteOffsets.get(channelId);
                    if (byteOffsets == null) {
                        byteOffsets = new SparseIntArray();
                        sessionByteOffsets.put(channelId, byteOffsets);
                    }

                    // Records the start offset of the session about to be created, under index
                    // sessionCount, the index it will have.
                    byteOffsets.put(sessionCount, (int) packet.totalCount);
                    long sessionStart = lastSession.getStartTime();
                    int sessionOffset = byteOffsets.get(lastIndex, -1);
                    if (sessionOffset >= 0) {
                        // Continue the gap-free session from the byte position of the previous one
                        int bytesPerSample = ChannelDataPacket.bytesPerSample(packetInfo.dataType);
                        double sampleRate = signal.getSamplingRate();
                        // Example: the session began at offset 0 and the packet is at 1000, with 2
                        // bytes per sample at 100 Hz. Integer division gives 500 samples, which is
                        // 5.0 s. A 40-byte packet adds (20 - 1) * 1000000 / 100 = 190000, so the
                        // time is start + 5190000, the moment of the packet's last sample, with
                        // one second as 1000000.
                        double secondsSinceSessionStart = ((int) packet.totalCount - sessionOffset) / bytesPerSample / sampleRate;
                        recordingSession = signal.createSeries();
                        continuationSampleTime = sessionStart + (long) (secondsSinceSessionStart * 1000000L) + (long) ((packet.getRawLength() / bytesPerSample - 1) * 1000000L / sampleRate);
                    } else {
                        // Without the previous session's offset no continuation time can be
                        // computed. The code below then opens a plain session instead.
                        Logger.log.error("Missing session byte offset for session %d. Will wait for next timestamp instead of adding data.", lastIndex);
                        continuationSampleTime = -1L;
                    }
                } else {
                    continuationSampleTime = -1L;
                }

                // The computed time replaces any RangePacket timestamp still waiting for this
                // channel.
                pendingTimestamps.delete(channelId);
            } else {
                continuationSampleTime = -1L;
            }

            // A plain new session drops any waiting timestamp and restarts the offset map with
            // only this session's start. Its first timestamp has to come from a later RangePacket.
            if (recordingSession == null) {
                recordingSession = signal.createSeries();
                int newSessionCount = sessions.getCount();
                pendingTimestamps.delete(channelId);
                SparseIntArray byteOffsets = new SparseIntArray();
                byteOffsets.put(newSessionCount - 1, (int) packet.totalCount);
                sessionByteOffsets.put(channelId, byteOffsets);
            }

            // A pending timestamp is added before the samples and marks their start. The
            // continuation time is added after them and marks their end.
            if (recordingSession != null && !recordingSession.isLocked()) {
                Long pendingTimestamp = (Long) pendingTimestamps.get(channelId);
                if (pendingTimestamp != null) {
                    recordingSession.addTimestamp(pendingTimestamp);
                    pendingTimestamps.delete(channelId);
                }

                // Raw bytes are turned into values using the info packet's data type, offset,
                // scaleDenom and scaleNom.
                double[] samples = packet.getScaledSamples(packetInfo.dataType, packetInfo.offset, packetInfo.scaleDenom, packetInfo.scaleNom);
                ImpedanceSettings impedance = ImpedanceSettings.instance;
                // This is an identity comparison. Only the impedance helper's own info objects, as
                // passed by onPacket, select the thorax or abdomen conversion, and those samples
                // skip the filters.
                if (packetInfo == impedance.getAbdomenPacketInfo()) {
                    samples = impedance.convertAbdomen(samples);
                } else if (packetInfo == impedance.getThoraxPacketInfo()) {
                    samples = impedance.convertThorax(samples);
                } else {
                    Iterator iterator = processors.iterator();

                    while (iterator.hasNext()) {
                        IirFilter proc = (IirFilter) iterator.next();
                        proc.filterInPlace(samples);
                    }
                }

                recordingSession.append(samples);
                // The next expected offset is the end of this packet, for example 1000 + 40 =
                // 1040.
                nextByteOffsets.put(packet.channelId, (int) packet.totalCount + packet.getRawLength());
                if (continuationSampleTime > -1L) {
                    recordingSession.addTimestamp(continuationSampleTime);
                }
            }

            if (recordingSession != null && recordingSession.isLocked()) {
                Logger.log.error("Should never get data on a locked signal with a non-null session");
            }
        }
    }

    /**
     * Finds channels whose type equals the given type with every "Imp." removed from its main
     * type. For example, Imp.EEG with subtype F3 matches channels of type EEG F3.
     */
    private final Channel[] getMatchingSignals(SignalType signalType) {
        SignalType imp = new SignalType(StringsKt.replace(signalType.mainType, "Imp.", "", false), signalType.getSubType(), null, 4, null);
        ArrayList outputSignals = new ArrayList();
        synchronized (channels) {
            int size = channels.size();

            for (int i = 0; i < size; ++i) {
                Channel signal = (Channel) channels.valueAt(i);
                if (Intrinsics.areEqual(imp, signal.getSignalType())) {
                    outputSignals.add(signal);
                }
            }
        }

        return (Channel[]) outputSignals.toArray(new Channel[0]);
    }

    /**
     * Filters run in list order: high-pass, then low-pass, then the BiquadFilter at freqHz for
     * rates above 130 Hz. A cutoff of 0 or less omits that stage, so all-zero cutoffs at 100 Hz
     * give an empty list.
     */
    private final ArrayList createProcessors(double sampleRate, double freqHz, double cutoffHighPass, double cutoffLowPass) {
        ArrayList processors = new ArrayList();
        if (cutoffHighPass > 0.0) {
            processors.add(new IirDesignFilter(2, 4, sampleRate, cutoffHighPass, 0.0));
        }

        if (cutoffLowPass > 0.0) {
            processors.add(new IirDesignFilter(1, 4, sampleRate, 0.0, cutoffLowPass));
        }

        if (sampleRate > 130.0) {
            processors.add(new BiquadFilter(sampleRate, freqHz, 35));
        }

        return processors;
    }

    /**
     * The keys put here are the ones the convert methods and getDerivedSignals look up.
     */
    private final Map loadSignalLabels(Context context) {
        Map labels = new HashMap();
        labels.put("nonin_pulse", context.getString(R.string.label_nonin_pulse));
        labels.put("nonin_spo2", context.getString(R.string.label_nonin_spo2));
        labels.put("radiometer_temperature", context.getString(R.string.label_radiometer_temperature));
        labels.put("radiometer_spo2", context.getString(R.string.label_radiometer_spo2));
        labels.put("radiometer_pulse", context.getString(R.string.label_radiometer_pulse));
        labels.put("radiometer_co2", context.getString(R.string.label_radiometer_co2));
        labels.put("sentec_temperature", context.getString(R.string.label_sentec_temperature));
        labels.put("sentec_spo2", context.getString(R.string.label_sentec_spo2));
        labels.put("sentec_pulse", context.getString(R.string.label_sentec_pulse));
        labels.put("sentec_pco2", context.getString(R.string.label_sentec_pco2));
        labels.put("nonin_respsense_etco2", context.getString(R.string.label_nonin_respsense_etco2));
        labels.put("nonin_respsense_respiratory_rate", context.getString(R.string.label_nonin_respsense_respiratory_rate));
        labels.put("resmed_cpap_respflow", context.getString(R.string.label_resmed_cpap_respflow));
        labels.put("resmed_cpap_leak", context.getString(R.string.label_resmed_cpap_leak));
        labels.put("resmed_cpap_maskpressure", context.getString(R.string.label_resmed_cpap_maskpressure));
        labels.put("resmed_cpap_snore", context.getString(R.string.label_resmed_cpap_snore));
        labels.put("emg_submental", context.getString(R.string.label_emg_submental));
        return labels;
    }

    /**
     * Packs a source id and a slot into one channel id as 100 * deviceId + offset. For example, 3
     * and 2 give 302, and 999 and 13 give 99913. Offsets from 0 to 99 keep the ids of different
     * sources apart.
     */
    private final int channelKey(int deviceId, int offset) {
        int i = 100;
        return i * deviceId + offset;
    }

    private final String getLabelOverride(String signalType) {
        return (String)labelOverrides.get(signalType);
    }

    private final ChannelInfoPacket getDeviceInfo(int channelId) {
        return (ChannelInfoPacket) deviceInfos.get(channelId);
    }

    /**
     * Real channels are included when includeHidden is true or isOtherSignal() is true for their
     * type. All derived signals are then appended and the whole list is sorted by
     * SignalOrderComparator.
     */
    public final ArrayList collectSignal(boolean includeHidden) {
        ArrayList signals = new ArrayList();
        Iterator iterator = this.getAllChannels().iterator();

        while (iterator.hasNext()) {
            Channel signal = (Channel) iterator.next();
            SignalType signalType = signal.getSignalType();
            if (includeHidden || signalType.isOtherSignal()) {
                signals.add(signal);
            }
        }

        // Calling getDerivedSignals also adds any newly possible derived signals to the shared
        // list.
        signals.addAll(this.getDerivedSignals());
        CollectionsKt.sortWith(signals, new SignalType.SignalOrderComparator());
        return signals;
    }

    public final long getLastChannelTime() {
        return lastChannelTime;
    }

    /**
     * The argument is a channel id. When no real channel has it, the derived signals are searched
     * by their channel id, and null is returned if none matches.
     */
    public final Channel getChannel(int index) {
        Channel existingSignal;
        synchronized (channels) {
            existingSignal = (Channel) channels.get(index);
        }

        if (existingSignal == null) {
            Iterator iterator = this.getDerivedSignals().iterator();

            while (iterator.hasNext()) {
                Channel signal = (Channel) iterator.next();
                if (signal.getChannelId() == index) {
                    existingSignal = signal;
                    break;
                }
            }
        }

        return existingSignal;
    }

    /**
     * Copies the values in ascending key order while holding the lock, so callers can iterate the
     * result without holding it.
     */
    public final List<Channel> getAllChannels() {
        ArrayList<Channel> list;
        synchronized (channels) {
            int size = channels.size();
            list = new ArrayList(size);

            for (int i = 0; i < size; ++i) {
                list.add((Channel) channels.valueAt(i));
            }
        }

        return list;
    }

    /**
     * For each impedance channel with at least one session, reads the last sample of the newest
     * session, with invalid data read as zero. It pairs that value with the first channel whose
     * type matches once "Imp." is removed. A match count other than one is only logged, and with
     * no match the value is dropped.
     */
    public final SignalValue[] getImpedanceValues() {
        ArrayList impedanceValues = new ArrayList();
        Iterator iterator = this.getAllChannels().iterator();

        while (iterator.hasNext()) {
            Channel signal = (Channel) iterator.next();
            if (signal.getSignalType().isImpedance()) {
                SampleSeriesList recordingSessions = signal.getSamples();
                if (recordingSessions.getCount() > 0) {
                    int sessionCount = recordingSessions.getCount();
                    SampleSeries session = recordingSessions.getSeries(sessionCount - 1);
                    double[] values = session.getSamples(session.getSampleCount() - 1, 1, SampleSeries.InvalidDataPolicy.ZeroFillInvalidData);
                    boolean isEmpty = values.length == 0;
                    if (!isEmpty) {
                        double lastValue = values[values.length - 1];
                        Channel[] matchingSignals = this.getMatchingSignals(signal.getSignalType());
                        if (matchingSignals.length != 1) {
                            Logger.log.debug("Invalid length of matching signals (%d) for signal %s", matchingSignals.length, signal.getSignalType());
                        }

                        Channel matchingSignal = (Channel) ArraysKt.firstOrNull(matchingSignals);
                        if (matchingSignal == null) {
                            continue;
                        }

                        impedanceValues.add(new SignalValue(matchingSignal, lastValue));
                    } else {
                        Logger.log.debug("No samples for imp signal, weird");
                    }
                }
            }
        }

        return (SignalValue[]) impedanceValues.toArray(new SignalValue[0]);
    }

    public final void setLabelOverrides(Map signalLabelMap) {
        labelOverrides = signalLabelMap;
    }

    public final void addPacket(PacketHeader pkt) {
        this.addPacket(pkt, -1L);
    }

    /**
     * With a systemTime, this header's timestamp and the system time are held until the next
     * 50-header conversion, which turns them into one time for the whole block. The
     * single-argument overload passes -1, meaning no time.
     */
    public final void addPacket(PacketHeader pkt, long systemTime) {
        long sampleTime = -1L;
        if (systemTime != -1L) {
            pendingStartSample = pkt.getTimestamp();
            pendingPacketTime = systemTime;
        }

        // The slot is taken before the increment, so the 50th header lands in slot 49 and the
        // count reaches 50 on the same call.
        int index = (int)(packetCount % 50L);
        packetBuffer[index] = pkt;
        ++packetCount;
        // Every 250th header logs the start and end times of ADC channel 0, whose id is
        // channelKey(999, 0) = 99900.
        if (packetCount % 250L == 0L) {
            int channelId = this.channelKey(999, 0);
            Channel adcSignal0 = this.getChannel(channelId);
            if (adcSignal0 != null && adcSignal0.hasSamples()) {
                Logger.log.debug("Signal %d startTime: %d, stopTime: %d", channelId, adcSignal0.getStartTime(), adcSignal0.getEndTime());
            }
        }

        // Every 50 packets the buffered ADC values are converted and appended per channel
        if (packetCount % 50L == 0L) {
            if (firstPacketTime == -1L) {
                firstPacketTime = packetBuffer[0].getTimestamp();
            }

            // Channels without a calibrator keep the default zeros and are still appended.
            double[][] convertedSignals = new double[14][];
            for (int channel = 0; channel < 14; ++channel) {
                convertedSignals[channel] = new double[50];
            }

            for (int channel = 0; channel < 14; ++channel) {
                LinearConversion calibrator = (LinearConversion) calibrators.get(channel);
                if (calibrator != null) {
                    for (int i = 0; i < 50; ++i) {
                        short valueShort;
                        // The ADC channel index selects which header field supplies the raw short
                        // for that channel.
                        switch (channel) {
                            case 0:
                                valueShort = packetBuffer[i].getFlags();
                                break;
                            case 1:
                                valueShort = packetBuffer[i].getSequence();
                                break;
                            case 2:
                                valueShort = packetBuffer[i].getType();
                                break;
                            case 3:
                                valueShort = packetBuffer[i].getLength();
                                break;
                            case 4:
                                valueShort = packetBuffer[i].getChannelCount();
                                break;
                            case 5:
                                valueShort = packetBuffer[i].getSampleRate();
                                break;
                            case 6:
                                valueShort = packetBuffer[i].getGain();
                                break;
                            case 7:
                                valueShort = packetBuffer[i].getOffset();
                                break;
                            case 8:
                                valueShort = packetBuffer[i].getStatus();
                                break;
                            case 9:
                                valueShort = packetBuffer[i].getReserved();
                                break;
                            case 10:
                                valueShort = packetBuffer[i].getMode();
                                break;
                            case 11:
                                valueShort = packetBuffer[i].getCrc();
                                break;
                            case 12:
                                valueShort = packetBuffer[i].getRevision();
                                break;
                            case 13:
                                valueShort = packetBuffer[i].getTail();
                                break;
                            default:
                                throw new RuntimeException("Should not be reached");
                        }

                        // 0.00015259254737998596 == 5 / 32767
                        convertedSignals[channel][i] = calibrator.convert(valueShort * 0.00015259254737998596);
                    }
                }
            }

            if (pendingPacketTime != -1L && pendingStartSample != -1L) {
                // Offset from the saved header to the last header of the block, converted at 250
                // per second. For example, 25 gives 25 * 1000000 / 250 = 100000, which is added to
                // the saved system time.
                int sampleOffset = (int)(packetBuffer[packetBuffer.length - 1].getTimestamp() - pendingStartSample);
                sampleTime = pendingPacketTime + sampleOffset * 1000000L / 250L;
                pendingPacketTime = -1L;
                pendingStartSample = -1L;
            }

            // All 14 channels get the same sample time, or -1 when none was pending.
            for (int channel = 0; channel < 14; ++channel) {
                this.appendSamples(this.channelKey(999, channel), convertedSignals[channel], sampleTime);
            }
        }

    }

    /**
     * Dispatches on the packet type, then checks whether a purge is due. Data for a channel with a
     * DataSink skips the sessions, and the raw bytes go to the sink. Other data packets are routed
     * by their stored info packet: data type 10 goes to the BPM/SpO2 split, the thorax and abdomen
     * raw labels go to the impedance conversion, and the rest go straight to processDataPacket.
     */
    public final void onPacket(DevicePacket packet) {
        if (packet instanceof ChannelDataPacket) {
            ChannelDataPacket dataPacket = (ChannelDataPacket) packet;
            DeviceRegistry registry = DeviceRegistry.instance;
            if (registry.hasDataSink(dataPacket.channelId)) {
                DataSink sink = registry.getDataSink(dataPacket.channelId);
                if (sink != null) {
                    // A pending RangePacket timestamp is handed to the sink before the bytes it
                    // belongs to.
                    Long startTime = (Long) pendingTimestamps.get(dataPacket.channelId);
                    if (startTime != null) {
                        long startTimeValue = startTime.longValue();
                        pendingTimestamps.delete(dataPacket.channelId);
                        sink.setTimestamp(startTimeValue);
                    }

                    DeviceConfig deviceInfo = registry.getDeviceConfig(dataPacket.channelId);
                    // Receiving data marks the device type as connected if it was not already.
                    if (deviceInfo != null && !registry.isConnected(deviceInfo.deviceType)) {
                        registry.setConnected(deviceInfo.deviceType, true);
                    }

                    byte[] payload = dataPacket.getRawData();
                    sink.write(payload, 0, payload.length);
                }
            } else {
                ChannelInfoPacket packetInfo = this.getDeviceInfo(dataPacket.channelId);
                if (packetInfo != null) {
                    if (packetInfo.dataType == 10) {
                        this.processNoninDf19(dataPacket, packetInfo);
                    } else if (Intrinsics.areEqual(packetInfo.label, "RipThoraxRaw")) {
                        ImpedanceSettings impedance = ImpedanceSettings.instance;
                        this.processDataPacket(impedance.toThoraxPacket(dataPacket.rawData), impedance.getThoraxPacketInfo());
                    } else if (Intrinsics.areEqual(packetInfo.label, "RipAbdomenRaw")) {
                        ImpedanceSettings impedance = ImpedanceSettings.instance;
                        this.processDataPacket(impedance.toAbdomenPacket(dataPacket.rawData), impedance.getAbdomenPacketInfo());
                    } else {
                        NoninMeasurements nonin = NoninMeasurements.instance;
                        if (nonin.matchesId(packetInfo.channelId)) {
                            nonin.markDataReceived();
                        }

                        this.processDataPacket(dataPacket, packetInfo);
                    }
                } else if (Math.random() > 0.98d) {
                    Logger.log.warn("Got data for channel without channelinfo (channelId: %d) (will only print this message in 2%% of cases)", dataPacket.channelId);
                }
            }
        } else if (packet instanceof RangePacket) {
            RangePacket rangePacket = (RangePacket) packet;
            // The range is inclusive: first 3 and last 5 give 3 channels.
            int numChannels = rangePacket.lastChannel - rangePacket.firstChannel + 1;

            for (int i = 0; i < numChannels; ++i) {
                int channelId = rangePacket.firstChannel + i;
                NoninMeasurements nonin = NoninMeasurements.instance;
                // The id recorded by the BPM/SpO2 split is redirected to the two derived channel
                // ids, where its samples are stored.
                if (channelId == nonin.getLastDeviceId()) {
                    pendingTimestamps.put(nonin.getBpmChannelId(), rangePacket.getTimestamp());
                    pendingTimestamps.put(nonin.getSpo2ChannelId(), rangePacket.getTimestamp());
                } else {
                    pendingTimestamps.put(channelId, rangePacket.getTimestamp());
                }
            }
        } else if (packet instanceof ChannelInfoPacket) {
            ChannelInfoPacket infoPacket = (ChannelInfoPacket) packet;
            // The raw info is stored for routing even when no channel is registered below.
            this.storeDeviceInfo(infoPacket);
            ChannelInfo channelInfo = ChannelInfo.companion.fromDpci(infoPacket, this.getLabelOverride(infoPacket.signalType));
            // One channel code registers the two derived BPM and SpO2 channels instead of itself,
            // and another is not registered at all. Resp.RIPRaw types register an impedance
            // channel for abdomen or thorax, and a RIPRaw type naming neither registers nothing.
            if (Intrinsics.areEqual(channelInfo.channelCode, "nonin.df19.1")) {
                NoninMeasurements nonin = NoninMeasurements.instance;
                this.registerChannel(nonin.getBpmChannelInfo());
                this.registerChannel(nonin.getSpo2ChannelInfo());
            } else if (!Intrinsics.areEqual(channelInfo.channelCode, "nonin.df22")) {
                if (StringsKt.startsWith(channelInfo.signalType.toString(), "Resp.RIPRaw", false)) {
                    if (StringsKt.contains(channelInfo.signalType.toString(), "Abdomen", false)) {
                        this.registerChannel(ImpedanceSettings.instance.createAbdomenChannelInfo(channelInfo.channelId));
                    } else if (StringsKt.contains(channelInfo.signalType.toString(), "Thorax", false)) {
                        this.registerChannel(ImpedanceSettings.instance.createThoraxChannelInfo(channelInfo.channelId));
                    }
                } else {
                    this.registerChannel(channelInfo);
                }
            }
        } else if (packet instanceof ChannelQualityPacket) {
            // Each mapping is applied now, or held until its channel exists.
            Iterator iterator = ArrayIteratorKt.iterator(((ChannelQualityPacket) packet).channelQualities);

            while (iterator.hasNext()) {
                ChannelMapping mapping = (ChannelMapping) iterator.next();
                this.applyQuality(mapping.channelId, mapping.quality);
            }
        } else if (packet instanceof ConnectedPacket) {
            ConnectedPacket connectedPacket = (ConnectedPacket) packet;
            Logger.log.debug("[CONNECT] connected from: %d, to: %d", connectedPacket.firstChannel, connectedPacket.lastChannel);
            // The range is inclusive, as for RangePacket.
            int channelCount = connectedPacket.lastChannel - connectedPacket.firstChannel + 1;

            for (int i = 0; i < channelCount; ++i) {
                int channelId = connectedPacket.firstChannel + i;
                DeviceRegistry registry = DeviceRegistry.instance;
                DeviceConfig deviceConfig = registry.getDeviceConfig(channelId);
                if (deviceConfig != null) {
                    registry.setConnected(deviceConfig.deviceType, true);
                } else {
                    Logger.log.error("Got device connect for unknown device (channel %d)", channelId);
                }

                // With the expected offset gone, the next data packet for this channel starts a
                // new session. The emitted byte counts for ids derived from this one restart at 0.
                nextByteOffsets.delete(channelId);
                sessionByteOffsets.remove(channelId);
                pendingTimestamps.remove(channelId);
                this.clearByteOffsets(channelId);
            }
        } else if (packet instanceof DisconnectedPacket) {
            DisconnectedPacket disconnectedPacket = (DisconnectedPacket) packet;
            Logger.log.debug("[DISCONNECT] connected from: %d, to: %d", disconnectedPacket.firstChannel, disconnectedPacket.lastChannel);
            // A disconnect only updates the registry. Offsets and pending timestamps are kept.
            int channelCount = disconnectedPacket.lastChannel - disconnectedPacket.firstChannel + 1;

            for (int i = 0; i < channelCount; ++i) {
                int channelId = disconnectedPacket.firstChannel + i;
                DeviceRegistry registry = DeviceRegistry.instance;
                DeviceConfig deviceConfig = registry.getDeviceConfig(channelId);
                if (deviceConfig != null) {
                    registry.setConnected(deviceConfig.deviceType, false);
                } else {
                    Logger.log.error("Got device disconnect for unknown device (channel %d)", channelId);
                }
            }
        }

        // Checked after every packet. 33000000 microseconds is 33 seconds between purges.
        long now = System.nanoTime() / 1000L;
        if (purgeEnabled && now > lastPurgeTime + 33000000L) {
            this.purgeOldData();
            lastPurgeTime = now;
            Logger.log.debug("Purging data");
        }

    }

    /**
     * Registers the ADC channel under channelKey(999, id) but stores its conversion under the bare
     * id, which is the pairing addPacket uses. For example, id 5 becomes channel 99905 with
     * calibrator slot 5.
     */
    public final void onAdcChannelInfo(AdcChannel c1AdcChannelInfo) {
        ChannelInfo channelInfo = new ChannelInfo(this.channelKey(999, c1AdcChannelInfo.getChannelInfo().channelId), c1AdcChannelInfo.getChannelInfo().samplingRate, c1AdcChannelInfo.getChannelInfo().polarity, c1AdcChannelInfo.getChannelInfo().unit, c1AdcChannelInfo.getChannelInfo().channelCode, c1AdcChannelInfo.getChannelInfo().label, c1AdcChannelInfo.getChannelInfo().signalType, c1AdcChannelInfo.getChannelInfo().physicalMinimum, c1AdcChannelInfo.getChannelInfo().physicalMaximum);
        calibrators.put(c1AdcChannelInfo.getChannelInfo().channelId, c1AdcChannelInfo.getConversion());
        this.registerChannel(channelInfo);
    }

    /**
     * Converts one text sample into four readings at slots 1 to 4 of channelKey(sourceId, ...):
     * CO2, temperature, SpO2 and pulse, each sent as two samples per reading. SpO2 and pulse are
     * ints here, so the product with rawFullScale is formed before the division by 100 or 290, and
     * the quotient is truncated.
     */
    public final void convertRadiometer(Timestamped inPacket, BlockingQueue outQueue) {
        TextLineParser.Sample radiometerSample = (TextLineParser.Sample) inPacket;
        int co2Channel = this.channelKey(radiometerSample.getSourceId(), 1);
        String co2Label = (String) signalLabels.get("radiometer_co2");
        if (co2Label == null) {
            co2Label = "";
        }

        // Each reading is stored as reading * rawFullScale / divisor, truncated to int. The same
        // divisor (100 here, 50 for temperature, 290 for pulse) is the descriptor's fullScale
        // argument, so change the two together.
        SignalDescriptor co2Descriptor = new SignalDescriptor(co2Channel, 100L, rawFullScale, co2Label, "mmHg", new SignalType("Radiometer", "CO2", null, 4, null), (int) (radiometerSample.co2 * rawFullScale / 100), 1, 2);
        int tempChannel = this.channelKey(radiometerSample.getSourceId(), 2);
        String tempLabel = (String) signalLabels.get("radiometer_temperature");
        if (tempLabel == null) {
            tempLabel = "";
        }

        SignalDescriptor tempDescriptor = new SignalDescriptor(tempChannel, 50L, rawFullScale, tempLabel, "C", new SignalType("Radiometer", "Temperature", null, 4, null), (int) (radiometerSample.temperature * rawFullScale / 50), 1, 2);
        int spo2Channel = this.channelKey(radiometerSample.getSourceId(), 3);
        String spo2Label = (String) signalLabels.get("radiometer_spo2");
        if (spo2Label == null) {
            spo2Label = "";
        }

        SignalDescriptor spo2Descriptor = new SignalDescriptor(spo2Channel, 100L, rawFullScale, spo2Label, "%", SignalTypes.noninSpo2SignalType, radiometerSample.spo2 * rawFullScale / 100, 1, 2);
        int pulseChannel = this.channelKey(radiometerSample.getSourceId(), 4);
        String pulseLabel = (String) signalLabels.get("radiometer_pulse");
        if (pulseLabel == null) {
            pulseLabel = "";
        }

        SignalDescriptor pulseDescriptor = new SignalDescriptor(pulseChannel, 290L, rawFullScale, pulseLabel, "bpm", SignalTypes.noninPulseSignalType, radiometerSample.pulse * rawFullScale / 290, 1, 2);
        this.enqueueSamples(new SignalDescriptor[]{co2Descriptor, tempDescriptor, spo2Descriptor, pulseDescriptor}, radiometerSample, outQueue);
    }

    /**
     * Pulse goes to slot 1 with divisor 290 and SpO2 to slot 2 with divisor 100, both in integer
     * arithmetic.
     */
    public final void convertNonin(Timestamped inPacket, BlockingQueue outQueue) {
        FrameSyncParser.FrameGroup noninSample = (FrameSyncParser.FrameGroup) inPacket;
        int pulseChannel = this.channelKey(noninSample.getSourceId(), 1);
        String pulseLabel = (String) signalLabels.get("nonin_pulse");
        if (pulseLabel == null) {
            pulseLabel = "";
        }

        // These readings use samplingRate 3 with one sample each, unlike convertRadiometer's
        // samplingRate 1 with two samples.
        SignalDescriptor pulseDescriptor = new SignalDescriptor(pulseChannel, 290L, rawFullScale, pulseLabel, "bpm", SignalTypes.noninPulseSignalType, noninSample.getPulseRate() * rawFullScale / 290, 3, 1);
        int spo2Channel = this.channelKey(noninSample.getSourceId(), 2);
        String spo2Label = (String) signalLabels.get("nonin_spo2");
        if (spo2Label == null) {
            spo2Label = "";
        }

        SignalDescriptor spo2Descriptor = new SignalDescriptor(spo2Channel, 100L, rawFullScale, spo2Label, "%", SignalTypes.noninSpo2SignalType, noninSample.getSpo2() * rawFullScale / 100, 3, 1);
        this.enqueueSamples(new SignalDescriptor[]{pulseDescriptor, spo2Descriptor}, noninSample, outQueue);
    }

    /**
     * Only respiration-rate and EtCO2 messages produce a reading, at slots 1 and 2 with sampling
     * rates 16 and 18. Any other message type returns without queuing anything.
     */
    public final void convertRespiration(Timestamped inPacket, BlockingQueue outQueue) {
        NortavanFrameParser.NortavanSample nortavanSample = (NortavanFrameParser.NortavanSample) inPacket;
        NortavanFrameParser.NortavanSample.MessageType messageType = nortavanSample.getType();
        String label = "";
        SignalType signalType;
        int channel;
        int samplingRate;
        String unit;
        if (messageType == NortavanFrameParser.NortavanSample.MessageType.RespirationRate) {
            signalType = SignalTypes.respSenseRespirationRateSignalType;
            String storedLabel = (String) signalLabels.get("nonin_respsense_respiratory_rate");
            if (storedLabel != null) {
                label = storedLabel;
            }

            channel = this.channelKey(nortavanSample.getDeviceId(), 1);
            samplingRate = 16;
            unit = "rpm";
        } else if (messageType == NortavanFrameParser.NortavanSample.MessageType.Etco2) {
            signalType = SignalTypes.respSenseEtco2SignalType;
            String storedLabel = (String) signalLabels.get("nonin_respsense_etco2");
            if (storedLabel != null) {
                label = storedLabel;
            }

            channel = this.channelKey(nortavanSample.getDeviceId(), 2);
            samplingRate = 18;
            unit = "mmHg";
        } else {
            return;
        }

        // Sent with fullScale and scaleDenom arguments of 1 and the value unscaled.
        this.enqueueSamples(new SignalDescriptor[]{new SignalDescriptor(channel, 1L, 1L, label, unit, signalType, nortavanSample.getValue(), samplingRate, 1)}, nortavanSample, outQueue);
    }

    /**
     * Only the AirSense reading subtype is handled, and other packets return early. Flow, leak and
     * mask pressure are multiplied by 100 and truncated, so 0.456 becomes 45. The info packet
     * records a scaleDenom of 100, and each reading is one sample at rate 25, in slots 1 to 3.
     */
    public final void convertResmedCpap(Timestamped inPacket, BlockingQueue outQueue) {
        ResmedPacket.ResmedBase basePacket = (ResmedPacket.ResmedBase) inPacket;
        ResmedPacket.ResmedAirSensePacket cpapPacket;
        if (basePacket instanceof ResmedPacket.ResmedAirSensePacket) {
            cpapPacket = (ResmedPacket.ResmedAirSensePacket) basePacket;
        } else {
            cpapPacket = null;
        }

        ResmedPacket.ResmedAirSensePacket resmedPacket = cpapPacket;
        if (resmedPacket == null) {
            return;
        }

        int flowChannel = this.channelKey(resmedPacket.getDeviceId(), 1);
        String flowLabel = (String) signalLabels.get("resmed_cpap_respflow");
        if (flowLabel == null) {
            flowLabel = "";
        }

        SignalDescriptor flowSignal = new SignalDescriptor(flowChannel, 1L, 100L, flowLabel, "L/m", SignalTypes.resmedAirSenseFlowSignalType, (int)(resmedPacket.flow * 100.0), 25, 1);
        int leakChannel = this.channelKey(resmedPacket.getDeviceId(), 2);
        String leakLabel = (String) signalLabels.get("resmed_cpap_leak");
        if (leakLabel == null) {
            leakLabel = "";
        }

        SignalDescriptor leakSignal = new SignalDescriptor(leakChannel, 1L, 100L, leakLabel, "L/m", SignalTypes.resmedAirSenseLeakSignalType, (int)(resmedPacket.leak * 100.0), 25, 1);
        int pressureChannel = this.channelKey(resmedPacket.getDeviceId(), 3);
        String pressureLabel = (String) signalLabels.get("resmed_cpap_maskpressure");
        if (pressureLabel == null) {
            pressureLabel = "";
        }

        SignalDescriptor pressureSignal = new SignalDescriptor(pressureChannel, 1L, 100L, pressureLabel, "cmH2O", SignalTypes.resmedAirSenseMaskPressureSignalType, (int)(resmedPacket.maskPressure * 100.0), 25, 1);
        this.enqueueSamples(new SignalDescriptor[]{flowSignal, leakSignal, pressureSignal}, resmedPacket, outQueue);
    }

    /**
     * Only the reading subtype is handled. Flow, leak, mask pressure and snore go to slots 1 to 4,
     * each multiplied by 100 and truncated, with rate 25 and one sample each. Snore has an empty
     * unit.
     */
    public final void convertResmedS9(Timestamped inPacket, BlockingQueue outQueue) {
        ResmedS9Packet.ResmedS9Base basePacket = (ResmedS9Packet.ResmedS9Base) inPacket;
        ResmedS9Packet.ResmedS9Reading reading;
        if (basePacket instanceof ResmedS9Packet.ResmedS9Reading) {
            reading = (ResmedS9Packet.ResmedS9Reading) basePacket;
        } else {
            reading = null;
        }

        ResmedS9Packet.ResmedS9Reading resmedPacket = reading;
        if (resmedPacket == null) {
            return;
        }

        int resChannel = this.channelKey(resmedPacket.getDeviceId(), 1);
        String flowLabel = (String) signalLabels.get("resmed_cpap_respflow");
        if (flowLabel == null) {
            flowLabel = "";
        }

        SignalDescriptor resSignal = new SignalDescriptor(resChannel, 1L, 100L, flowLabel, "l/s", SignalTypes.resmedS9FlowSignalType, (int)(resmedPacket.flow * 100.0), 25, 1);
        int leakChannel = this.channelKey(resmedPacket.getDeviceId(), 2);
        String leakLabel = (String) signalLabels.get("resmed_cpap_leak");
        if (leakLabel == null) {
            leakLabel = "";
        }

        SignalDescriptor leakSignal = new SignalDescriptor(leakChannel, 1L, 100L, leakLabel, "l/s", SignalTypes.resmedS9LeakSignalType, (int)(resmedPacket.leak * 100.0), 25, 1);
        int pressureChannel = this.channelKey(resmedPacket.getDeviceId(), 3);
        String pressureLabel = (String) signalLabels.get("resmed_cpap_maskpressure");
        if (pressureLabel == null) {
            pressureLabel = "";
        }

        SignalDescriptor pressureSignal = new SignalDescriptor(pressureChannel, 1L, 100L, pressureLabel, "cmH2O", SignalTypes.resmedS9MaskPressureSignalType, (int)(resmedPacket.maskPressure * 100.0), 25, 1);
        int snoreChannel = this.channelKey(resmedPacket.getDeviceId(), 4);
        String snoreLabel = (String) signalLabels.get("resmed_cpap_snore");
        if (snoreLabel == null) {
            snoreLabel = "";
        }

        SignalDescriptor snoreSignal = new SignalDescriptor(snoreChannel, 1L, 100L, snoreLabel, "", SignalTypes.resmedS9SnoreSignalType, (int)(resmedPacket.snore * 100.0), 25, 1);
        this.enqueueSamples(new SignalDescriptor[]{resSignal, leakSignal, pressureSignal, snoreSignal}, resmedPacket, outQueue);
    }

    /**
     * Uses the same four readings, divisors and slots as the text-sample converter above, but one
     * sample per reading, with signal types built here.
     */
    public final void convertSentec(Timestamped inPacket, BlockingQueue outQueue) {
        SentecTextParser.SentecSample sentecSample = (SentecTextParser.SentecSample) inPacket;
        int co2Channel = this.channelKey(sentecSample.getDeviceId(), 1);
        String co2Label = (String) signalLabels.get("sentec_pco2");
        if (co2Label == null) {
            co2Label = "";
        }

        SignalDescriptor co2Descriptor = new SignalDescriptor(co2Channel, 100L, rawFullScale, co2Label, "mmHg", new SignalType("SentecSDM", "CO2", null, 4, null), (int) (sentecSample.co2 * rawFullScale / 100), 1, 1);
        int tempChannel = this.channelKey(sentecSample.getDeviceId(), 2);
        String tempLabel = (String) signalLabels.get("sentec_temperature");
        if (tempLabel == null) {
            tempLabel = "";
        }

        SignalDescriptor tempDescriptor = new SignalDescriptor(tempChannel, 50L, rawFullScale, tempLabel, "C", new SignalType("SentecSDM", "Temperature", null, 4, null), (int) (sentecSample.temperature * rawFullScale / 50), 1, 1);
        int spo2Channel = this.channelKey(sentecSample.getDeviceId(), 3);
        String spo2Label = (String) signalLabels.get("sentec_spo2");
        if (spo2Label == null) {
            spo2Label = "";
        }

        SignalDescriptor spo2Descriptor = new SignalDescriptor(spo2Channel, 100L, rawFullScale, spo2Label, "%", new SignalType("SentecSDM", "SpO2", null, 4, null), sentecSample.spo2 * rawFullScale / 100, 1, 1);
        int pulseChannel = this.channelKey(sentecSample.getDeviceId(), 4);
        String pulseLabel = (String) signalLabels.get("sentec_pulse");
        if (pulseLabel == null) {
            pulseLabel = "";
        }

        SignalDescriptor pulseDescriptor = new SignalDescriptor(pulseChannel, 290L, rawFullScale, pulseLabel, "bpm", new SignalType("SentecSDM", "Pulse", null, 4, null), sentecSample.pulse * rawFullScale / 290, 1, 1);
        this.enqueueSamples(new SignalDescriptor[]{co2Descriptor, tempDescriptor, spo2Descriptor, pulseDescriptor}, sentecSample, outQueue);
    }

    public final void flush() {
        this.flush(true);
    }

    /**
     * Clears channels, derived signals and all byte, timestamp and quality bookkeeping under the
     * channels lock, taking the derived-signal lock inside it. includeStale also drops stored
     * ChannelInfo and resets the impedance and BPM/SpO2 helpers. Without it, findChannel rebuilds
     * channels from the kept infos on their next data packet. Device infos, calibrators, label
     * overrides and the addPacket buffer and count survive either way.
     */
    public final void flush(boolean includeStale) {
        synchronized (channels) {
            Logger.log.debug("Flushing info for %d signals %s %d channelInfoCache", channels.size(), includeStale ? "and" : "but not for", channelInfos.size());
            channels.clear();
            pendingChannels.clear();
            synchronized (derivedSignals) {
                derivedSignals.clear();
                usedSignalTypes.clear();
            }
            nextByteOffsets.clear();
            sessionByteOffsets.clear();
            sentByteCounts.clear();
            lastPurgeTime = 0L;
            pendingTimestamps.clear();
            pendingQualities.clear();
            if (includeStale) {
                channelInfos.clear();
                ImpedanceSettings.instance.reset();
                NoninMeasurements.instance.resetSignal();
            }

            firstPacketTime = -1L;
        }

    }

    /**
     * Same as collectSignal(false).
     */
    public final ArrayList getSignals() {
        return this.collectSignal(false);
    }

    /**
     * Pairs a channel with one value. getImpedanceValues returns these pairs.
     */
    public static final class SignalValue {
        private final Channel signal;
        private final double value;

        public SignalValue(Channel signal, double value) {
            this.signal = signal;
            this.value = value;
        }

        public final double getValue() {
            return this.value;
        }

        public final Channel getSignal() {
            return this.signal;
        }
    }

    /**
     * Describes one reading for enqueueSamples. samplesPerReading is the number of 2-byte samples
     * per data packet, and value is written into each of them. fullScale, scaleDenom and
     * samplingRate only end up in the generated ChannelInfoPacket.
     */
    private static final class SignalDescriptor {
        private final int channelId;
        private final long fullScale;
        private final long scaleDenom;
        private final String label;
        private final String unit;
        private final SignalType signalType;
        /**
         * Raw integer written with ByteUtils.toShortBytes into every sample slot of the packet.
         */
        private final int value;
        private final int samplingRate;
        private final int samplesPerReading;

        public SignalDescriptor(int channelId, long fullScale, long scaleDenom, String label, String unit, SignalType signalType, int value, int samplingRate, int samplesPerReading) {
            this.channelId = channelId;
            this.fullScale = fullScale;
            this.scaleDenom = scaleDenom;
            this.label = label;
            this.unit = unit;
            this.signalType = signalType;
            this.value = value;
            this.samplingRate = samplingRate;
            this.samplesPerReading = samplesPerReading;
        }

        public final int getChannelId() {
            return channelId;
        }

        public final int getSamplesPerReading() {
            return samplesPerReading;
        }

        public final String getLabel() {
            return label;
        }

        public final int getSamplingRate() {
            return samplingRate;
        }

        public final long getScaleDenom() {
            return scaleDenom;
        }

        public final long getFullScale() {
            return fullScale;
        }

        public final SignalType getSignalType() {
            return signalType;
        }

        public final String getUnit() {
            return unit;
        }

        public final int getValue() {
            return value;
        }
    }
}
