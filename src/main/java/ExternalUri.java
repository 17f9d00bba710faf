import java.util.Hashtable;

/**
 * Holds a uri and the HTTP headers to be sent with it.
 */
public final class ExternalUri {
    
    /** url to be contacted  */
    private String uri = "";
    /** names and values of headers which want to be sent **/
    private Hashtable headers;

    /**
     * Initialize
     */
    public ExternalUri()
    {
    }
    
    /**
     * Set uri which should be opened
     * 
     * @param uri String with uri
     */
    public final void setUri(String uri) {
        if(null == uri || uri.equals("")) {
            throw new IllegalArgumentException("Uri can not be set null or empty for ExternalUri");
        }
        this.uri = uri;
    }
    
    /**
     * Adds a header to the HTTP call
     * 
     * @param name String with header name
     * @param value String with header value
     */
    public final void addHeader(String name, String value)
    {
        if(name == null || value == null) {
            throw new IllegalArgumentException("Illegal information for the HTTP");
        }
        if(null == headers) {
            this.headers = new Hashtable();
        }
        headers.put(name,value);
    }
    
    /**
     * Reads the url if one has been set
     * 
     * @return String which holds a url
     */
    public final String getUri() {
        return uri;
    }
}
