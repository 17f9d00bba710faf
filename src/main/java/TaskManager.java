import java.util.Vector;

/**
 * Queue of background tasks. Each added task runs on its own thread, at most two at a time; the
 * task's state listener hears when it starts, finishes or fails.
 */
public final class TaskManager {
    private static final int MAX_RUNNING = 2;
    /** How often a task is run when it keeps asking to be sent again (CodedException 1). */
    private static final int MAX_ATTEMPTS = 3;
    private static TaskManager instance;

    private final Vector pending = new Vector();
    private final Vector running = new Vector();

    private TaskManager() {
    }

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public final void addTask(CancellableTask task) {
        if (task == null) {
            throw new IllegalArgumentException("TaskManager.addTask(null)");
        }
        synchronized (this) {
            if (!pending.contains(task)) {
                insertSorted(task, pending);
            }
        }
        startPending();
    }

    /**
     * A queued task is dropped; a running one is cancelled and ends at its next check.
     */
    public final void cancelTask(CancellableTask task) {
        synchronized (this) {
            if (pending.removeElement(task)) {
                return;
            }
            for (int i = 0; i < running.size(); i++) {
                EntityRequest request = (EntityRequest) running.elementAt(i);
                if (request.getTask() == task) {
                    task.cancel();
                }
            }
        }
    }

    final void releaseTask(EntityRequest request) {
        synchronized (this) {
            running.removeElement(request);
        }
        startPending();
    }

    private void startPending() {
        while (true) {
            EntityRequest request;
            synchronized (this) {
                if (pending.isEmpty() || running.size() >= MAX_RUNNING) {
                    return;
                }
                CancellableTask task = (CancellableTask) pending.elementAt(0);
                pending.removeElementAt(0);
                request = new EntityRequest(this, task);
                running.addElement(request);
            }
            new Thread(request).start();
        }
    }

    /**
     * Runs the task on the calling thread and tells its state listener; a failure is reported and
     * then thrown on. A task that asks to be sent again (CodedException 1: new authorization,
     * redirect, retry-after) is run again, up to MAX_ATTEMPTS times.
     */
    public static void executeTask(CancellableTask task) throws Exception {
        TaskListener listener = task.getStateListener();
        if (listener != null) {
            listener.onTaskStarted(task);
        }
        try {
            for (int attempt = 1; ; attempt++) {
                try {
                    task.run();
                    break;
                } catch (CodedException e) {
                    if (e.getCode() != 1 || attempt >= MAX_ATTEMPTS) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onTaskFailed(task, e);
            }
            throw e;
        }
        if (listener != null) {
            listener.onTaskFinished(task, task instanceof CompositeTask ? ((CompositeTask) task).getFailedTasks() : null);
        }
    }

    /**
     * Inserts the task after every task whose percentage is not above its own, so equal tasks
     * keep the order they were added in.
     */
    public static void insertSorted(CancellableTask task, Vector tasks) {
        int i = tasks.size();
        while (i > 0 && ((CancellableTask) tasks.elementAt(i - 1)).getPercent() > task.getPercent()) {
            i--;
        }
        tasks.insertElementAt(task, i);
    }
}
