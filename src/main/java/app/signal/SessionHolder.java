package app.signal;

import mock.MockDevice;

/**
 * Thread-safe singleton that holds a lazily created {@link MockDevice}.
 */
public final class SessionHolder {

    /**
     * volatile makes a new or cleared reference visible to all threads at once.
     */
    private static volatile MockDevice cachedService;
    public static final SessionHolder instance = new SessionHolder();

    private SessionHolder() { }

    /**
     * Create the {@link MockDevice} if it does not already exist, start its
     * threads, then return it.
     *
     * @return the singleton device-service handle
     */
    public final synchronized MockDevice getService() {

        MockDevice service = SessionHolder.cachedService;
        if (service == null) {
            service = new MockDevice();
            service.startThreads();
            SessionHolder.cachedService = service;
        }
        return service;
    }

    /**
     * Stop the cached service, if any, and release the reference.
     * After this call a subsequent {@link #getService()} will create
     * a fresh instance.
     */
    public final synchronized void clearService() {
        MockDevice service = SessionHolder.cachedService;
        if (service != null) {
            service.stopAll();
        }
        SessionHolder.cachedService = null;
    }
}
