import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for closing resources without throwing and for reading streams fully.
 */
public final class StreamUtils {

    /**
     * Restricted default constructor.
     */
    private StreamUtils() {
    }

    /**
     * Convenience method to close connection.
     *
     * @param conn to close, may be null
     */
    public static void closeQuietly(Connection conn) {
        // All exceptions from close are swallowed, including runtime ones.
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Convenience method to close input stream.
     *
     * @param in to close, may be null
     */
    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Convenience method to close output stream.
     *
     * @param out to close, may be null
     */
    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Convenience method to close reader.
     *
     * @param in to close, may be null
     */
    public static void closeQuietly(Reader in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Convenience method to close record store.
     *
     * @param recordStore to close, may be null
     */
    public static void closeQuietly(final RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the input stream to the end of the stream, and returns bytes read.
     * The stream is closed afterwards.
     *
     * @param in the input stream
     * @return the bytes in byte array format
     * @throws IOException if reading content from the stream failed
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        // The null task can never cancel, so CodedException cannot arise here. It is mapped to an
        // unchecked error only to satisfy the compiler.
        try { return readBytesWithProgress(in, null, null);}catch (CodedException e){throw new IllegalStateException();}
    }

    /**
     * Reads the input stream to the end of the stream, and returns bytes read.
     * The stream is closed afterwards.
     *
     * @param in the input stream
     * @param timeListener to notify about progress, or null
     * @param cancellable to check if processing should stop, or null
     * @return the bytes in byte array format
     * @throws IOException if reading content from the stream failed
     * @throws CodedException if the task was cancelled
     */
    public static byte[] readBytesWithProgress(InputStream in,
            TimeListener timeListener, CancellableTask cancellable)  throws IOException, CodedException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            int cum = 0;
            if(timeListener != null) {
                // Reports 0 first so the listener sees a start before any data arrives.
                timeListener.onEnd(0);
            }
            // Cancellation is checked before every read, so a cancel is noticed at the latest
            // after one more blocked read returns.
            while(true) {
               if(cancellable != null)
                   cancellable.checkCancelled();
               size = in.read(buffer);
               // A read that returns 0 loops again without counting progress.
               if(size > 0) {
                   out.write(buffer, 0, size);
                   cum += size;
                   if(timeListener != null) {
                       // Receives the cumulative byte count, for example 1024, then 2048, then
                       // 2500.
                       timeListener.onEnd(cum);
                   }
               }
               else if(size < 0) {
                   break;
               }
            }
        }
        finally {
            closeQuietly(out);
            closeQuietly(in);
        }
        // Closing a ByteArrayOutputStream does not discard its contents, so the bytes are still
        // available here.
        return out.toByteArray();
    }
}
