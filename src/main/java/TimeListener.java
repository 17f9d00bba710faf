/**
 * Progress of a task: onStart gives the total amount, onEnd the amount done so far.
 */
public interface TimeListener {
    public abstract void onStart(long total);

    public abstract void onEnd(long done);
}
