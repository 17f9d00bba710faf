import java.util.Hashtable;

/**
 * Reads the server's answer to a report: an "error" element fails the report with its code.
 */
public final class QueryResponseParser implements QueryRequest {
    public QueryResponseParser(EventBase request) {
    }

    public final void sendWithParams(String name, int depth, Hashtable params, String text) throws ProtocolException {
        if (name.equals("error")) {
            int code = 0;
            try {
                code = Integer.parseInt((String) params.get("code"));
            } catch (Exception e) {
                // No code given
            }
            throw new ProtocolException(code);
        }
    }

    public final void sendTo(String name, int depth) {
    }

    public final void flush() {
    }

    // protocol errors are passed on unchanged
    public final void onProtocolError(ProtocolException pe) throws ProtocolException {
        throw pe;
    }
}
