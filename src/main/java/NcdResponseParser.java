/*
 * Parses a server response and delegates each child element to a handler chosen by its name. The
 * ncdResponse root supplies the namespace that handlers later read through getNamespace, and root
 * is refused unless the session is primary. An optional capabilities list adds flags to the
 * matching server session. The content sink is stored here for handlers to fetch, so it must be
 * set before parsing.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class NcdResponseParser extends DelegatingConnection {
    private EventBase session;
    private String namespace;
    private ResultSink2 contentSink;

    public NcdResponseParser(EventBase session) {
        if (session == null) {
            // Every later step uses the session, so a null one is rejected at once.
            throw new IllegalArgumentException();
        }

        this.session = session;
    }

    public final EventBase getSession() {
        return session;
    }

    public final String getSessionId() {
        return session.getUri();
    }

    public final String getNamespace() {
        return namespace;
    }

    public final void setContentSink(ResultSink2 sink) {
        contentSink = sink;
    }

    public final ResultSink2 getContentSink() {
        return contentSink;
    }

    protected final QueryRequest createDelegate(String step, int routeCost, Hashtable param) {
        // Both query and message elements are handled by QueryXmlHandler; any other name yields
        // null.
        if (step.equals("query") || step.equals("message")) { // $NON-NLS-1$//$NON-NLS-2$
            return new QueryXmlHandler(this);
        } else if (step.equals("property")) { // $NON-NLS-1$
            return new PropertyHandler(this);
        } else if (step.equals("ncdSessionResponse")) { // $NON-NLS-1$
            return new SessionResponseHandler(this);
        } else if (step.equals("configurationResponse")) { // $NON-NLS-1$
            return new ConfigurationHandler(this);
        } else if (step.equals("purchaseResponse")) { // $NON-NLS-1$
            return new PurchaseHandler(this);
        } else if (step.equals("deliveryResponse")) { // $NON-NLS-1$
            return new DeliveryHandler(this);
        } else if (step.equals("discoveryResponse")) { // $NON-NLS-1$
            return new DiscoveryHandler(this);
        } else {
            return null;
        }
    }

    public final void sendWithParams(String root, int routeCost, Hashtable params, String encoding)
            throws ProtocolException {
        if (root.equals("ncdResponse")) { // $NON-NLS-1$
            params.get("version"); // $NON-NLS-1$

            namespace = (String) params.get("namespace"); // $NON-NLS-1$

            // Error 57 is raised for the root namespace when the session is not primary.
            if (namespace.equals("root") && !session.isPrimary()) {
                throw new SimpleTagged(57);
            }

            String caps = (String) params.get("capabilities"); // $NON-NLS-1$

            if (caps != null) {
                registerCapabilities(session.getUri(), namespace, caps);
            }
        }

        // The root element is always passed on to the base class after its own handling.
        super.sendWithParams(root, routeCost, params, encoding);
    }

    private static void registerCapabilities(String sessId, String namespace, String caps) {
        // Each recognized word adds one flag to the server found for this namespace and session.
        // For example, "subscriptions eventReports" adds flags 0 and 2, and unknown words are
        // ignored.
        Vector capabilities = UrlUtil.splitWords(caps);
        ServerSession ss = Namespace.findServer(namespace, sessId);

        Enumeration keys = capabilities.elements();
        String capability = null;

        while (keys.hasMoreElements()) {
            capability = (String) keys.nextElement();

            if (capability.equals("subscriptions")) { // $NON-NLS-1$
                ss.addFlag((short) 0);
            } else if (capability.equals("actionItems")) { // $NON-NLS-1$
                ss.addFlag((short) 1);
            } else if (capability.equals("eventReports")) { // $NON-NLS-1$
                ss.addFlag((short) 2);
            }
        }
    }

    /**
     * These overrides only forward to the base class.
     */
    public final void sendTo(String node, int charDelta) throws ProtocolException {
        super.sendTo(node, charDelta);
    }

    public final void flush() {
        super.flush();
    }

    public final void onProtocolError(ProtocolException e) throws ProtocolException {
        super.onProtocolError(e);
    }
}
