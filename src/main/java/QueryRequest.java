/*
 * Contract for sending a query to a host and port, with or without parameters, plus flush; each
 * step may throw ProtocolException.
 */
import java.util.Hashtable;

public interface QueryRequest {
    void sendWithParams(String host, int port, Hashtable params,
                        String searchTerm)
            throws ProtocolException;

    void sendTo(String host, int port)
            throws ProtocolException;

    void flush()
            throws ProtocolException;

    void onProtocolError(ProtocolException ex) throws ProtocolException;
}
