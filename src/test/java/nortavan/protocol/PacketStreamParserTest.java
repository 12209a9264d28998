/*
 * Exercises the device packet stream parser. Each frame is a header checksum byte, a two-byte
 * payload checksum, a type byte, a two-byte little-endian size and the payload. Packets come from
 * their own serialize methods or from the frame helper, are fed whole or one byte at a time, and
 * are read back in order from a queue whose poll never blocks. The failure tests feed a bad
 * header, a bad payload checksum, an oversize payload and a short layout, each ahead of a good
 * packet. getResyncs counts the recoveries, and an interrupt set before feeding must survive the
 * feed.
 */
package nortavan.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import device.packet.BinaryLargeObjectPacket;
import device.packet.ChannelDataPacket;
import device.packet.ChannelInfoPacket;
import device.packet.ChannelMapping;
import device.packet.ChannelQualityPacket;
import device.packet.ChannelReferencesPacket;
import device.packet.CommandResultPacket;
import device.packet.ConnectedPacket;
import device.packet.DeviceConfig;
import device.packet.DeviceStatePacket;
import device.packet.DisconnectedPacket;
import device.packet.EventPacket;
import device.packet.FileHeaderPacket;
import device.packet.FilePacket;
import device.packet.KeyframePacket;
import device.packet.LoginPromptPacket;
import device.packet.PasswordChallengePacket;
import device.packet.PinChallengePacket;
import device.packet.RangePacket;
import device.packet.RecordIdPacket;
import device.packet.StudyQualityPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class PacketStreamParserTest {
    private final LinkedBlockingQueue<Object> out = new LinkedBlockingQueue<>();
    private final PacketStreamParser parser = new PacketStreamParser(out, "TEST");

    /** Frames a payload the way the device does: header checksum, payload checksum, type, size. */
    private static byte[] frame(int type, byte[] payload) {
        // The framing adds six bytes: one header checksum, two payload checksum, one type and two
        // size.
        byte[] data = new byte[payload.length + 6];
        // Writing starts at offset 3, so type, size and payload go in first and bytes 0 to 2 stay
        // free for the checksums computed from them.
        PacketBuffer w = new PacketBuffer(data, 3, data.length);
        w.writeByte((byte) type);
        w.writeShort((short) payload.length);
        w.writeBytes(payload);
        // Bytes 0 to 2 are still zero here, so summing the whole array counts only type, size and
        // payload on top of the checksum's own starting value.
        int sum = w.checksum(0, data.length);
        w.setPosition(1);
        // The payload checksum is stored low byte first at offsets 1 and 2; for example 0x01A7
        // becomes A7 01.
        w.writeShort((short) sum);
        // The header checksum covers the payload checksum, so it has to be computed last.
        data[0] = (byte) PacketBuffer.headerChecksum(sum, type, payload.length);
        return data;
    }

    private void feed(byte[] bytes) {
        parser.feed(bytes, 0, bytes.length);
    }

    @Test
    public void packetHasTheDocumentedFrame() {
        // checksums: 0xA5 + type + size bytes + payload = 0x01A7; 0x5A + 01 A7 + FD + 00 02 = 0x01
        byte[] expected = {0x01, (byte) 0xA7, 0x01, (byte) 0xFD, 0x02, 0x00, 0x01, 0x02};
        // The class serializer and the helper must agree byte for byte, with the two channels as
        // the payload.
        assertArrayEquals(expected, new ConnectedPacket(1, 2).serialize());
        assertArrayEquals(expected, frame(0xFD, new byte[]{1, 2}));
        feed(expected);
        ConnectedPacket packet = (ConnectedPacket) out.poll();
        assertEquals(1, packet.firstChannel);
        assertEquals(2, packet.lastChannel);
    }

    @Test
    public void everyPacketKindIsFramedAndParsedBack() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The types given only as raw codes are checked below as classes: 0xA5 a keyframe, 0xF9
        // study quality, 0xF8 an event, 0xF7 a record id and 0xED channel references.
        byte[][] packets = {
                new FileHeaderPacket(1, 2, 3, "A1 recorder").serialize(),
                frame(0xA5, new byte[8]),
                new ChannelDataPacket(1000L, 7, new byte[]{(byte) 0xFE, (byte) 0xFF, 0x10, 0x00}).serialize(),
                new ChannelInfoPacket(7, 1, 1, 0, 0L, 1L, 400L, 200, 0, "uV", "Chan7", "C3", "EEG-C3").serialize(),
                new DisconnectedPacket(3, 4).serialize(),
                new RangePacket(123456789012L, 2, 5).serialize(),
                new ChannelQualityPacket(new ChannelMapping[]{new ChannelMapping(7, 90), new ChannelMapping(8, 10)}).serialize(),
                frame(0xF9, new byte[]{1, 2, 3}),
                frame(0xF8, new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 2, 3, 4, 'h', 'i', 0}),
                frame(0xF7, "0123".getBytes(StandardCharsets.US_ASCII)),
                new FilePacket("DEVICE.INI", 9, new byte[]{'a', '=', '1'}).serialize(),
                new CommandResultPacket(5, 17, 251).serialize(),
                new DeviceStatePacket(4, 123456L, 2, 3, 99L, 8, "Bedroom A1", 1).serialize(),
                new DeviceConfig("COM1", 40, 10, "TalroRex.Nonin3150Oximeter", "Oximeter").serialize(),
                new LoginPromptPacket().serialize(),
                new PasswordChallengePacket(new byte[32]).serialize(),
                new PinChallengePacket(new byte[32]).serialize(),
                new BinaryLargeObjectPacket(77L, new byte[]{9, 8}).serialize(),
                frame(0xED, new byte[]{7, 1, 8, 1}),
        };
        for (byte[] packet : packets) {
            stream.write(packet, 0, packet.length);
        }
        // one byte at a time: every header and payload spans several feeds
        for (byte b : stream.toByteArray()) {
            parser.feed(new byte[]{b}, 0, 1);
        }

        // The polls follow the write order, and any packet missing or out of place fails with a
        // ClassCastException.
        FileHeaderPacket header = (FileHeaderPacket) out.poll();
        assertEquals(3, header.patch);
        assertEquals("A1 recorder", header.name);
        assertTrue(out.poll() instanceof KeyframePacket);
        ChannelDataPacket data = (ChannelDataPacket) out.poll();
        assertEquals(1000L, data.totalCount);
        // The four bytes read as two signed little-endian 16-bit samples: FE FF is -2 and 10 00 is
        // 16.
        assertArrayEquals(new int[]{-2, 16}, data.getIntSamples(1));
        ChannelInfoPacket info = (ChannelInfoPacket) out.poll();
        assertEquals(200, info.getSampleRate());
        assertEquals(400L, info.scaleNom);
        // The string fields are joined so that one assertion checks all four and their order.
        assertEquals("uV|Chan7|C3|EEG-C3", info.unit + "|" + info.name + "|" + info.label + "|" + info.signalType);
        assertEquals(4, ((DisconnectedPacket) out.poll()).lastChannel);
        RangePacket range = (RangePacket) out.poll();
        assertEquals(123456789012L, range.getTimestamp());
        assertEquals(5, range.lastChannel);
        ChannelQualityPacket quality = (ChannelQualityPacket) out.poll();
        assertEquals(10, quality.channelQualities[1].quality);
        assertTrue(out.poll() instanceof StudyQualityPacket);
        // The payload is an eight-byte little-endian timestamp of 1, three bytes 2, 3 and 4, then
        // the zero-terminated text "hi".
        EventPacket event = (EventPacket) out.poll();
        assertEquals(1L, event.timestamp);
        assertEquals("hi", event.message);
        assertTrue(out.poll() instanceof RecordIdPacket);
        FilePacket file = (FilePacket) out.poll();
        assertEquals("DEVICE.INI", file.fileName);
        assertArrayEquals(new byte[]{'a', '=', '1'}, file.fileData);
        CommandResultPacket result = (CommandResultPacket) out.poll();
        assertEquals(17, result.key);
        assertEquals(251, result.detail);
        DeviceStatePacket state = (DeviceStatePacket) out.poll();
        assertEquals("Bedroom A1", state.name);
        assertEquals(1, state.batteryLevel);
        DeviceConfig port = (DeviceConfig) out.poll();
        assertEquals("COM1|40|10|TalroRex.Nonin3150Oximeter|Oximeter",
                port.name + "|" + port.channelId + "|" + port.dataType + "|" + port.deviceType + "|" + port.sensorType);
        assertTrue(out.poll() instanceof LoginPromptPacket);
        assertEquals(32, ((PasswordChallengePacket) out.poll()).challenge.length);
        // 239 is 0xEF.
        assertEquals(239, ((PinChallengePacket) out.poll()).getPacketType());
        assertArrayEquals(new byte[]{9, 8}, ((BinaryLargeObjectPacket) out.poll()).data);
        assertTrue(out.poll() instanceof ChannelReferencesPacket);
        // A null here shows the byte-by-byte feed produced no extra packets, and no resync was
        // needed.
        assertNull(out.poll());
        assertEquals(0, parser.getResyncs());
    }

    @Test
    public void parserResyncsAfterBadHeader() {
        byte[] packet = new ConnectedPacket(1, 2).serialize();
        byte[] corrupt = new DisconnectedPacket(7, 9).serialize();
        // Flipping bit 6 of the header checksum byte spoils the header. Together with the two junk
        // bytes fed before it, the whole disconnected packet should be lost.
        corrupt[0] ^= 0x40;
        feed(new byte[]{0x33, 0x00});
        feed(corrupt);
        feed(packet);
        assertEquals(2, ((ConnectedPacket) out.poll()).lastChannel);
        assertNull(out.poll());
        assertTrue(parser.getResyncs() > 0);
    }

    @Test
    public void anInterruptWhileQueueingStopsTheFeed() {
        // Thread.interrupted below checks the flag and clears it, so later tests on this runner
        // thread start uninterrupted.
        Thread.currentThread().interrupt(); // the pump is being stopped
        feed(new ConnectedPacket(1, 2).serialize());
        assertTrue(Thread.interrupted());
    }

    @Test
    public void packetOverItsTypesSizeLimitIsSkipped() {
        // a 33-byte challenge (limit 32) with valid checksums, then a good packet
        feed(frame(0xF0, new byte[33]));
        // The good packet after the oversize one must still be parsed, and the skip counts as a
        // resync.
        feed(new DisconnectedPacket(5, 6).serialize());
        assertEquals(5, ((DisconnectedPacket) out.poll()).firstChannel);
        assertNull(out.poll());
        assertTrue(parser.getResyncs() > 0);
    }

    @Test
    public void packetWithBadPayloadChecksumIsDropped() {
        byte[] packet = new CommandResultPacket(5, 1, 0).serialize();
        byte[] corrupt = packet.clone();
        // Byte 8 lies in the payload, which starts at offset 6, so the header stays valid and only
        // the payload checksum fails.
        corrupt[8] ^= 1;
        feed(corrupt);
        feed(packet);
        assertEquals(1, ((CommandResultPacket) out.poll()).key);
        assertNull(out.poll());
    }

    @Test
    public void packetThatDoesNotFillItsLayoutIsDropped() {
        // an event whose message ends before the payload does
        feed(frame(0xF8, new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 2, 3, 4, 'h', 0, 'x'}));
        // a packet without payload at the very end of a feed comes out at once
        feed(new LoginPromptPacket().serialize());
        // The event whose text ends early yields nothing; only the login prompt comes out.
        assertTrue(out.poll() instanceof LoginPromptPacket);
        assertNull(out.poll());
    }

    @Test
    public void unsignedTwentyFourBitDataScalesToItsFullRange() {
        // Each sample is three bytes. FF FF FF is the top of the unsigned 24-bit range and is
        // expected at 2.0. 00 00 80, read low byte first, is 0x800000, half that range, and is
        // expected at 1.0 within 1e-6.
        ChannelDataPacket data = new ChannelDataPacket(0L, 1, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0x80});
        double[] scaled = data.getScaledSamples(8, 0L, 1L, 2L);
        assertEquals(2.0, scaled[0], 1e-9);
        assertEquals(1.0, scaled[1], 1e-6);
    }
}
