import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP exchange over the MIDP connection: a POST of the given body (a GET without one), or,
 * made with a chunk size, a GET read in pages of that size through Range requests.
 */
public class HttpConnection2 implements PagedSource {
    /** Where the request goes; a subclass may rewrite it before the request is sent. */
    protected String url;
    private byte[] body;
    private long chunkSize = -1;
    private Hashtable requestHeaders = new Hashtable();
    private HttpConnection connection;
    private InputStream stream;
    private long totalLength = -1;
    private boolean released = false;

    public HttpConnection2(String url, byte[] body) {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        this.url = url;
        this.body = body;
    }

    public HttpConnection2(String url, long chunkSize) {
        if (url == null || chunkSize < 0) {
            throw new IllegalArgumentException();
        }
        this.url = url;
        this.chunkSize = chunkSize;
    }

    public final void setRequestHeaders(Hashtable headers) {
        this.requestHeaders = headers == null ? new Hashtable() : headers;
    }

    /**
     * Fills the table with the headers to send; a subclass adds its own after these.
     */
    public void addHeaders(Hashtable headers) {
        for (Enumeration e = this.requestHeaders.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            headers.put(key, this.requestHeaders.get(key));
        }
    }

    /**
     * Sends the request and returns the response body, read from the given byte offset on. An
     * error status gives an empty body, so the caller can still read the code and the headers.
     */
    public final InputStream openStream(int offset) throws IOException, ErrorCodeException {
        return openRange(offset, -1);
    }

    private InputStream openRange(long from, long to) throws IOException {
        disconnect();
        this.released = false;
        this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
        this.connection.setRequestMethod(this.body != null ? HttpConnection.POST : HttpConnection.GET);
        Hashtable headers = new Hashtable();
        addHeaders(headers);
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            this.connection.setRequestProperty(key, (String) headers.get(key));
        }
        if (from > 0 || to >= 0) {
            this.connection.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? Long.toString(to) : ""));
        }
        if (this.body != null) {
            this.connection.setRequestProperty("Content-Length", Integer.toString(this.body.length));
            OutputStream out = this.connection.openOutputStream();
            out.write(this.body);
            out.close();
        }
        int code = this.connection.getResponseCode();
        this.totalLength = this.connection.getLength();
        String range = this.connection.getHeaderField("content-range");
        if (code == HttpConnection.HTTP_PARTIAL && range != null && range.indexOf('/') != -1) {
            try {
                this.totalLength = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
            } catch (NumberFormatException e) {
                this.totalLength = -1;
            }
        } else if (code == HttpConnection.HTTP_OK && from > 0) {
            // the server ignored the range: skip to the offset in the whole body
            this.stream = this.connection.openInputStream();
            long left = from;
            while (left > 0) {
                long n = this.stream.skip(left);
                if (n <= 0) {
                    if (this.stream.read() < 0) {
                        break;
                    }
                    n = 1;
                }
                left -= n;
            }
            return this.stream;
        }
        try {
            this.stream = this.connection.openInputStream();
        } catch (IOException e) {
            if (code < 400) {
                throw e;
            }
            this.stream = new ByteArrayInputStream(new byte[0]);
        }
        return this.stream;
    }

    /**
     * Opens the page that starts at the given position.
     */
    public final InputStream open(long position) throws ErrorCodeException {
        try {
            return openRange(position, this.chunkSize > 0 ? position + this.chunkSize - 1 : -1);
        } catch (IOException e) {
            throw new ErrorCodeException((short) 0);
        } catch (SecurityException e) {
            throw new ErrorCodeException((short) 4);
        }
    }

    public final long getLength() {
        return this.totalLength;
    }

    public final boolean isReady() {
        return !this.released;
    }

    public final void release() {
        disconnect();
        this.released = true;
    }

    public final long contentLength() {
        return this.totalLength;
    }

    public final int responseCode() {
        try {
            return this.connection == null ? -1 : this.connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    public final String responseMessage() {
        try {
            return this.connection == null ? null : this.connection.getResponseMessage();
        } catch (IOException e) {
            return null;
        }
    }

    public final String contentType() {
        return this.connection == null ? null : this.connection.getType();
    }

    public final String location() {
        return this.connection == null ? null : (String) headerFields().get("location");
    }

    /**
     * The response headers, with the names in lower case.
     */
    public final Hashtable headerFields() {
        Hashtable fields = new Hashtable();
        if (this.connection == null) {
            return fields;
        }
        try {
            for (int i = 0; ; i++) {
                String key = this.connection.getHeaderFieldKey(i);
                String value = this.connection.getHeaderField(i);
                if (key == null && value == null) {
                    break;
                }
                if (key != null && value != null) {
                    fields.put(key.toLowerCase(), value);
                }
            }
        } catch (IOException e) {
            // headers read so far
        }
        return fields;
    }

    public final void disconnect() {
        StreamUtils.closeQuietly(this.stream);
        this.stream = null;
        StreamUtils.closeQuietly(this.connection);
        this.connection = null;
    }
}
