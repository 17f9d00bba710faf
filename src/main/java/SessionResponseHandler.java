import java.util.Hashtable;

/**
 * Reads the ncdSessionResponse element: the server's session id and how long it stays valid
 * (expirationDelta, as in the configuration response). It is kept as an entry of the server
 * session of the response's namespace and URI, bound to the current SIM card.
 */
public final class SessionResponseHandler implements QueryRequest {
    private NcdResponseParser context;

    public SessionResponseHandler(NcdResponseParser context) {
        if (context == null) {
            throw new IllegalArgumentException("SessionResponseHandler(null)");
        }
        this.context = context;
    }

    public final void sendWithParams(String name, int depth, Hashtable attributes, String text) {
        if (!name.equals("ncdSessionResponse")) {
            return;
        }
        String id = (String) attributes.get("sessionId");
        if (id == null) {
            return;
        }
        Cookie entry = new Cookie("sessionId");
        entry.addValue(id);
        entry.setDomain(this.context.getSessionId());
        entry.setSimId(Settings.getString((short) 115));
        String delta = (String) attributes.get("expirationDelta");
        if (delta != null) {
            entry.setExpires(AppStartupTask.dateFromDelta(delta));
        }
        Namespace.findServer(this.context.getNamespace(), this.context.getSessionId()).updateEntry(entry);
    }

    public final void sendTo(String name, int depth) {
    }

    public final void flush() {
    }

    public final void onProtocolError(ProtocolException e) throws ProtocolException {
        throw e;
    }
}
