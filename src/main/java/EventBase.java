/*
 * Request task that posts an XML document built by RequestBuilder to its URI and feeds the
 * response to a parser context from createContext, or to a LinkHandler when the server answers
 * with a WML page. Subclasses add content through visitChildren and assembleRequest and can read
 * the raw stream through readFrom. A request to the root location is primary: its redirects update
 * the stored root URI, and certain code 0 failures set a static flag that delays the next primary
 * request by seven seconds. onHeaders keeps session cookies and honours Retry-After by waiting
 * with progress updates before throwing CodedException(1).
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventBase extends Request implements Navigator {
    /**
     * Non-empty token passed to RequestBuilder and used with the URI to find the server session
     * holding cookies.
     */
    private String token;
    /**
     * Fixed at construction by comparing the URI with the root URI; later URI changes do not
     * update it.
     */
    private boolean primary;
    /**
     * Milliseconds parsed from Retry-After, -1 until such a header is seen.
     */
    private long retryDelay;
    /**
     * Static, so it is shared by every instance and consumed by the next primary run.
     */
    private static boolean throttled;
    private SaxDocumentParser parser;
    /**
     * Guards parser so cancel() on another thread sees it while set and never races its assignment
     * or clearing.
     */
    private Object lock2;
    protected InputStream stream;
    
    /**
     * The superclass rejects an empty URI; an empty token is rejected here with both values in the
     * message.
     */
    public EventBase(final String uri, final String token) {
        super(uri);
        this.lock2 = new Object();
        this.retryDelay = -1L;
        this.primary = false;
        this.stream = null;
        if (token == null || token.length() == 0) {
            throw new IllegalArgumentException("ProtocolRequest(" + uri + ", " + token + ")");
        }
        this.primary = uri.equals(ServerLocation.getRootLocation().getRootUri());
        this.token = token;
    }
    
    public final String getToken() {
        return this.token;
    }
    
    /**
     * The "go" link of a WML page in the response: the request is sent again to that link.
     */
    public final void openLink(final String url) {
        this.setUri(url);
    }
    
    public final long getRetryDelay() {
        return this.retryDelay;
    }
    
    /**
     * Returning null skips parsing, so only readFrom, when it runs, sees the response body.
     */
    protected QueryRequest createContext() {
        return null;
    }
    
    protected void visitChildren(final XmlElement root) {
    }
    
    public final boolean isPrimary() {
        return this.primary;
    }
    
    protected void assembleRequest(final XmlElement root) {
    }
    
    /**
     * Only a primary request stores the new target, in Settings key 102 and in the root location.
     */
    protected final void onRedirect(final String target) {
        if (this.primary) {
            Settings.set((short)102, target);
            ServerLocation.getRootLocation().setRootUri(target);
        }
    }
    
    public final void run() {
        try {
            // The flag is cleared before sleeping so only one primary request waits; an interrupt
            // ends the wait early.
            if (this.throttled && this.primary) {
                this.throttled = false;
                try {
                    Thread.sleep(7000L);
                }
                catch (InterruptedException ex) {}
            }
            final XmlElement root = RequestBuilder.build(this.getUri(), this.token, this.primary);
            // Subclass hooks add to the document before it is serialised, in this order.
            this.visitChildren(root);
            this.assembleRequest(root);
            final StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append(root.toString());
            final Connection2 c = ConnectionManager.getInstance().openConnection(this.getUri());
            InputStreamReader xml = null;
            boolean deflate = false;
            boolean atPage = false;
            String charset = null;
            try {
                // keeps the ProtocolException handler below reachable for the compiler
                if (false) {
                    throw (ProtocolException) null;
                }
                // Cancellation is checked between each stage of sending and reading.
                this.checkCancelled();
                // Sends the UTF-8 bytes; readResponse may throw for 401, 403, 301 or the 402
                // header before returning.
                this.stream = this.readResponse(sb.toString().getBytes("UTF-8"), c);
                if (c instanceof HttpClientConnection) {
                    final String loc = ((HttpClientConnection)c).getContentType();
                    // A WML content type means the server returned a page instead of XML, which
                    // LinkHandler handles.
                    if (loc != null && loc.indexOf("vnd.wap.wml") != -1) {
                        atPage = true;
                    }
                    if (loc != null && loc.indexOf("charset=") != -1) {
                        // Takes everything after "charset=": "text/xml; charset=ISO-8859-1" gives
                        // "ISO-8859-1".
                        charset = loc.substring(loc.indexOf("charset=") + "charset=".length());
                    }
                    else {
                        charset = "UTF-8";
                    }
                    final Object enc = ((HttpClientConnection)c).getResponseHeaders().get("content-encoding");
                    if ("gzip".equals(enc)) {
                        deflate = true;
                    }
                }
                this.checkCancelled();
                if (this.stream == null) {
                    throw new NullPointerException("Inputstream is null");
                }
                // Read before the gzip wrapper is applied, so the progress total is the number of
                // bytes available on the raw stream.
                final long length = (long)this.stream.available();
                if (deflate) {
                    this.stream = new DeflateInputStream(this.stream);
                }
                // The hook sees the stream before the reader wraps it, only for primary non-WML
                // responses when Settings key 141 is true.
                if (Settings.isTrue((short)141) && this.primary && !atPage) {
                    this.readFrom(this.stream);
                }
                try {
                    xml = new InputStreamReader(this.stream, charset);
                }
                catch (UnsupportedEncodingException e3) {
                    // Unknown charsets fall back to the platform default encoding.
                    xml = new InputStreamReader(this.stream);
                }
                if (this.getProgressListener() != null) {
                    if (length > 0L) {
                        this.getProgressListener().onStart(length);
                    }
                    else {
                        // When nothing is available yet, the connection's reported length is the
                        // progress total.
                        this.getProgressListener().onStart(c.getLength());
                    }
                }
                this.checkCancelled();
                QueryRequest context = null;
                if (atPage) {
                    context = new LinkHandler(this);
                }
                else {
                    context = this.createContext();
                }
                if (context != null) {
                    // Publishing the parser under the lock lets cancel() stop a parse in progress;
                    // it is cleared once parsing ends.
                    synchronized (this.lock2) {
                        this.parser = XmlParserFactory.parseXml(xml, context, this.getProgressListener());
                    }
                    System.gc();
                    this.parser.parse();
                    synchronized (this.lock2) {
                        this.parser = null;
                    }
                }
                ConnectionManager.setNetworkState(0);
            }
            catch (ProtocolException e) {
                final ProtocolException pe = e;
                // Protocol code 1 becomes CodedException(0) and code 3 becomes CodedException(1);
                // other codes propagate unchanged.
                if (e.getCode() == 1) {
                    throw new CodedException(0);
                }
                if (pe.getCode() == 3) {
                    throw new CodedException(1);
                }
                throw pe;
            }
            catch (Exception e2) {
                // Only a primary request arms the throttle, on ErrorCodeException 0 from the 402
                // header case in Request or on CodedException 0.
                if (this.primary) {
                    if (e2 instanceof ErrorCodeException && ((ErrorCodeException)e2).getCode() == 0) {
                        this.throttled = true;
                    }
                    else if (e2 instanceof CodedException && ((CodedException)e2).getCode() == 0) {
                        this.throttled = true;
                    }
                }
                throw e2;
            }
            finally {
                // Stream, reader and connection are closed on every exit, success or failure.
                StreamUtils.closeQuietly(this.stream);
                StreamUtils.closeQuietly(xml);
                c.close();
            }
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    
    /**
     * Besides the base cancellation, any running parser is told to stop.
     */
    public final void cancel() {
        super.cancel();
        synchronized (this.lock2) {
            if (this.parser != null) {
                this.parser.cancel();
            }
        }
    }
    
    /**
     * Adds the session's cookies to the base headers; only non-primary requests advertise gzip and
     * deflate.
     */
    protected final void addHeaders(final HttpClientConnection connection) {
        super.addHeaders(connection);
        final ServerSession session = Namespace.findServer(this.token, this.getUri());
        final Vector cookies = session.getCookies();
        if (cookies != null) {
            final Enumeration em = session.getCookies().elements();
            while (em.hasMoreElements()) {
                connection.addCookie((Cookie2)em.nextElement());
            }
        }
        if (!this.primary) {
            connection.setRequestHeader("accept-encoding", "gzip,deflate");
        }
    }
    
    /**
     * Stores any Set-Cookie values in the session, then handles a Retry-After header of any case.
     * Seconds are converted to milliseconds, a date gives the time left, and an unparsable value
     * gives -1; negative or above 30000 ms becomes 30000. Example: "5" gives 5000 ms and "120" is
     * capped at 30000 ms.
     */
    protected void onHeaders(final HttpClientConnection connection) throws CodedException {
        super.onHeaders(connection);
        final ServerSession session = Namespace.findServer(this.token, this.getUri());
        Vector vector;
        if ((vector = connection.getSetCookies()) != null) {
            session.setCookies(vector);
        }
        final Hashtable ht = connection.getResponseHeaders();
        final Enumeration em = ht.keys();
        while (em.hasMoreElements()) {
            final String name = (String)em.nextElement();
            if (!"retry-after".equalsIgnoreCase(name)) {
                continue;
            }
            final String retryAfter = (String)ht.get(name);
            try {
                this.retryDelay = 1000L * Long.parseLong(retryAfter);
            }
            catch (NumberFormatException e) {
                try {
                    this.retryDelay = AppStartupTask.parseExpiry(retryAfter, false).getTime() - System.currentTimeMillis();
                }
                catch (IllegalArgumentException e2) {
                    this.retryDelay = -1L;
                }
            }
            if (this.retryDelay < 0L || this.retryDelay > 30000L) {
                this.retryDelay = 30000L;
            }
            // A 200 response asking for no delay on a reusable session ends at once with
            // CodedException(1).
            if (connection.getResponseCode() == 200 && this.retryDelay == 0L && session.isSessionReusable()) {
                throw new CodedException(1);
            }
            // A 401 response skips the wait.
            if (this.retryDelay == -1L || connection.getResponseCode() == 401) {
                continue;
            }
            long workDone = 0L;
            final TimeListener tl = this.getProgressListener();
            // Waits in 300 ms steps, reporting progress each step, and throws CodedException(1)
            // once elapsed time reaches the delay. Example: 1000 ms throws after four steps, at
            // 1200 ms. An interrupted sleep adds no time, and checkCancelled runs after every
            // step.
            while (true) {
                try {
                    if (tl != null) {
                        tl.onStart(this.retryDelay);
                        tl.onEnd(workDone);
                    }
                    Thread.sleep(300L);
                    workDone += 300L;
                    if (workDone >= this.retryDelay) {
                        throw new CodedException(1);
                    }
                }
                catch (InterruptedException ex) {}
                this.checkCancelled();
            }
        }
    }
    
    /**
     * Hook for subclasses; the default ignores the stream.
     */
    protected void readFrom(final InputStream connection) {
    }
    
    // run() declares no checked exceptions; failures are passed on unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    static {
        EventBase.throttled = false;
    }
}
