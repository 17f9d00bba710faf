/*
 * Declares a connection that opens a stream from bytes, reports a length and closes.
 */
import java.io.InputStream;

public interface Connection2 {

    InputStream openInputStream(byte[] encodedBytes) throws ErrorCodeException;

    void close();

    void setListener(DisplayController controller);

    long getLength();
}
