/*
 * Checks the ADC packet parser against 40-byte little-endian packets made by a helper, which fills
 * in a checksum over the bytes after the checksum field. A two-packet stream with one stray
 * leading byte is fed in two uneven parts. A packet with a corrupted value is fed ahead of a good
 * one. A linear conversion is round-tripped through its byte form.
 */
package nortavan.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.sensor.LinearConversion;
import app.sensor.PacketHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AdcPacketParserTest {

    /** One 40-byte ADC packet: marker 0xBADE, checksum, timestamp, fourteen 16-bit values. */
    private static byte[] adcPacket(long timestamp, int firstValue) {
        // The packet is 2 marker bytes, 2 checksum bytes, 8 timestamp bytes and 14 × 2 value
        // bytes, 40 in all.
        ByteBuffer buffer = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 0xBADE).putShort((short) 0).putLong(timestamp);
        for (int i = 0; i < 14; i++) {
            buffer.putShort((short) (firstValue + i));
        }
        byte[] data = buffer.array();
        int checksum = PacketHeader.COMPANION.checksum(data, 4, 36);
        // The checksum is stored low byte first at offsets 2 and 3, after it has been computed, so
        // the zero written there earlier is only a placeholder.
        data[2] = (byte) checksum;
        data[3] = (byte) (checksum >> 8);
        return data;
    }

    @Test
    public void adcStreamIsParsedAndScaled() {
        byte[] first = adcPacket(250L, 100);
        byte[] second = adcPacket(251L, -3000);
        // The stream is 1 stray byte plus 2 × 40 packet bytes, 81 in all.
        ByteBuffer stream = ByteBuffer.allocate(81);
        stream.put((byte) 0x7F).put(first).put(second); // one stray byte before the first packet
        byte[] bytes = stream.array();

        AdcPacketParser parser = new AdcPacketParser();
        // The first 30 bytes hold the stray byte and only 29 bytes of the first packet, so the
        // first call returns nothing. The next 51 bytes finish that packet and carry all of the
        // second, so the parser must keep partial bytes between calls.
        PacketHeader[] part1 = parser.parse(bytes, 0, 30);
        PacketHeader[] part2 = parser.parse(bytes, 30, 51);
        assertEquals(0, part1.length);
        assertEquals(2, part2.length);
        assertEquals(250L, part2[0].getTimestamp());
        // the fourteen values in wire order
        assertEquals(100, part2[0].getFlags());
        // The values run from firstValue to firstValue + 13, so the second value is 101 and the
        // fourteenth is 113.
        assertEquals(101, part2[0].getSequence());
        assertEquals(113, part2[0].getTail());
        assertEquals(251L, part2[1].getTimestamp());
        assertEquals(-3000, part2[1].getFlags());

        // the channel's conversion y = scale * x - offset, as sent to and read back from the service
        LinearConversion conversion = new LinearConversion(new LinearConversion(2, 1).toBytes());
        assertEquals(5.0, conversion.convert(3), 0);
        assertArrayEquals(new LinearConversion(2, 1).toBytes(), conversion.toBytes());
    }

    @Test
    public void packetWithBadChecksumIsSkipped() {
        byte[] bad = adcPacket(1L, 0);
        // Byte 20 lies in the value area, which starts at offset 12, so the stored checksum no
        // longer matches.
        bad[20] ^= 1;
        byte[] good = adcPacket(2L, 0);
        byte[] bytes = ByteBuffer.allocate(80).put(bad).put(good).array();
        PacketHeader[] packets = new AdcPacketParser().parse(bytes, 0, bytes.length);
        assertEquals(1, packets.length);
        assertEquals(2L, packets[0].getTimestamp());
    }
}
