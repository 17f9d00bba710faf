import java.io.InputStream;

/**
 * A source that is read a page at a time: open gives a stream from the given position on.
 */
public interface PagedSource {
    InputStream open(long position) throws ErrorCodeException;

    /** The whole length of the source, -1 when it is not known. */
    long getLength();

    /** Whether the source can still open pages. */
    boolean isReady();

    void release();
}
