package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import device.packet.RangePacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Test
    public void sessionParsersFeedTheQueuesUntilCleared() {
        SessionManager sessions = SessionManager.instance;
        MessageQueues queues = MessageQueues.instance;
        sessions.prepare();
        byte[] bytes = new RangePacket(5L, 1, 2).serialize();
        sessions.getDataParser().feed(bytes, 0, bytes.length);
        sessions.getCmdParser().feed(bytes, 0, bytes.length);

        assertTrue(queues.getDataQueue().peek() instanceof RangePacket);
        assertEquals(1, queues.getCommandQueue().size());
        assertEquals(1, sessions.getDataParser().getChannelCounts().length);

        sessions.clear();
        assertNull(sessions.getDataParser());
        assertNull(sessions.getCmdParser());
        assertTrue(queues.getDataQueue().isEmpty());
        assertTrue(queues.getCommandQueue().isEmpty());
    }
}
