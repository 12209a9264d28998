/*
 * Checks console packet framing. It covers the header bytes of a packet built by createPacket, and
 * reassembly from feeds split inside the header after a stray byte. It also checks that a
 * corrupted frame queues nothing while the good frame after it still comes through, and that a raw
 * buffer one byte short is refused.
 */
package nortavan.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.sensor.Packet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class BinaryFrameParserTest {
    private final LinkedBlockingQueue<Object> out = new LinkedBlockingQueue<>();
    private final BinaryFrameParser parser = new BinaryFrameParser(out);

    private static byte[] statusRequest() throws Exception {
        JSONObject body = new JSONObject().put("key", "adc_channelinfo");
        // Kind 14 carries a JSON body, plus the two credentials whose hashes the header holds.
        return Packet.companion.createPacket(14, body, "user", "secret").getRawBytes();
    }

    @Test
    public void consolePacketIsFramedAndParsedBack() throws Exception {
        byte[] raw = statusRequest();
        // header: version 1, kind, subtype 0, flag 0xFF, then the two hashes
        assertEquals(1, raw[4]);
        assertEquals(14, raw[5]);
        assertEquals((byte) 0xFF, raw[7]);
        // Offset 8, right after the eight fixed header bytes, holds the first credential hashed as
        // hashPassword does it.
        assertEquals(Packet.companion.hashPassword("user"), app.device.ByteUtils.readInt32(raw, 8));

        // split over two feeds, after a stray byte
        parser.feed(new byte[]{0x42}, 0, 1);
        // A split at byte 10 cuts through the header, so the parser has to buffer across feeds.
        parser.feed(raw, 0, 10);
        parser.feed(raw, 10, raw.length - 10);
        // poll does not wait, so the packet must already be queued when the last feed returns.
        Packet packet = (Packet) out.poll();
        assertEquals(14, packet.getKind());
        assertEquals(0xFF, packet.getFlag());
        assertEquals("adc_channelinfo", new JSONObject(new String(packet.getPayload(), "UTF-8")).getString("key"));
        // the hashes come through unchanged, so the frame re-serializes to the same bytes
        assertArrayEquals(raw, packet.getRawBytes());
        assertArrayEquals(raw, new Packet(raw).getRawBytes());
    }

    @Test
    public void packetWithBadPayloadCrcIsDropped() throws Exception {
        byte[] raw = statusRequest();
        byte[] bad = raw.clone();
        // Flipping a bit in the last byte leaves the header intact, so only the payload check can
        // reject this frame.
        bad[bad.length - 1] ^= 1;
        parser.feed(bad, 0, bad.length);
        assertNull(out.poll());
        parser.feed(raw, 0, raw.length);
        assertEquals(14, ((Packet) out.poll()).getKind());
    }

    @Test(expected = InvalidParameterException.class)
    public void rawPacketWithWrongLengthIsRejected() throws Exception {
        byte[] raw = statusRequest();
        // Cutting off the last byte must make the Packet constructor throw rather than build a
        // packet.
        new Packet(Arrays.copyOf(raw, raw.length - 1));
    }
}
