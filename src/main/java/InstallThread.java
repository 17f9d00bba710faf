/**
 * Thread that asks ScreenDialog to confirm the task. If confirmed, it plays the install context
 * through TrackDetailScreen and removes the location's cached alert record.
 */
final class InstallThread
        extends Thread {
    private final InteractionElement task;
    private final Callback2 installContext;
    private final ItemKey location;

    InstallThread(TrackDetailScreen screen, InteractionElement task, Callback2 installContext, ItemKey location) {
        this.task = task;
        this.installContext = installContext;
        this.location = location;
    }

    public final void run() {
        if (ScreenDialog.confirmMessage(this.task)) {
            TrackDetailScreen.playItem(this.installContext);
            AlertDispatcher.getInstance();
            AlertDispatcher.remove(this.location);
        }
    }
}
