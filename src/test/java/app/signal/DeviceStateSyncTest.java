/*
 * Checks the shared DeviceStateSync singleton. Listeners get each state packet once, the device
 * clock follows packets from the command stream, and a removed listener hears nothing more. Packet
 * times are microseconds; the app's view is in milliseconds and is compared within a 1000 ms
 * margin.
 */
package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import device.packet.DeviceStatePacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateSyncTest {
    /**
     * The singleton keeps its listeners and last state beyond this test, so the test removes the
     * listener it adds.
     */
    private final DeviceStateSync sync = DeviceStateSync.instance;

    private static DeviceStatePacket state(long deviceTimeMicros) {
        return new DeviceStatePacket(1, deviceTimeMicros, 0, 0, 0L, 0, "", 0);
    }

    /** Device time in ms as the app sees it now. */
    private long deviceNow() {
        return sync.toLocalTime(System.currentTimeMillis());
    }

    @Test
    public void listenersGetEachStateOnceAndTimeFollowsTheCommandStream() {
        ArrayList<DeviceStatePacket> received = new ArrayList<>();
        DeviceStateSync.DeviceStateListener listener = received::add;
        sync.addListener(listener);

        // 7_000_000_000 µs is 7_000_000 ms, the value deviceNow is expected to report right after
        // this packet.
        DeviceStatePacket first = state(7_000_000_000L);
        sync.updateDeviceState(first, DeviceState.Source.Command);
        // The same packet object arriving again on the data stream adds no delivery, so the count
        // stays at 1.
        sync.updateDeviceState(first, DeviceState.Source.Data); // same packet on the other stream
        assertEquals(1, received.size());
        assertSame(first, sync.getLastDeviceState());
        assertFalse(sync.isStale());
        assertTrue(Math.abs(deviceNow() - 7_000_000L) < 1000);

        // Once set, the data stream does not move the device time; the command stream does.
        sync.updateDeviceState(state(9_000_000_000L), DeviceState.Source.Data);
        assertEquals(2, received.size());
        assertTrue(Math.abs(deviceNow() - 7_000_000L) < 1000);
        sync.updateDeviceState(state(11_000_000_000L), DeviceState.Source.Command);
        assertTrue(Math.abs(deviceNow() - 11_000_000L) < 1000);

        sync.removeListener(listener);
        sync.updateDeviceState(state(12_000_000_000L), DeviceState.Source.Command);
        // The listener count goes 1, 2, 3. The packet sent at 11_000_000_000 µs still reaches the
        // listener, but the one sent after removeListener does not.
        assertEquals(3, received.size());
    }
}
