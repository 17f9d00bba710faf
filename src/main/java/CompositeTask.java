/*
 * Runs a set of subtasks one at a time as a single cancellable task, in the order
 * TaskManager.insertSorted keeps in the tasks vector. Each pass of run rescans that vector under
 * its lock for the first subtask not yet finished, so subtasks added while it runs are picked up
 * as well. The composite registers itself as every subtask's progress listener and forwards their
 * start and end events to its own listener; cancel also reaches the subtask in progress.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class CompositeTask extends CancellableTask implements TimeListener {
    /**
     * When true, the first subtask exception ends run and propagates; otherwise it is recorded in
     * failedTasks and the next subtask runs.
     */
    private boolean stopOnError = false;
    private Vector tasks = new Vector();
    private CancellableTask currentTask = null;
    private Vector finishedTasks = new Vector();
    private Vector failedTasks = new Vector();

    public final void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public final void addTask(CancellableTask task) {
        synchronized (this.tasks) {
            if (task == null) {
                throw new IllegalArgumentException("CompositeTask.addTask(null)");
            } else if (this.tasks.contains(task)) {
                throw new IllegalArgumentException("Cannot add duplicate subtask");
            } else {
                TaskManager.insertSorted(task, this.tasks);
                task.setProgressListener(this);
            }
        }
    }

    final Vector getFailedTasks() {
        return this.failedTasks;
    }

    public final void run() throws Exception {
        // Both lists are reset, so calling run again executes every subtask again.
        this.finishedTasks.removeAllElements();
        this.failedTasks.removeAllElements();

        while (true) {
            this.checkCancelled();
            synchronized (this.tasks) {
                if (this.tasks.isEmpty()) {
                    return;
                }

                this.currentTask = null;
                Enumeration elements = this.tasks.elements();

                while (elements.hasMoreElements()) {
                    CancellableTask task = (CancellableTask) elements.nextElement();
                    if (!this.finishedTasks.contains(task)) {
                        this.currentTask = task;
                        break;
                    }
                }
            }

            if (this.currentTask == null) {
                return;
            }

            try {
                TaskManager.executeTask(this.currentTask);
            } catch (Exception e) {
                if (this.stopOnError) {
                    throw e;
                }

                this.failedTasks.addElement(this.currentTask);
            }

            // Failed subtasks are marked finished too, so the next scan moves past them instead of
            // retrying them.
            this.finishedTasks.addElement(this.currentTask);
        }
    }

    /**
     * The composite is marked cancelled before the current subtask, so run's next checkCancelled
     * sees it before any further subtask starts.
     */
    public final void cancel() {
        super.cancel();
        if (this.currentTask != null) {
            this.currentTask.cancel();
        }

    }

    public final void onStart(long time) {
        if (this.getProgressListener() != null) {
            this.getProgressListener().onStart(time);
        }

    }

    public final void onEnd(long time) {
        if (this.getProgressListener() != null) {
            this.getProgressListener().onEnd(time);
        }

    }
}
