package app.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.device.DeviceFileRequest;
import app.device.FileTransfer;
import app.protocol.AuthenticateCommand;
import app.signal.FileTransferCache.FileState.TransitState;

import device.packet.FilePacket;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Files fetched from and uploaded to the recorder in chunks, the way CommandPacketManager and
 * CommandManager feed the cache and the screens wait on it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferCacheTest {
    private final FileTransferCache cache = FileTransferCache.instance;
    private final byte[] data = new byte[500];
    private byte[][] received;
    private String[] failed;
    private TransitState[] finished;

    private final DeviceFileRequest.FileListener listener = new DeviceFileRequest.FileListener() {
        @Override
        public void onFilesReceived(String[] filenames, byte[][] fileContents) {
            received = fileContents;
        }

        @Override
        public void onFilesFailed(String[] filenames) {
            failed = filenames;
        }
    };

    private final FileTransfer.Callback callback = new FileTransfer.Callback() {
        @Override
        public void onTransferStarted(String[] filenames) {
        }

        @Override
        public void onTransferFinished(String[] filenames, TransitState[] transitStates, boolean saved) {
            finished = transitStates;
        }
    };

    @Before
    public void setUp() {
        cache.flushAll();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the recorder sends: chunks numbered from 0, then an empty one. */
    private void sendFile(String name, byte[] bytes) {
        int id = 0;
        for (int p = 0; p < bytes.length; p += 200) {
            cache.writeChunk(new FilePacket(name, id++, Arrays.copyOfRange(bytes, p, Math.min(p + 200, bytes.length))));
        }
        cache.writeChunk(new FilePacket(name, id, new byte[0]));
    }

    @Test
    public void fetchesAFileInChunks() {
        new DeviceFileRequest(new String[]{"SETUP.INI"}, listener).start();
        cache.writeChunk(new FilePacket("SETUP.INI", 0, Arrays.copyOf(data, 100)));
        idle(500);
        assertNull(received);
        sendFile("SETUP.INI", data);
        idle(500);
        assertArrayEquals(data, received[0]);
    }

    @Test
    public void uploadsAFileInChunks() {
        cache.uploadFile(data, "PATINF.NPF");
        new FileTransfer(new String[]{"PATINF.NPF"}, callback, true).start();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        int chunks = 0;
        Object next;
        while ((next = cache.getChunkQueue().poll()) != null) {
            AuthenticateCommand chunk = (AuthenticateCommand) next;
            assertEquals(chunks++, chunk.chunkIndex);
            assertTrue(chunk.data.length <= AuthenticateCommand.maxChunkSize);
            written.write(chunk.data, 0, chunk.data.length);
            idle(500);
            // the recorder confirms each chunk; the empty last one ends the file
            assertNull(finished);
            cache.setPutFileResult(chunk.fileName, 0, chunk.data.length == 0);
        }
        idle(500);
        assertArrayEquals(data, written.toByteArray());
        assertArrayEquals(new TransitState[]{TransitState.Done}, finished);
        // the uploaded file is cached, so asking for it again needs no recorder
        assertArrayEquals(data, cache.readFile("PATINF.NPF"));
        cache.requestFile(null, "PATINF.NPF");
        assertEquals(TransitState.Done, cache.getIncomingState("PATINF.NPF").getState());
    }

    @Test
    public void failuresAndTimeouts() {
        // a refused file's content is null
        new DeviceFileRequest(new String[]{"BIOCAL.GZ", "DEVICE.INI"}, listener).start();
        cache.setFileTransferFailed("BIOCAL.GZ", 2);
        sendFile("DEVICE.INI", data);
        idle(500);
        assertNull(received[0]);
        assertArrayEquals(data, received[1]);

        // a rejected chunk fails the upload, and later results do not undo that
        cache.uploadFile(data, "SETUP.INI");
        cache.setPutFileResult("SETUP.INI", 5, false);
        cache.setPutFileResult("SETUP.INI", 0, true);
        new FileTransfer(new String[]{"SETUP.INI"}, callback, false).start();
        idle(500);
        assertArrayEquals(new TransitState[]{TransitState.Failed}, finished);

        // a recorder that never answers: after the time-out the file is still Requested
        finished = null;
        received = null;
        cache.uploadFile(data, "RECTEMP.GZ");
        new FileTransfer(new String[]{"RECTEMP.GZ"}, callback, false).start();
        new DeviceFileRequest(new String[]{"SENSORS.GZ"}, listener).start();
        idle(29000);
        assertNull(finished);
        idle(2000);
        assertArrayEquals(new TransitState[]{TransitState.Requested}, finished);
        assertNull(received); // nothing came: the request failed
        assertArrayEquals(new String[]{"SENSORS.GZ"}, failed);

        // a name that leaves the cache directory is not written
        sendFile("../escape", data);
        assertEquals(TransitState.NotStarted, cache.getIncomingState("../escape").getState());
    }
}
