/*
 * Drives the SignalManager singleton with device packets and checks the channels it builds.
 * Channel info creates or replaces a channel, data packets at byte offsets fill its sample
 * sessions, and range packets supply times. Quality, connection, serial-oximeter, DF19, impedance,
 * RIP and console ADC packets are also covered. setUp flushes both SignalManager and
 * DeviceRegistry so that channels and ports from one test do not carry into the next.
 */
package app.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import android.content.Context;

import app.sensor.AdcChannel;
import app.sensor.Channel;
import app.sensor.ImpedanceSettings;
import app.sensor.NoninMeasurements;
import app.sensor.PacketHeader;
import app.sensor.SampleSeries;
import app.sensor.SignalTypes;

import device.packet.ChannelDataPacket;
import device.packet.ChannelInfoPacket;
import device.packet.ChannelMapping;
import device.packet.ChannelQualityPacket;
import device.packet.ConnectedPacket;
import device.packet.DeviceConfig;
import device.packet.DisconnectedPacket;
import device.packet.RangePacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalManagerTest {
    /**
     * The instance is shared by every test here, which is why setUp flushes it first.
     */
    private final SignalManager signals = SignalManager.instance;

    @Before
    public void setUp() {
        signals.flush();
        DeviceRegistry.instance.clear();
    }

    /** 16-bit samples as they are stored raw: value / 32767 * scaleNom / scaleDenom. */
    private static ChannelInfoPacket info(int id, int polarity, String type) {
        // Polarity goes in the third argument and the type name in the last. The 100 is the rate
        // that getSamplingRate returns in channelInfoQualityAndConnectionPackets.
        return new ChannelInfoPacket(id, 1, polarity, 0, 0L, 1L, 32767L, 100, 0, "V", "", "", type);
    }

    /**
     * Packs the values as little-endian 16-bit words. Each value is truncated to a short, so the
     * negative values used later keep their sign.
     */
    private static byte[] int16(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    /**
     * Reads from index 0 with zero fill, so any position with no data reads as 0.
     */
    private static double[] samples(Channel channel, int series, int count) {
        SampleSeries session = channel.getSamples().getSeries(series);
        return session.getSamples(0, count, SampleSeries.InvalidDataPolicy.ZeroFillInvalidData);
    }

    @Test
    public void channelDataFillsSessionsAndAGapStartsATimedOne() {
        signals.onPacket(info(5, 1, "Resp.Pressure"));
        // Four samples at byte offset 0 take bytes 0 to 7.
        signals.onPacket(new ChannelDataPacket(0, 5, int16(1, 2, 3, 4)));
        signals.onPacket(new RangePacket(1_000_000L, 5, 5)); // the time of the last sample so far
        // Offset 8 continues directly after the first packet's eight bytes, so these samples stay
        // in the same session.
        signals.onPacket(new ChannelDataPacket(8, 5, int16(5, 6)));
        Channel channel = signals.getChannel(5);
        assertEquals(1, channel.getSamples().getCount());
        // The range time marks sample index 3. Three earlier samples of 10_000 µs each put the
        // start at 1_000_000 - 30_000 = 970_000.
        assertEquals(1_000_000L - 30_000L, channel.getStartTime());
        assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6}, samples(channel, 0, 6), 1e-9);

        // Bytes 12..99 never arrived: the next packet opens a session that starts 100 bytes
        // (50 samples, 0.5 s at 100 Hz) after the first one.
        signals.onPacket(new ChannelDataPacket(100, 5, int16(7, 8)));
        assertEquals(2, channel.getSamples().getCount());
        // When the gap opens a new session, the previous session is locked against further
        // appends.
        assertTrue(channel.getSamples().getSeries(0).isLocked());
        assertArrayEquals(new double[]{7, 8}, samples(channel, 1, 2), 1e-9);
        assertEquals(channel.getSamples().getSeries(0).getStartTime() + 500_000L,
                channel.getSamples().getSeries(1).getStartTime());
    }

    @Test
    public void channelInfoQualityAndConnectionPackets() {
        // The quality reading arrives before any info for channel 6, and the assertion after the
        // info shows it is kept.
        signals.onPacket(new ChannelQualityPacket(new ChannelMapping[]{new ChannelMapping(6, 80)}));
        signals.onPacket(info(6, 1, "Resp.Pressure"));
        Channel channel = signals.getChannel(6);
        assertEquals(80, channel.getQuality()); // quality that came before the channel
        assertEquals(100.0, channel.getSamplingRate(), 0);
        signals.onPacket(new ChannelQualityPacket(new ChannelMapping[]{new ChannelMapping(6, 40)}));
        assertEquals(40, channel.getQuality());
        signals.onPacket(new ChannelInfoPacket(8, 9, 1, 0, 0L, 1L, 1L, 100, 0, "", "", "", "Resp.Pressure"));
        assertEquals(4294967295.0, signals.getChannel(8).getDigitalMax(), 0); // unsigned 32-bit range

        signals.onPacket(info(6, 1, "Resp.Pressure")); // the same info keeps the channel
        assertSame(channel, signals.getChannel(6));
        signals.onPacket(info(6, 0, "Resp.Pressure")); // changed info replaces it
        assertNotSame(channel, signals.getChannel(6));
        // Channel 7 was never announced, so there is nothing to return.
        assertNull(signals.getChannel(7));

        DeviceRegistry registry = DeviceRegistry.instance;
        // Port id 3 is registered under this device name. The connect and disconnect packets that
        // follow use id 3 and toggle isConnected for that name.
        registry.storePortInfo(new DeviceConfig("COM1", 3, 10, "TalroRex.Sensor", "Sensor"));
        signals.onPacket(new ConnectedPacket(3, 3));
        assertTrue(registry.isConnected("TalroRex.Sensor"));
        assertArrayEquals(new int[]{3}, registry.getSensorIds());
        signals.onPacket(new DisconnectedPacket(3, 3));
        assertFalse(registry.isConnected("TalroRex.Sensor"));
    }

    private static List<String> labels(List<?> channels) {
        ArrayList<String> labels = new ArrayList<>();
        for (Object channel : channels) {
            labels.add(((Channel) channel).getLabel());
        }
        return labels;
    }

    @Test
    public void unipolarChannelsAreShownAgainstTheirReferences() {
        // Seven single-electrode channels: two EEG sites, two mastoid references and three chin
        // EMG electrodes.
        String[] types = {"EEG-F3", "EEG-F4", "EEG-M1", "EEG-M2", "EMG.Submental-1", "EMG.Submental-2", "EMG.Submental-F"};
        for (int i = 0; i < types.length; i++) {
            signals.onPacket(info(10 + i, 0, types[i]));
        }
        for (int i = 0; i < types.length; i++) {
            // Channel i gets 100i, 100i+10 and 100i+20, so every channel's data differs and a
            // subtraction can be checked.
            signals.onPacket(new ChannelDataPacket(0, 10 + i, int16(100 * i, 100 * i + 10, 100 * i + 20)));
        }
        // A single RangePacket with ids 10 and 16 precedes the second batch of data.
        signals.onPacket(new RangePacket(1_000_000L, 10, 16));
        for (int i = 0; i < types.length; i++) {
            // The second batch starts at byte 6, right after each channel's first three samples.
            // Its last value, -100i, adds negative samples.
            signals.onPacket(new ChannelDataPacket(6, 10 + i, int16(100 * i + 30, 100 * i + 40, -100 * i)));
        }

        List<?> shown = signals.collectSignal(false);
        // F3 is shown against M2 and F4 against M1. The three chin electrodes form the three pairs
        // 1-2, 1-F and 2-F.
        assertEquals(List.of("F3-M2", "F4-M1", "Chin EMG (1-2)", "Chin EMG (1-F)", "Chin EMG (2-F)"), labels(shown));
        // With true the list holds 12 entries, seven more than the five derived ones.
        assertEquals(12, signals.collectSignal(true).size());

        Channel f3m2 = (Channel) shown.get(0);
        double[] f3 = samples(signals.getChannel(10), 0, 6);
        double[] m2 = samples(signals.getChannel(13), 0, 6);
        double[] derived = samples(f3m2, 0, 6);
        for (int i = 0; i < 6; i++) {
            // Each derived sample must equal F3 minus M2 at the same index, within 1e-9.
            assertEquals(f3[i] - m2[i], derived[i], 1e-9);
        }
    }

    /** A 5-byte Nonin frame: status byte (bit 7 set, bit 0 on the first frame), two bytes, value, sum. */
    private static void frame(ByteArrayOutputStream out, boolean first, int value) {
        int[] bytes = {0x80 | (first ? 1 : 0), 0, 0, value};
        for (int b : bytes) {
            out.write(b);
        }
        // The two middle bytes are zero, so the checksum is just status plus value masked to 8
        // bits. For example, 0x80 + 72 = 0xC8.
        out.write((bytes[0] + bytes[3]) & 0xFF);
    }

    @Test
    public void serialOximeterReadingsBecomeChannels() {
        // Port id 3 is registered as the Nonin oximeter. Its data packets below are parsed as
        // serial frames rather than 16-bit samples.
        DeviceRegistry.instance.storePortInfo(new DeviceConfig("COM2", 3, 10, DeviceRegistry.NONIN_OXIMETER, "Oximeter"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] values = {0, 72, 97}; // pulse rate high and low 7 bits, SpO2
        // 25 frames of 5 bytes make 125 bytes, which is why the second group starts at offset 125.
        // Only the first three frames carry nonzero values.
        for (int i = 0; i < 25; i++) {
            frame(out, i == 0, i < values.length ? values[i] : 0);
        }
        // Each group gets the port's pending time; a channel's first reading opens its session,
        // the time of the next one places it.
        for (int group = 0; group < 2; group++) {
            // Each group gets a slightly different time, 2_000_000 and 2_000_001, so the second
            // reading is placed after the first.
            signals.onPacket(new RangePacket(2_000_000L + group, 3, 3));
            signals.onPacket(new ChannelDataPacket(125 * group, 3, out.toByteArray()));
        }

        Channel pulse = signals.getChannel(301);
        Channel spo2 = signals.getChannel(302);
        assertEquals(SignalTypes.noninPulseSignalType, pulse.getSignalType());
        // Index 1 is the second group's reading; 72 comes from a high part of 0 and a low part of
        // 72.
        assertEquals(72.0, samples(pulse, 0, 2)[1], 0.01);
        assertEquals(97.0, samples(spo2, 0, 2)[1], 0.01);
        assertTrue(pulse.hasSamples());
        // No ConnectedPacket was sent; serial data alone leaves the oximeter reported as
        // connected.
        assertTrue(DeviceRegistry.instance.isConnected(DeviceRegistry.NONIN_OXIMETER));
    }

    @Test
    public void df19OximeterDataIsSplitIntoPulseAndSpo2() {
        NoninMeasurements nonin = NoninMeasurements.instance;
        // Polarity 255, rate 1 and the "nonin.df19.1" text select DF19 handling for channel 7.
        signals.onPacket(new ChannelInfoPacket(7, 10, 255, 0, 0L, 1L, 1L, 1, 0, "", "nonin.df19.1", "", "WristOx"));
        byte[] raw = new byte[10];
        // In each 10-byte record, byte 7 carries SpO2 and byte 8 the pulse rate, as the later
        // assertions expect.
        raw[7] = 97;
        raw[8] = 72;
        signals.onPacket(new ChannelDataPacket(0, 7, raw));
        // A record whose other bytes are all zero gives GOOD_SIGNAL.
        assertEquals(NoninMeasurements.SignalQuality.GOOD_SIGNAL, nonin.getSignalQuality());
        signals.onPacket(new RangePacket(3_000_000L, 7, 7));
        // Setting byte 1 to 2 turns the next record's quality into WEAK_SIGNAL.
        raw[1] = 2;
        signals.onPacket(new ChannelDataPacket(10, 7, raw));
        assertEquals(NoninMeasurements.SignalQuality.WEAK_SIGNAL, nonin.getSignalQuality());

        Channel bpm = signals.getChannel(nonin.getBpmChannelId());
        // Two records give two samples on each derived channel, both holding the same readings.
        assertArrayEquals(new double[]{72, 72}, samples(bpm, 0, 2), 1e-9);
        assertArrayEquals(new double[]{97, 97}, samples(signals.getChannel(nonin.getSpo2ChannelId()), 0, 2), 1e-9);
        assertTrue(bpm.hasSamples());
        assertNull(signals.getChannel(7)); // the source channel itself is not shown
    }

    @Test
    public void impedanceValuesAreReportedForTheMeasuredChannel() {
        signals.onPacket(info(20, 0, "EEG-C3"));
        // Channel 21, typed Imp.EEG-C3, carries impedance values for the EEG-C3 channel 20 at 1
        // Hz.
        signals.onPacket(new ChannelInfoPacket(21, 1, 0, 0, 0L, 1L, 32767L, 1, 0, "Ohm", "", "", "Imp.EEG-C3"));
        signals.onPacket(new ChannelDataPacket(0, 21, int16(9000)));
        signals.onPacket(new RangePacket(1_000_000L, 21, 21));
        // Offset 2 follows the single earlier sample, so 4700 becomes the latest impedance
        // reading.
        signals.onPacket(new ChannelDataPacket(2, 21, int16(4700)));

        SignalManager.SignalValue[] values = signals.getImpedanceValues();
        assertEquals(1, values.length);
        assertSame(signals.getChannel(20), values[0].getSignal());
        // The reported value is the latest sample, 4700, not the earlier 9000.
        assertEquals(4700.0, values[0].getValue(), 1e-9);
    }

    @Test
    public void rawRipBandsBecomeEffortChannels() {
        // Rate 200 with the Resp.RIPRaw-Abdomen type maps to the RIP abdomen signal type.
        signals.onPacket(new ChannelInfoPacket(9, 3, 0, 0, 0L, 1L, 1L, 200, 0, "", "", "RipAbdomenRaw", "Resp.RIPRaw-Abdomen"));
        Channel abdomen = signals.getChannel(9);
        assertSame(SignalTypes.RIP_ABDOMEN, abdomen.getSignalType());
        assertFalse(ImpedanceSettings.instance.isAbdomBandActive());

        // 16 four-byte samples fill 64 bytes, so the next packet starts at byte 64.
        signals.onPacket(new ChannelDataPacket(0, 9, new byte[16 * 4])); // 16 samples, 1 in 8 kept
        signals.onPacket(new RangePacket(1_000_000L, 9, 9));
        signals.onPacket(new ChannelDataPacket(64, 9, new byte[16 * 4]));
        // 32 raw samples with 1 in 8 kept leave 4 in the session.
        assertEquals(4, abdomen.getSamples().getSeries(0).getSampleCount());
        // Abdomen data switches the abdomen band to active, while the thorax band stays inactive.
        assertTrue(ImpedanceSettings.instance.isAbdomBandActive());
        assertFalse(ImpedanceSettings.instance.isThoraxBandActive());
    }

    private static PacketHeader adcHeader(long counter, short pressure) {
        ByteBuffer buffer = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: a fixed first word, a zero checksum placeholder at byte 2, the counter at byte 4
        // and the pressure word at byte 12. The rest of the 40 bytes stays zero.
        buffer.putShort((short) 0xBADE).putShort((short) 0).putLong(counter).putShort(pressure);
        byte[] data = buffer.array();
        // The checksum is written after the content because it covers bytes 4 to 39.
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putShort(2, (short) PacketHeader.COMPANION.checksum(data, 4, 36));
        return new PacketHeader(data, 0);
    }

    @Test
    public void consoleAdcPacketsFillTheAdcChannels() {
        Context context = ApplicationProvider.getApplicationContext();
        signals.onAdcChannelInfo(AdcChannel.companion.createPressureChannel(context));
        for (int i = 0; i < 50; i++) {
            // Fifty headers with counters 0 to 49, each carrying the same pressure word 6553.
            signals.addPacket(adcHeader(i, (short) 6553));
        }
        // The pressure channel is expected under id 99900.
        Channel pressure = signals.getChannel(99900);
        assertEquals("cmH2O", pressure.getUnit());
        // 6553 of 32767 is 1 V of the 5 V range; the pressure channel's conversion is 20 cmH2O/V.
        assertEquals(6553 * 5.0 / 32767 * 20, samples(pressure, 0, 50)[49], 1e-9);
    }
}
