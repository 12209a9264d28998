package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void readersAreLittleEndianWithTheirSign() {
        byte[] data = {(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0x01, 0, 0, 0};
        assertEquals(-2, ByteUtils.readInt8(data, 0));
        assertEquals(0xFE, ByteUtils.readUInt8(data, 0));
        assertEquals(-2, ByteUtils.readInt16(data, 0));
        assertEquals(0xFFFE, ByteUtils.readUInt16(data, 0));
        assertEquals(-2, ByteUtils.readInt24(data, 0));
        assertEquals(0xFFFFFE, ByteUtils.readUInt24(data, 0));
        assertEquals(0x80FFFFFE, ByteUtils.readInt32(data, 0));
        assertEquals(0x80FFFFFEL, ByteUtils.readUInt32(data, 0));
        assertEquals(0x180FFFFFEL, ByteUtils.readLong(data, 0));

        byte[] out = new byte[5];
        ByteUtils.writeUInt8(out, 0, 0xAB);
        ByteUtils.writeUInt32(out, 1, 0x12345678);
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x78, 0x56, 0x34, 0x12}, out);
        assertEquals(-300, ByteUtils.readInt16(ByteUtils.toShortBytes(-300), 0));
        assertEquals(4, ByteUtils.positiveMod(-2, 6));
        // The ring's oldest byte is at position mod its length.
        assertArrayEquals(new byte[]{3, 1, 2}, ByteUtils.unwrapRing(new byte[]{1, 2, 3}, 5));
    }

    @Test
    public void fixedLengthStringsArePaddedCutAndReadToTheirZero() {
        byte[] field = ByteUtils.toFixedLengthBytes("bob", StandardCharsets.US_ASCII, 5);
        assertArrayEquals(new byte[]{'b', 'o', 'b', 0, 0}, field);
        assertArrayEquals(new byte[]{'a', 'b'}, ByteUtils.encodePadded("abc", StandardCharsets.US_ASCII, 2));
        assertEquals("bob", ByteUtils.readString(field, StandardCharsets.US_ASCII, 0, 5));
        assertEquals("bo", ByteUtils.readString(field, StandardCharsets.US_ASCII, 0, 2));

        ByteBuffer buffer = ByteBuffer.wrap(ByteUtils.encodeString("µV"));
        assertEquals("µV", ByteUtils.readString(buffer));
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void consoleSecretIsKeptPerAddress() {
        Context context = ApplicationProvider.getApplicationContext();
        ByteUtils.saveNick(context, "1234", "00:11:22:33:44:55");
        ByteUtils.saveCredentials(context, "hash", "66:77:88:99:AA:BB");
        assertEquals("1234", ByteUtils.deviceHash(context, "00:11:22:33:44:55"));
        assertEquals("hash", ByteUtils.getTokenForAddress(context, "66:77:88:99:AA:BB"));
        assertEquals("", ByteUtils.deviceHash(context, "01:02:03:04:05:06"));
    }

    @Test
    public void appLogLinesGoToADatedFileInTheLogDirectory() throws Exception {
        AppLog.instance.info("first");
        AppLog.debug("second");

        File[] files = AppLog.Companion.getLogDirectory().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{4}-\\d{2}-\\d{2}\\.log"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(2, lines.size());
        // The debug browser's trim drops the first 26 characters: the time and the level.
        assertEquals("first", lines.get(0).substring(26));
        assertEquals("second", lines.get(1).substring(26));
        assertTrue(lines.get(0).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} I first"));
    }
}
