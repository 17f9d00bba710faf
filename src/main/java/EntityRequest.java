/**
 * One task running on its own thread for TaskManager; when it ends it is released through a
 * BackgroundRunner, so the next queued task starts.
 */
final class EntityRequest implements Runnable {
    private final TaskManager owner;
    private final CancellableTask task;

    EntityRequest(TaskManager owner, CancellableTask task) {
        this.owner = owner;
        this.task = task;
    }

    final CancellableTask getTask() {
        return task;
    }

    public final void run() {
        try {
            TaskManager.executeTask(task);
        } catch (Throwable t) {
            // The state listener has been told
        } finally {
            new BackgroundRunner(owner, this);
        }
    }
}
