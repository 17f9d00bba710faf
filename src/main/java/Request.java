/*
 * Base for tasks that send a body over a Connection2 and return the response stream, handling HTTP
 * status codes in one place. A 401 with a challenge builds an Authorization header through
 * AuthForm, 403 cancels, 301 follows the Location header, and a "402" client-error header shows
 * the server's message and cancels. Each case closes the connection and throws; otherwise
 * onHeaders lets subclasses read the response. The URI can change after construction through
 * setUri or a redirect, and addHeaders supplies the headers every request carries.
 */
import java.io.InputStream;
import java.util.Hashtable;

public abstract class Request extends CancellableTask {
    private String uri;
    private String authorization;
    /**
     * Starts true and is cleared once an authorization is built, so the next challenge reaches
     * AuthForm with false.
     */
    private boolean allowAuthRetry;
    /**
     * -1 until an HTTP response has been read.
     */
    private int statusCode;

    protected final void setUri(final String location) {
        if (location == null) {
            throw new IllegalArgumentException("Request.setUri(null)");
        }
        this.uri = location;
    }

    protected void onRedirect(final String newLocation) {
    }

    /**
     * Non-HTTP connections get no headers and no status handling; the stream is returned as
     * opened.
     */
    protected final InputStream readResponse(final byte[] requestData, final Connection2 connection) throws CodedException, ErrorCodeException {
        if (connection instanceof HttpClientConnection) {
            this.addHeaders((HttpClientConnection)connection);
        }
        final InputStream stream = connection.openInputStream(requestData);
        if (connection instanceof HttpClientConnection) {
            final HttpClientConnection httpConn = (HttpClientConnection)connection;
            this.statusCode = httpConn.getResponseCode();
            final Hashtable headers;
            if ((headers = httpConn.getResponseHeaders()) != null) {
                // When AuthForm yields an authorization it is kept for addHeaders and
                // CodedException(1) is thrown; without one the result is ErrorCodeException(9). A
                // 401 without a challenge header goes on to onHeaders.
                if (this.statusCode == 401 && headers.get("www-authenticate") != null) {
                    final AuthForm form = AuthForm.getInstance();
                    if (form != null) {
                        this.authorization = form.buildAuthorization((String)headers.get("www-authenticate"), httpConn.getResponseMessage(), httpConn.getContentType(), this.allowAuthRetry);
                    }
                    if (this.authorization != null) {
                        this.allowAuthRetry = false;
                        connection.close();
                        throw new CodedException(1);
                    }
                    connection.close();
                    throw new ErrorCodeException((short)9);
                }
                else {
                    if (this.statusCode == 403) {
                        connection.close();
                        this.cancel();
                        throw new ErrorCodeException((short)12);
                    }
                    // The URI is updated before onRedirect is called, so getUri already returns
                    // the new location.
                    if (this.statusCode == 301 && headers.get("location") != null) {
                        this.onRedirect(this.uri = (String)headers.get("location"));
                        connection.close();
                        throw new CodedException(1);
                    }
                    final String ecode = (String)headers.get("catalogs-client-error-number");
                    // A non-empty server message is shown before cancelling; EventBase treats the
                    // resulting ErrorCodeException(0) as a throttle signal for primary requests.
                    if (ecode != null && "402".equals(ecode)) {
                        final String emsg = (String)headers.get("catalogs-client-error-message");
                        if (emsg != null && !"".equals(emsg)) {
                            ScreenDialog.showInfo(emsg);
                        }
                        this.cancel();
                        connection.close();
                        throw new ErrorCodeException((short)0);
                    }
                }
            }
            // Reached only when no status case threw, including when the connection returns no
            // header table.
            this.onHeaders(httpConn);
        }
        return stream;
    }

    protected Request(final String serviceUri) {
        this.allowAuthRetry = true;
        this.statusCode = -1;
        if (serviceUri == null || serviceUri.length() == 0) {
            throw new IllegalArgumentException("Request(" + serviceUri + ")");
        }
        this.uri = serviceUri;
    }

    public final String getUri() {
        return this.uri;
    }

    /**
     * The Authorization header is sent only after a 401 challenge produced one; client id and ssid
     * come from Settings keys 120 and 115 when present.
     */
    protected void addHeaders(final HttpClientConnection connection) {
        if (this.authorization != null) {
            connection.setRequestHeader("Authorization", this.authorization);
        }
        final String clientId = Settings.getString((short)120);
        if (clientId != null) {
            connection.setRequestHeader("ncdClientId", clientId);
        }
        final String ssid = Settings.getString((short)115);
        if (ssid != null) {
            connection.setRequestHeader("ncdSsid", ssid);
        }
        // With the encoder enabled the connection closes after each request; otherwise it asks for
        // a 7-second keep-alive.
        if (Encoder.isEnabled()) {
            connection.setRequestHeader("Connection", "close");
        }
        else {
            connection.setRequestHeader("Keep-Alive", "timeout=7");
        }
    }

    protected void onHeaders(final HttpClientConnection connection) throws CodedException {
    }

    public final int getStatusCode() {
        return this.statusCode;
    }
}
