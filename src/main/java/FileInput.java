import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileInput implements Connection2 {

    private String   url;
    private FileConnection con;
    private InputStream    is;
    private DisplayController  listener;

    public FileInput(String url) {
        if (!url.startsWith("file://")) {
            url = "file://" + url;
        }

        this.url = url.replace('\\', '/');
    }

    public final InputStream openInputStream(byte[] preference)
    {
        try {
            if (ConnectionManager.getInstance().isRegistered(this)) {
                throw new ErrorCodeException((short) 8);
            }
            is = null;
            try {
                con = (FileConnection)Connector.open(url, Connector.READ);
                is = con.openInputStream();
                
                // register this connection with the shared connection manager
                ConnectionManager.getInstance().registerConnection(this);
                
                if (listener != null) {
                    listener.onConnected();
                }
            } catch (SecurityException ex) {
                throw new ErrorCodeException((short) 4);
            } catch (Exception ex) {
                throw new ErrorCodeException((short) 0);
            }

            return is;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final long getAvailableSize()
    {
        try {
            return con.availableSize();
        } catch (Exception ex) {
        }

        return -1;
    }

    /**
     * Close all opened connections and streams
     */
    public final void close() {
        StreamUtils.closeQuietly(is);
        is = null;
        
        StreamUtils.closeQuietly(con);
        is = null;
        
        ConnectionManager.getInstance().unregisterConnection(this);
    }

    /**
     * Set listener which will return all the callback
     *
     * @param listener The listener
     */
    public final void setListener(DisplayController listener) {
        this.listener = listener;
    }

    /**
     * Return a number of bytes in the stream that are available.
     *
     * @return A number or bytes available
     */
    public final long getLength() {
        if (is != null) {
            try {
                return is.available();
            } catch (IOException ex) {
                /* Do nothing */
            }
        }

        return -1;
    }

    // Rethrows a checked exception that open() does not declare
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
