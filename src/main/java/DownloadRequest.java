import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Task that fetches the bytes behind a URI; the state listener gets the finished request and reads
 * getData and getHeaders from it.
 */
public final class DownloadRequest extends CancellableTask {
    private final String uri;
    private long timeout = 0;
    private byte[] data;
    private Hashtable headers;
    private Connection2 connection;

    public DownloadRequest(String uri) {
        if (uri == null) {
            throw new IllegalArgumentException("DownloadRequest(null)");
        }
        this.uri = uri;
    }

    public DownloadRequest(String uri, TaskListener listener, TimeListener progress) {
        this(uri);
        setStateListener(listener);
        setProgressListener(progress);
    }

    public final void setListener(TaskListener listener) {
        setStateListener(listener);
    }

    public final void setCallback(TaskListener callback) {
        setStateListener(callback);
    }

    public final void setAlert(TimeListener alert) {
        setProgressListener(alert);
    }

    /**
     * A positive timeout in milliseconds cancels the download when it runs longer.
     */
    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public final String getUri() {
        return uri;
    }

    public final byte[] getData() {
        return data;
    }

    public final Hashtable getHeaders() {
        return headers;
    }

    public final void run() throws Exception {
        Timer timer = null;
        if (timeout > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    cancel();
                }
            }, timeout);
        }
        try {
            checkCancelled();
            connection = ConnectionManager.getInstance().openConnection(uri);
            InputStream in = connection.openInputStream(null);
            if (connection instanceof HttpClientConnection) {
                headers = ((HttpClientConnection) connection).getResponseHeaders();
            }
            if (getProgressListener() != null) {
                getProgressListener().onStart(connection.getLength());
            }
            data = StreamUtils.readBytesWithProgress(in, getProgressListener(), this);
        } finally {
            if (timer != null) {
                timer.cancel();
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    public final void cancel() {
        super.cancel();
        Connection2 c = connection;
        if (c != null) {
            c.close();
        }
    }
}
