import java.util.Hashtable;

/**
 * A base class for creating QueryRequests that dynamically delegate the
 * responsibility of making the queries to another QueryRequest. When creating
 * a subclass of DelegatingConnection, only createDelegate() needs to be
 * implemented
 */
public abstract class DelegatingConnection implements QueryRequest {
    /** Object that receives the delegated calls */
    private QueryRequest delegate = null;
    /** The host of the delegate */
    private String delegateHost = null;
    /** The port of the delegate */
    private int delegatePort = 0;

    /**
     * Method creating the delegated connection.
     *
     * @param destination a parameter that can be used for selecting the delegate
     * @param type the type of the request
     * @param params the parameters for the request
     * @return the created connection
     */

    protected abstract QueryRequest createDelegate(String destination,
                                                   int type,
                                                   Hashtable params);

    /**
     * Delegating implementation of {@link QueryRequest#sendWithParams}
     * Lazily creates the delegate into which operations are delegated
     * into
     *
     * @param destination the destination host
     * @param type the type of the request
     * @param params the parameters for the request
     * @param data content to be posted within this request
     *
     */
    public void sendWithParams(String destination,
                               int type,
                               Hashtable params,
                               String data)
        throws ProtocolException {

        // The delegate is created on first use. Destination and type are remembered as host and
        // port so that sendTo can tell when this exchange ends.
        if (this.delegate == null) {
            this.delegate = createDelegate(destination, type, params);
            if (this.delegate != null) {
                this.delegateHost = destination;
                this.delegatePort = type;
            }
        }

        // If createDelegate returned null, the call is dropped silently and will try to create a
        // delegate again next time.
        if (this.delegate != null) {
            this.delegate.sendWithParams(destination, type, params, data);
        }

    }


    public void sendTo(String destination, int type) throws ProtocolException {
        if (this.delegate != null) {
            this.delegate.sendTo(destination, type);
        }

        // Only a sendTo with the same destination and type the delegate was created for flushes it
        // and drops it, so the next sendWithParams creates a new one.
        if (this.delegate != null && 
            destination.equals(this.delegateHost) &&
            type == this.delegatePort) {

            this.delegate.flush();
            this.delegate = null;
        }               
    }

    public void flush() {}

    /**
     * Delegating implementation of {@link QueryRequest#onProtocolError} If
     * the delegate has been created, delegates the call, otherwise rethrows
     * the passed exception
     *
     * @param ex the thrown exception
     */
    
    public void onProtocolError(ProtocolException ex) 
        throws ProtocolException {

        if (this.delegate != null) {
            this.delegate.onProtocolError(ex);
        } else {
            // Without a delegate there is nothing to handle the error, so it goes back to the
            // caller.
            throw ex;
        }
    }
}
