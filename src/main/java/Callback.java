/**
 * Receives title, progress value, and status text with a long argument.
 */
public interface Callback {
    void setTitle(String p0);
    void setProgress(int p0);
    void setStatus(String p0, long p1);
}
