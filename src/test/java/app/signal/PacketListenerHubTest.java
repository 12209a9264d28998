/*
 * Checks that the PacketListenerHub singleton stores every dispatched blob and also hands it to
 * registered listeners, and that clearBlobs empties the store.
 */
package app.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import device.packet.BinaryLargeObjectPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PacketListenerHubTest {
    @Test
    public void blobsAreStoredAndPassedToListeners() {
        PacketListenerHub hub = PacketListenerHub.instance;
        // The singleton may still hold blobs from earlier tests, so the store is emptied first.
        hub.clearBlobs();
        ArrayList<PacketListenerHub.Blob> heard = new ArrayList<>();
        PacketListenerHub.BlobListener listener = heard::add;
        hub.addListener(listener);

        hub.dispatchBlob(new BinaryLargeObjectPacket(42L, new byte[]{1, 2}));
        assertEquals(1, heard.size());
        assertEquals(42L, heard.get(0).getTimestamp());
        assertArrayEquals(new byte[]{1, 2}, heard.get(0).getData());

        hub.removeListener(listener);
        hub.dispatchBlob(new BinaryLargeObjectPacket(43L, new byte[0]));
        assertEquals(1, heard.size());
        // The removed listener heard only the first blob, yet the hub stored both of them.
        assertEquals(2, hub.getBlobs().size());
        hub.clearBlobs();
        assertEquals(0, hub.getBlobs().size());
    }
}
