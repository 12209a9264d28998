package app.signal;

import nortavan.protocol.PacketStreamParser;

/**
 * The packet parsers of one recorder session: the command stream's packets go to the command
 * queue and the data stream's to the data queue of MessageQueues. Both are null outside a session.
 */
public final class SessionManager {
    public static final SessionManager instance = new SessionManager();
    private volatile PacketStreamParser cmdParser;
    private volatile PacketStreamParser dataParser;

    private SessionManager() {
    }

    /** Starts a session with fresh parsers, so packet counts and resyncs start at zero. */
    public final synchronized void prepare() {
        MessageQueues queues = MessageQueues.instance;
        cmdParser = new PacketStreamParser(queues.getCommandQueue(), "CMD");
        dataParser = new PacketStreamParser(queues.getDataQueue(), "DATA");
    }

    /** Ends the session: drops both parsers and every queued message. */
    public final synchronized void clear() {
        cmdParser = null;
        dataParser = null;
        MessageQueues.instance.clearAll();
    }

    public final PacketStreamParser getCmdParser() {
        return cmdParser;
    }

    public final PacketStreamParser getDataParser() {
        return dataParser;
    }
}
