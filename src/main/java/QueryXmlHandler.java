import java.util.Hashtable;

/**
 * Extracts dialog boxes from query responses.
 */
public final class QueryXmlHandler extends DelegatingConnection
    implements QueryRequest {
    /** Base manual parser object. */
    private NcdResponseParser context;
    /** Nesting level at which query elements are expected. */
    private int queryDepth = -1;
    /** Nesting level of the current query element. */
    private int queryLevel = -1;
    /** The current query where entries are added to. */
    private InteractionElement currentQuery = null;

    /** The element where to add sub-fields. */
    private FormField currentElement = null;
    /** Currently populated element. */
    private PropertyEntry currentOption = null;

    /** Child parser. */
    private QueryXmlHandler childHandler = null;

    /**
     * Creates empty object.
     *
     * @param owner the object holding global state
     */
    public QueryXmlHandler(final NcdResponseParser owner) {
        if (owner == null) {
            throw new IllegalArgumentException("QueryHandler(null)");
        }
        context = owner;
    }

    /**
     * Creates a delegate for nested queries.
     *
     * @param localName the element name
     * @param depth document depth
     * @param args parameters
     * @return the handler for the current node or null
     */
    protected final QueryRequest createDelegate(final String localName,
                                                final int depth,
                                                final Hashtable args) {
        QueryXmlHandler qh = null;
        if (localName.equals("query") || localName.equals("message")) {
            // A nested handler is created only at the expected query depth.
            if (depth == queryDepth) {
                qh = new QueryXmlHandler(context);
            }
        }
        return qh;
    }

   /**
    * Constructs the element.
    *
    * @param localName element name; should not be null
    * @param depth document depth
    * @param args attributes
    * @param elementText content
    * @throws SimpleTagged if user activation is not allowed
    */
    public void sendWithParams(final String localName,
                                  final int depth,
                                  final Hashtable args,
                                  final String elementText) throws SimpleTagged {
        // The first element seen fixes the depth at which queries are expected.
        if (queryDepth == -1) {
            queryDepth = depth;
        }
        if (localName.equals("query") || localName.equals("disclaimer")
                || localName.equals("information") || localName.equals("message")) {
            // We must register this as current query
            queryLevel = depth;
            // Sub-elements are now expected one level below this query.
            queryDepth = queryLevel + 1; // Prepare to read sub-queries
            if ("global".equals(args.get("userActivation"))) {
                if (!context.getSession().isPrimary()) {
                    // Throws for global user activation when the session does not allow it.
                    throw new SimpleTagged(56);
                }
            }
            String id = (String) args.get("id");
            String namespace = (String) args.get("namespace");
            if (namespace == null) {
                namespace = context.getNamespace();
            }
            String t = (String) args.get("triggers");
            if (t != null) {
                Namespace ns;
                ns = Namespace.forName(namespace);
                // Triggers are matched by substring, so one attribute can set several namespace
                // entries.
                if (t.indexOf("enter") != -1) {
                    ns.setHost(id);
                }
                if (t.indexOf("launch") != -1) {
                    ns.setRealm(id);
                }
                if (t.indexOf("buy") != -1) {
                    ns.setPath(id);
                }
                if (t.indexOf("details") != -1) {
                    ns.setUser(id);
                }
            }
            currentQuery = new InteractionElement(id, namespace);
            currentQuery.applyParams(args);
            if (localName.equals("disclaimer")) {
                currentQuery.setSemantics("disclaimer");
            } else if (localName.equals("information")) {
                currentQuery.setSemantics("information");
            }
        }
        if (localName.equals("queryElement")) {
            if (depth == queryDepth) {
                if (!(currentQuery instanceof InteractionChallenge)) {
                    args.get("id");
                    args.get("namespace");
                    // The query is upgraded to an InteractionChallenge the first time it gets a form
                    // element.
                    currentQuery = new InteractionChallenge(currentQuery);
                }
                currentElement = new FormField(args);
                if (depth == queryLevel + 1) {
                    // Only those on the first level
                    ((InteractionChallenge) currentQuery).addChild(currentElement);
                }
            } else if (depth == queryDepth + 1) {
                // A sub-element gets its own handler.
                childHandler = new QueryXmlHandler(context);
            }
        }
        if (childHandler == null) {
            // We support simple data fields only.
            if (localName.equals("option")) {
                // Option children are one level deeper, so the expected depth is raised until the
                // option closes in sendTo.
                queryDepth++;
                currentOption = new PropertyEntry(args);
            } else if (localName.equals("name") && depth == queryDepth + 1) {
                // Only valid as sub-element of option
                currentOption.setEntry((String) args.get("key"), elementText);
            } else if (localName.equals("bodyText")) {
                currentQuery.setText((String) args.get("key"), elementText);
            } else if (localName.equals("title")) {
                currentQuery.setIcon((String) args.get("key"), elementText);
            } else if (localName.equals("label") || localName.equals("description") ||
                       localName.equals("defaultValue")) {
                currentElement.setField(localName, (String) args.get("key"), elementText);
            } else if (localName.equals("data")) {
                currentElement.setPinImage((String) args.get("uri"),
                                        (String) args.get("mime"));
            }
        } else {
            // Redirect message to child handler
            childHandler.sendWithParams(localName, depth, args, elementText);
        }
    }

    /**
     * Handles the end of an element.
     *
     * @param localName tag name
     * @param depth tree nesting level
     * @throws ResponseAbortException execution control
     */
    public void sendTo(final String localName, final int depth)
        throws ResponseAbortException {
        // The closing tag is forwarded first so the child finishes its own element before it is
        // attached.
        if (localName.equals("queryElement") && childHandler != null) {
            childHandler.sendTo(localName, depth);
        }
        if (localName.equals("queryElement") && depth == queryDepth + 1) {
            currentElement.addChild(childHandler.currentElement);
            childHandler = null;
        } else if (localName.equals("option") && depth == queryDepth) {
            // Restores the depth that was raised when the option opened.
            queryDepth--;
            currentElement.addChoice(currentOption);
            currentOption = null;
        } else if ((localName.equals("query") || localName.equals("message"))
                && currentQuery != null) {
            // The query is finalised when it closes. Immediate queries block the parsing thread,
            // and others are stored for later display.
            currentQuery.setResponseUri(context.getSessionId());
            if ("payment".equals(currentQuery.getSemantics()) ||
                    "disclaimer".equals(currentQuery.getSemantics())) {
                if (Purchase.isInProgress()) {
                    if ("disclaimer".equals(currentQuery.getSemantics())) {
                        Purchase.getInstance().setPendingPayload(currentQuery.toLocator());
                    } else {
                        Purchase.getInstance().setResult(currentQuery.toLocator());
                    }
                }
            }
            if (currentQuery.isImmediate()) {
                ResponseWaiter waiter;
                waiter = new ResponseWaiter();
                Object monitor = waiter.submit(currentQuery);
                if (monitor != null) {
                    // Wait until the query has been handled.
                    synchronized (monitor) {
                        try {
                            if (!waiter.isCompleted()) {
                                monitor.wait();
                            }
                        } catch (InterruptedException ire) {
                            // Continue once woken up.
                        }
                    }
                }
                if (waiter.isSucceeded()) {
                    // A successful wait aborts the response with code 1.
                    throw new ResponseAbortException((short) 1);
                }
                if (currentQuery instanceof InteractionChallenge) {
                    InteractionChallenge query = (InteractionChallenge) currentQuery;
                    if (!Purchase.isInProgress() && !query.isRequired() && waiter.isSucceeded()) {
                        if (query.isRespondAlways()) {
                            EventBase r = new EventBase(context.getSessionId(),
                                                        context.getNamespace());
                            TaskManager.getInstance().addTask(r);
                        }
                        throw new ResponseAbortException((short) 1);
                    }
                }
                if (waiter.isReady()) {
                    if ("warning".equals(currentQuery.getSemantics()) ||
                            "authentication".equals(currentQuery.getSemantics())) {
                        // A warning or authentication query that is ready aborts the response with
                        // code 3.
                        throw new ResponseAbortException((short) 3);
                    }
                }
            } else {
                AlertDispatcher.getInstance().store(currentQuery);
            }
        }
    }
}
