import java.util.TimerTask;

/**
 * Timer task that ends the current analytics session and starts a new one.
 */
final class RefreshTask2 extends TimerTask {

    private final AnalyticsClient trackerManager;

    RefreshTask2(AnalyticsClient controller) {
        this.trackerManager = controller;
    }

    public final void run() {
        // The active state is read before the session ends, because it decides whether the new
        // session gets resumed.
        boolean wasActive = trackerManager.isWorkerActive();
        // end current session
        trackerManager.endSession(false);
        // start new one
        trackerManager.startSession(trackerManager.getPublisherId(),
                trackerManager.getPublicationId());
        if (wasActive) {
            // enable new session
            trackerManager.resume();
        }
    }
}
