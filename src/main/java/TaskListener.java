import java.util.Vector;

/**
 * Told by TaskManager when a task starts, finishes or fails.
 */
public interface TaskListener {
    public abstract void onTaskStarted(CancellableTask task);

    public abstract void onTaskFinished(CancellableTask task, Vector results);

    public abstract void onTaskFailed(CancellableTask task, Exception error);
}
