/*
 * Tests sample storage in the sensor package: a SampleSession spanning more than one chunk that
 * loses its oldest samples and is then locked, timestamps beyond the 32-bit range, a SampledSignal
 * that places samples by their timestamps, and a raw buffer with a channel. Each test builds its
 * own objects, so nothing is shared between them.
 */
package app.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SampleSessionTest {
    private static final SampleSeries.InvalidDataPolicy ZERO = SampleSeries.InvalidDataPolicy.ZeroFillInvalidData;
    private static final SampleSeries.InvalidDataPolicy EXTEND = SampleSeries.InvalidDataPolicy.ExtendLastSampleIntoInvalidData;

    @Test
    public void readsFillPurgedAndMissingPositionsAndLockingStopsData() {
        SampleSession session = new SampleSession(100.0);
        double[] values = new double[5000]; // more than one storage chunk
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        session.append(values);
        session.addTimestamp(10_000_000L);
        // The timestamp belongs to the last appended sample, index 4999. At 100 Hz one sample
        // lasts 10_000 µs, so the start is 10_000_000 - 49_990_000 = -39_990_000.
        assertEquals(10_000_000L - 4999 * 10_000L, session.getStartTime());
        assertEquals(4999, session.indexAt(10_000_000L));

        session.discardBefore(4500); // purge everything before index 4500
        assertEquals(4500, session.getFirstIndex());
        // Reading from 4499 crosses the purge boundary: index 4499 is gone and reads as 0 under
        // zero fill, and 4500 and 4501 follow it.
        assertArrayEquals(new double[]{0, 4500, 4501}, session.getSamples(4499, 3, ZERO), 0);
        // Indices 5000 and 5001 lie past the last sample. Zero fill gives 0 for them, while the
        // extend policy in the next assertion repeats 4999.
        assertArrayEquals(new double[]{4999, 0, 0}, session.getSamples(4999, 3, ZERO), 0);
        assertArrayEquals(new double[]{4999, 4999, 4999}, session.getSamples(4999, 3, EXTEND), 0);

        session.lock();
        assertTrue(session.isLocked());
        assertThrows(RuntimeException.class, () -> session.append(new double[]{1}));
        assertThrows(RuntimeException.class, () -> session.addTimestamp(11_000_000L));
    }

    @Test
    public void timestampsStayRightPastHalfAnHour() {
        SampleSession session = new SampleSession(100.0);
        session.append(new double[]{0});
        session.addTimestamp(0L);
        // Index 300_000 gives 3_000_000_000 µs. That is above the int maximum of 2_147_483_647,
        // which a microsecond count passes after about 36 minutes.
        assertEquals(3_000_000_000L, session.getTimestampAt(300_000)); // 50 minutes at 100 Hz
    }

    @Test
    public void sampledSignalsPlaceSamplesByTheirTimestamps() {
        SampledSignal signal = new SampledSignal(10.0);
        signal.append(new double[]{1, 2});
        signal.addTimestamp(1_000_000L);
        signal.append(new double[]{3});
        signal.addTimestamp(1_500_000L); // half a second (5 samples) after the previous one
        // At 10 Hz the half-second step puts 3 at index 6. Indices 2 to 5 hold the previous value
        // 2 even under the zero-fill policy, which makes 7 samples in all.
        assertArrayEquals(new double[]{1, 2, 2, 2, 2, 2, 3}, signal.getSamples(0, 7, ZERO), 0);
        assertEquals(7, signal.getSampleCount());
    }

    @Test
    public void rawBuffersStartAtTheirStartTime() {
        SampleRawBuffer buffer = new SampleRawBuffer(new int[]{5, 6, 7}, 2_000_000L, 100.0);
        assertEquals(2_000_000L, buffer.getStartTime());
        assertArrayEquals(new double[]{5, 6, 7}, buffer.getSamples(0, 3, ZERO), 0);
        BaseChannel channel = new BaseChannel(new ChannelInfo(1, 100, Channel.Polarity.Unipolar, "", "", "", new app.device.SignalType("DEM"), 0, 1), null, 0L, true);
        assertEquals(1000.0, channel.getMaxValue(0L, 0L), 0);
        assertEquals(-1000.0, channel.getMinValue(0L, 0L), 0);
    }
}
