import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * HTTP connection that can download in chunks and fall back to a proxy
 * connection on I/O failure.
 */

final public class HttpClientConnection implements Connection2
{
	 /** This is the original URL, without any possible adjustments. **/
	 private String url;
	 
	/** Receive stream for client of connection */
    private InputStream stream;

    /** Configures creation of chunked transfer support */
    private boolean chunked;

    /** Reference to the stream for a given download */
    private HttpConnection2 connection;

    /** Request headers for the connection as key/value pairs (Hashtable) */
    private Hashtable requestHeaders;

    /** Externally provided monitor of connection data flow */
    private DisplayController listener;

    /** Size of chunks to request if supported */
    private long chunkSize = 32768;


    /**
     * Create a new HTTP client connection for reading or writing data with the
     * specified URL
     *
     * @param url - The url that data will be downloaded from or written to
     */
    public HttpClientConnection (String url)
    {
        this.url= url;
        chunked = false;

        requestHeaders = new Hashtable ();
    }

    /**
     * Enable chunked downloads using the given chunk size.
     * @param size - The maximum size of a chunk of data to receive
     *
     * @exception IllegalArgumentException Thrown if the size is less
     * than 0
     */

    public final void setChunkSize (long size)
    {
        // Zero is accepted and turns chunking on.
        if (size < 0)
        {
            throw new IllegalArgumentException ();
        }
        chunked = true;
        chunkSize = size;
    }

    public final int getResponseCode ()
    {
        if (connection == null)
        {
            return -1;
        }
        return connection.responseCode ();
    }
    
    public final String getResponseMessage ()
    {
        if (connection == null)
        {
            return null;
        }
        return connection.responseMessage ();
    }
    
    public final String getContentType ()
    {
        if (connection == null)
        {
            return null;
        }
        return connection.contentType ();
    }
    
