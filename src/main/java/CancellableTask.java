/**
 * Generic task that can be cancelled. State of the task can be checked after
 * request.
 */
public abstract class CancellableTask {

    /** The lock for cancel method */
    private Object lock = new Object();

    /** The cancelled state */
    private boolean cancelled = false;

    /** The percentage of reset state */
    private int percent = 100;

    /** The state change listener */
    private TaskListener stateListener = null;

    /** The progress change listener */
    private TimeListener progressListener = null;

    /**
     * Default constructor.
     */
    protected CancellableTask() {
    }

    /**
     * Runs the task.
     */
    public abstract void run() throws Exception;

    /**
     * Sets the task progress listener to be notified about progress.
     *
     * @param listener
     */
    public final void setProgressListener(TimeListener listener) {
        progressListener = listener;
    }

    /**
     * Gets the task progress listener.
     *
     * @return the current progress listener
     */
    public final TimeListener getProgressListener() {
        return progressListener;
    }

    /**
     * Sets the task state listener.
     *
     * @param listener
     */
    public final void setStateListener(TaskListener listener) {
        stateListener = listener;
    }

    /**
     * Gets the state listener.
     *
     * @return the current state listener
     */
    public final TaskListener getStateListener() {
        return stateListener;
    }

    /**
     * Resets the task percentage to zero.
     *
     * @param value not used
     */
    public final void reset(int value) {
        percent = 0;
    }

    /**
     * Gets the task percentage to be reached after cancellation.
     *
     * @return the current percent to be done after cancellation
     */
    public final int getPercent() {
        return percent;
    }

    /**
     * Cancels the task. After cancel is called, the task is cancelled during
     * next {@link #checkCancelled()} check.
     */
    public void cancel() {
        synchronized(lock) {
            cancelled = true;
        }
    }

    /**
     * Checks if task has been cancelled. If it has, a CodedException with
     * code 0 is thrown.
     */
    public final void checkCancelled() throws CodedException {
        synchronized(lock) {
            if(cancelled) {
                throw new CodedException(0);
            }
        }
    }
}
