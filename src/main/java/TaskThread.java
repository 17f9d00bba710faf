/**
 * Runs the launcher's onStatus(0) on a separate thread.
 */
final class TaskThread extends Thread {
    private final AppLauncher task;

    TaskThread(AppLauncher task) {
        this.task = task;
    }

    public final void run() {
        this.task.onStatus(0);
    }
}