    public final void setRequestHeader (String key, String value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException ();
        }
        // The key is not checked; only the value is.
        requestHeaders.put (key, value);
    }
    
    public final Hashtable getResponseHeaders ()
    {
        if (connection == null)
        {
            return null;
        }
        return connection.headerFields ();
    }
    
    public final void addCookie (Cookie2 cookie)
    {
        if (cookie == null || cookie.getName () == null || cookie.getValue () == null)
        {
            throw new IllegalArgumentException ();
        }
        
        // Expired or non-matching cookies are dropped silently, and a new cookie goes ahead of the
        // existing ones.
        if (!cookie.isExpired () && cookie.domainMatches (url))
        {
            String cookies = cookie.nameValue ();
            String existing;
            
            // Add other cookies if available
            if ((existing = (String)requestHeaders.get ("Cookie")) != null)
            {
                cookies += "; " + existing;
            }
            
            requestHeaders.put ("Cookie", cookies);
        }
    }

    public final Vector getSetCookies ()
    {
        Vector cookies = null;
        Hashtable headers;

        if (connection != null)
        {
            if ((headers = connection.headerFields ()) != null)
            {
                for (Enumeration e = headers.keys (); e.hasMoreElements ();)
                {
                    String next = (String)e.nextElement ();
                    String value;

                    // Only the first Set-Cookie key is parsed; an unparsable value leaves the
                    // result null.
                    if (next.equalsIgnoreCase ("Set-Cookie"))
                    {
                        try
                        {
                            value = (String)headers.get (next);
                            cookies = Cookie2.parseHeader (value);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            // Do nothing because no cookie pattern was found
                        }
                        break;
                    }
                }
            }
        }

        return cookies;
    }

    /**
     * Return the location data for the connection (used if the response code
     * was a redirect).
     *
     * @return - String The 'location' object in the HTTP header. null if not
     * available
     */

    public final String getLocation ()
    {
        return connection == null ? null : connection.location ();
    }

    /**
     * Open and return an InputStream for this connection. When the direct
     * connection fails with an I/O error, the request is retried through the
     * proxy connection.
     *
     * @param body - The request body, or null
     * @return InputStream An input stream for reading data from this Connection
     * object
     */

    public final InputStream openInputStream (byte[] body) throws ErrorCodeException
    {
        // Opening a connection that is already registered is refused.
        if (ConnectionManager.getInstance ().isRegistered (this))
        {
            throw new ErrorCodeException ((short) 8);
        }

        // A request body disables chunked transfers
        if (body != null)
        {
            // A request body always turns chunking off, even if setChunkSize was called.
            chunked = false;
        }

        String targetUrl = this.url;
        ResourceProvider session;
        Identifiable profile = null;
        
        // Use the session's target URL when one is available
        if ((session = ConnectionManager.getInstance ().
        		getSession()) != null) {
            if ((profile = session.getContent ()) != null) {
            	// The session's content key replaces the constructor URL; cookie matching still
            	// uses the constructor URL.
            	targetUrl = profile.getKey();
            }
        }
        
        // Create the corresponding HTTP connection and input stream for
        // the resource
        try
        {

            // Chunked GET support. return the stream back if support is
            // enabled for the download
            if (chunked)
            {
                // Once the proxy has worked, ProxyHttpConnection.valid sends later connections
                // straight to it.
                if (ProxyHttpConnection.valid)
                {
                    connection = new ProxyHttpConnection (targetUrl, chunkSize);
                }
                else
                {
                    connection = new HttpConnection2 (targetUrl, chunkSize);
                }
                
                // Set the request properties from the request header table
                connection.setRequestHeaders (requestHeaders);
                
                stream = new PagedInputStream (connection);
            }
            else
            {
                if (ProxyHttpConnection.valid) {
                    connection = new ProxyHttpConnection (targetUrl, body);
                } else {
                    connection = new HttpConnection2 (targetUrl, body);
                }
                
                connection.setRequestHeaders (requestHeaders);
                
                stream = connection.openStream (0);
            }
        }
        catch (ErrorCodeException aee)
        {
            // Close down the server connection in the event of failure
            closeWithError (aee);
        }
        // Invalid URL support
        catch (IllegalArgumentException iae)
        {
            // Close down the server connection in the event of failure
            closeWithError (new ErrorCodeException ((short) 10));
        }
        // Handle both standard IO and unsupported operations
        catch (Exception e)
        {
            // On an I/O failure retry through the proxy connection
            if (e instanceof java.io.IOException) {
                try {

                    if (chunked) {
                        connection = new ProxyHttpConnection (targetUrl, chunkSize);
                        connection.setRequestHeaders (requestHeaders);
                        stream = new PagedInputStream (connection);
                    } else {
                        connection = new ProxyHttpConnection (targetUrl, body);
                        connection.setRequestHeaders (requestHeaders);
                        stream = connection.openStream (0);
                    }
                    
                    // Activate use of the proxy
                    ConnectionManager.getInstance ().registerConnection (this);
                    if (listener != null)
                    {
                        listener.onConnected ();
                    }
                    // The proxy is marked valid only after a retry through it succeeds.
                    ProxyHttpConnection.valid = true;
                    return stream;
                    
                } catch (Exception e3) {
                    // If the proxy also fails, its state is reset so later calls try the direct
                    // connection first.
                    ProxyHttpConnection.reset ();
                }
            }
            
            // Close down the server connection in the event of failure
            closeWithError (
              new ErrorCodeException ((short) 0));
        }

        // Associate the connection with the listener
        ConnectionManager.getInstance ().registerConnection (this);

        if (listener != null)
        {
            listener.onConnected ();
        }

        return stream;
    }

    private void closeWithError (ErrorCodeException ex) throws ErrorCodeException
    {
        // Close down the server connection in the event of failure
        StreamUtils.closeQuietly(stream);
        stream = null;

        try
        {
            // connection may be null here if the constructor threw, and that error is swallowed.
            connection.disconnect ();
        }
        catch (Exception e)
        {
        }
        connection = null;
        // Always throws, so the code after the catch runs only on success.
        throw ex;
    }
    
    /**
     * Close the connection and the associated objects. This includes the
     * open stream and the connection itself. This method must be called in
     * order for the client to properly indicate that the operation is
     * finished.
     */

    public final void close ()
    {
        StreamUtils.closeQuietly(stream);
        stream = null;

        // Close the HTTP connection
        if (connection != null)
        {
            connection.disconnect ();
            connection = null;
        }
        // Unregistering lets the same object open a stream again.
        ConnectionManager.getInstance ().unregisterConnection (this);
    }

    /**
     * Register a listener for the connection. This method is used to update
     * the status of the network flow in the UI
     *
     * @param listener - Listener to register
     */
    public final void setListener (DisplayController listener)
    {
        this.listener = listener;
    }

    /**
     * Return the size of the stream on the server (the amount of data
     * to be sent).
     *
     * @return long The length of the stream on the server if known. -1 if unknown
     */
    public final long getLength ()
    {
        return connection == null ? -1 : connection.contentLength ();
    }
}
