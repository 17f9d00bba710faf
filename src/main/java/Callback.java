/**
 * Receives the path of a stored file, a status code, and a file event with its size.
 */
public interface Callback {
    void onFileStored(String p0);
    void onStatus(int p0);
    void onFileEvent(String p0, long p1);
}
