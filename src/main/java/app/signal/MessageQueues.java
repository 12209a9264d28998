/*
 * Holds five unbounded queues for events, commands, data, acks and control messages in static
 * fields, handed out by getters so every producer and consumer works on the same objects. clearAll
 * empties all five at once and drops pending items, while the queue objects themselves are never
 * replaced.
 */
package app.signal;

import java.util.concurrent.LinkedBlockingQueue;

public final class MessageQueues {
    public static final MessageQueues instance = new MessageQueues();

    /**
     * Created without a capacity, so offer and put never fail or wait for lack of space.
     */
    private static final LinkedBlockingQueue eventQueue = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue commandQueue = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue dataQueue = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue ackQueue = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue controlQueue = new LinkedBlockingQueue<>();

    private MessageQueues() { }

    public final void clearAll() {
        this.ackQueue.clear();
        this.controlQueue.clear();
        this.commandQueue.clear();
        this.eventQueue.clear();
        this.dataQueue.clear();
    }

    public final LinkedBlockingQueue getCommandQueue() {
        return this.commandQueue;
    }

    public final LinkedBlockingQueue getEventQueue() {
        return this.eventQueue;
    }

    public final LinkedBlockingQueue getDataQueue() {
        return this.dataQueue;
    }

    public final LinkedBlockingQueue getControlQueue() {
        return this.controlQueue;
    }

    public final LinkedBlockingQueue getAckQueue() {
        return this.ackQueue;
    }
}
