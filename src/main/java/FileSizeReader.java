/*
 * Reports free space on two storage roots through the FileConnection API, as the Node that
 * duplicate creates when the platform supports it. duplicate prefers a MimeValidator when
 * Encoder.isSupported() is true, otherwise returns a FileSizeReader only if the FileConnection
 * version property is non-empty, and null otherwise. nameOf maps kinds 13 and 14 to the free bytes
 * of FileUtils.rootDirPaths[5] and [0] as decimal text.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileSizeReader implements Node {
    public final Node duplicate() {
        FileSizeReader reader = null;
        if (Encoder.isSupported()) {
            reader = new MimeValidator();
        }

        try {
            String property;
            // Any Throwable from reading the property just leaves the result null.
            if (reader == null && (property = System.getProperty("microedition.io.file.FileConnection.version")) != null
                    && !"".equals(property)) {
                reader = new FileSizeReader();
            }
        } catch (Throwable e) {
        }

        return reader;
    }

    public String nameOf(short kind) {
        long size;
        switch (kind) {
            case 13:
                size = getAvailableSize(FileUtils.rootDirPaths[5]);
                break;
            case 14:
                size = getAvailableSize(FileUtils.rootDirPaths[0]);
                break;
            default:
                return null;
        }

        String result = null;
        // Only a size of 0 yields null; a failed lookup returns -1, which becomes "-1".
        if (size != 0L) {
            try {
                result = Long.toString(size);
            } catch (NumberFormatException e) {
            }
        }

        return result;
    }

    /**
     * Opens the root with mode 1 (Connector.READ) and returns availableSize; a null or empty path,
     * or an IO, security or null-pointer failure, gives -1, and finally closes any opened
     * connection.
     */
    private static long getAvailableSize(String path) {
        if (path != null && !"".equals(path)) {
            FileConnection connection = null;

            try {
                String url = FileUtils.toUrl(path);
                connection = (FileConnection) Connector.open(url, 1);
                return connection.availableSize();
            } catch (IOException e) {
                return -1L;
            } catch (SecurityException e) {
                return -1L;
            } catch (NullPointerException e) {
                return -1L;
            } finally {
                StreamUtils.closeQuietly(connection);
            }
        }
        return -1L;
    }

    public boolean accepts(Callback2 callback) {
        return false;
    }

    public void setActive(boolean active) {
    }
}
