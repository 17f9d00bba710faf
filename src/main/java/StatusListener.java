/**
 * Told by a sync handler how its requests went: progress through the TimeListener methods,
 * onFinished for the outcome of single requests, and onStatus once at the end (0 all succeeded,
 * 1 cancelled, 2 some failed, 3 all failed).
 */
public interface StatusListener extends TimeListener {
    public abstract void onStatus(int status);

    public abstract void onFinished(boolean success);
}
