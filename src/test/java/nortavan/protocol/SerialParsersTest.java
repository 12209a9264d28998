/*
 * Checks four serial parsers that take bytes through write and queue typed samples. They are a
 * five-byte frame parser that emits one group per twenty-five frames, a six-byte frame parser with
 * a two-byte sum, a tab-separated text parser and a semicolon-separated line parser. Each gets a
 * source id in its constructor and a timestamp through setTimestamp. The tests check where both
 * values end up and that partial input is held until it is complete.
 */
package nortavan.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class SerialParsersTest {
    private final LinkedBlockingQueue<Object> out = new LinkedBlockingQueue<>();

    private static void write(DataSink sink, String text) {
        // US-ASCII gives one byte per character, so write receives exactly the characters of the
        // text.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        sink.write(bytes, 0, bytes.length);
    }

    /** A 5-byte frame: status byte (bit 7 always set, bit 0 on the first frame), two bytes, value, sum. */
    private static void frame(ByteArrayOutputStream stream, boolean first, int value) {
        int[] bytes = {0x80 | (first ? 1 : 0), 0x10, 0x20, value};
        for (int b : bytes) {
            stream.write(b);
        }
        // The last byte is the low byte of the sum of the other four. The first group frame with
        // value 2 gives 0x81 + 0x10 + 0x20 + 2 = 0xB3.
        stream.write((bytes[0] + bytes[1] + bytes[2] + bytes[3]) & 0xFF);
    }

    @Test
    public void frameSyncParserGroupsTwentyFiveFrames() {
        FrameSyncParser parser = new FrameSyncParser(out, 3);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x55); // out of sync at the start
        frame(stream, false, 9); // before the first group start: dropped
        // The values sit in the first three frames of the group: 2 and 5 make a pulse rate of 2 ×
        // 128 + 5 = 261, and 72 is the SpO2.
        int[] values = {2, 5, 72};
        for (int i = 0; i < 25; i++) {
            frame(stream, i == 0, i < values.length ? values[i] : 0);
        }
        byte[] bytes = stream.toByteArray();
        parser.setTimestamp(1000L);
        // Byte 30 is the stray byte, the dropped frame and four group frames (1 + 5 + 20 = 26
        // bytes) plus 4 bytes of the fifth frame. The split therefore lands inside a frame.
        parser.write(bytes, 0, 30);
        parser.write(bytes, 30, bytes.length - 30);

        FrameSyncParser.FrameGroup group = (FrameSyncParser.FrameGroup) out.poll();
        assertEquals(1000L, group.getTimestamp());
        assertEquals(3, group.getSourceId());
        assertEquals(2 * 128 + 5, group.getPulseRate());
        assertEquals(72, group.getSpo2());
        // The dropped lone frame must not start a second group.
        assertNull(out.poll());

        // A false checksum match on a frame without bit 7 loses no byte: 01+02+03+7B is 0x81, the
        // first byte of the group that follows.
        parser = new FrameSyncParser(out, 3);
        stream.reset();
        for (int b : new int[]{0x55, 0x01, 0x02, 0x03, 0x7B}) {
            stream.write(b);
        }
        for (int i = 0; i < 25; i++) {
            frame(stream, i == 0, i < values.length ? values[i] : 0);
        }
        bytes = stream.toByteArray();
        parser.write(bytes, 0, bytes.length);
        // The group must still come out complete, so all 25 frames were found.
        assertEquals(72, ((FrameSyncParser.FrameGroup) out.poll()).getSpo2());
    }

    @Test
    public void nortavanFramesBecomeSamples() {
        NortavanFrameParser parser = new NortavanFrameParser(out, 2);
        // Each message becomes FF, an id byte, a type byte, a value and a two-byte sum of type and
        // value, high byte first. For example 0xF0 + 40 = 0x0118 gives 01 18.
        int[][] messages = {{0xAB, 0xF0, 40}, {0x00, 0xF1, 12}, {0xAB, 0xF0, 41}};
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x13); // out of sync at the start
        for (int[] m : messages) {
            int sum = m[1] + m[2];
            for (int b : new int[]{0xFF, m[0], m[1], m[2], sum >> 8, sum & 0xFF}) {
                stream.write(b);
            }
        }
        byte[] bytes = stream.toByteArray();
        parser.setTimestamp(5000L);
        parser.write(bytes, 0, bytes.length);

        NortavanFrameParser.NortavanSample etco2 = (NortavanFrameParser.NortavanSample) out.poll();
        assertEquals(NortavanFrameParser.NortavanSample.MessageType.Etco2, etco2.getType());
        // 4.0 kPa × 7.5006 is 30.002, and it is expected as the whole number 30.
        assertEquals(30, etco2.getValue()); // 40 kPa/10 in mmHg
        assertEquals(5000L, etco2.getTimestamp());
        assertEquals(2, etco2.getDeviceId());
        NortavanFrameParser.NortavanSample rate = (NortavanFrameParser.NortavanSample) out.poll();
        assertEquals(NortavanFrameParser.NortavanSample.MessageType.RespirationRate, rate.getType());
        assertEquals(12, rate.getValue());
        // the time stamp goes with the first message of each id only
        assertEquals(-1L, ((NortavanFrameParser.NortavanSample) out.poll()).getTimestamp());
    }

    @Test
    public void sentecLinesBecomeSamplesInMmHg() {
        SentecTextParser parser = new SentecTextParser(out, 1);
        write(parser, "***SENTEC DIGITAL MONITOR ON-LINE DATA***\r\n");
        write(parser, "Date&Time\tIndex\tPCO2[kPa]:\tStatus\tFlags\r\n");
        // The T[C] field on this line is where the sample's temperature of 42.0 comes from.
        write(parser, "Sensor\tV-Sign\tOK\tT[C]42.0\r\n");
        parser.setTimestamp(777L);
        // This line has no CR LF yet, so nothing may be queued until the rest arrives.
        write(parser, "2024-01-02 03:04:05\t12\t5.0\t3\t");
        assertNull(out.poll()); // waits for the end of the line
        write(parser, "1\r\n");

        SentecTextParser.SentecSample sample = (SentecTextParser.SentecSample) out.poll();
        assertEquals(777L, sample.getTimestamp());
        assertEquals(12, sample.index);
        // 5.0 kPa is converted at 7.50061683 mmHg per kPa.
        assertEquals(5.0 * 7.50061683, sample.co2, 1e-9);
        assertEquals(1, sample.status);
        assertEquals(42.0, sample.temperature, 0);
        java.util.Calendar expected = java.util.Calendar.getInstance();
        expected.clear();
        expected.set(2024, 0, 2, 3, 4, 5);
        // clear() zeroes the milliseconds, and the Calendar month 0 is January. The sample's own
        // field holds that local time in microseconds, apart from the 777 given through
        // setTimestamp.
        assertEquals(expected.getTimeInMillis() * 1000, sample.timestamp);
        assertNull(out.poll());
    }

    @Test
    public void textLinesBecomeSamples() {
        TextLineParser parser = new TextLineParser(out, 4);
        parser.setTimestamp(42L);
        // 01:00:05 is 3600 + 5 = 3605 seconds, 3605 × 10^6 microseconds. The power value 97.9 is
        // expected as 97.
        write(parser, "01:00:05;CO2: 4.2 %;Temp: 36.5 C;Power: 97.9 mW;SpO2: 97 %;Pulse: 61 bpm;Other: 1 x\n");
        write(parser, "garbage\n");

        TextLineParser.Sample sample = (TextLineParser.Sample) out.poll();
        assertEquals(42L, sample.getTimestamp());
        assertEquals(4, sample.getSourceId());
        assertEquals(3605L * 1000000L, sample.elapsedMicros);
        assertEquals(4.2, sample.co2, 0);
        assertEquals(36.5, sample.temperature, 0);
        assertEquals(97, sample.power);
        assertEquals(97, sample.spo2);
        assertEquals(61, sample.pulse);
        // Even the garbage line yields a sample with every field at -1, including the timestamp,
        // since the timestamp set once goes only to the first sample.
        TextLineParser.Sample empty = (TextLineParser.Sample) out.poll();
        assertEquals(-1L, empty.getTimestamp());
        assertEquals(-1L, empty.elapsedMicros);
        assertEquals(-1, empty.pulse);
    }
}
