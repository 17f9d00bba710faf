import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the handlers that fetch catalog content. Request elements are queued per server and
 * namespace (a StringPair of the key's extra and namespace); flushRequests puts each queue into one
 * ContainerNode request. run() sends the requests one after the other and the responses are parsed
 * into this handler, which is their content sink. After each request processPending may queue
 * follow-up requests; when none is left, notifyComplete tells the listener the status: 0 all
 * succeeded, 1 cancelled, 2 some failed, 3 all failed.
 */
public abstract class AbstractSyncHandler extends CancellableTask implements ResultSink2, TimeListener {
    /** Told of progress and of the outcome; may be null. */
    protected final StatusListener listener;
    /** Structures received so far. */
    protected final Vector results = new Vector();
    /** Metadata records made here for nodes of the results; stored when the handler completes. */
    protected final Vector channels = new Vector();
    /** Request elements per key, not yet put into a request. */
    private Hashtable queued = new Hashtable();
    /** Requests ready to be sent. */
    private Vector ready = new Vector();
    private CancellableTask current = null;
    private boolean stopped = false;

    protected AbstractSyncHandler(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the status ends a sync with content to show: all or some requests succeeded.
     */
    public static boolean isTerminalCode(int status) {
        return status == 0 || status == 2;
    }

    protected final synchronized void insertRequest(StringPair key, XmlElement request) {
        if (request == null) {
            return;
        }
        Vector list = (Vector) this.queued.get(key);
        if (list == null) {
            list = new Vector();
            this.queued.put(key, list);
        }
        list.addElement(request);
    }

    protected final void insertRequest(StringPair key, Vector requests) {
        if (requests == null) {
            return;
        }
        for (Enumeration e = requests.elements(); e.hasMoreElements();) {
            insertRequest(key, (XmlElement) e.nextElement());
        }
    }

    /**
     * Puts the queued request elements of each server and namespace into one request.
     */
    protected final synchronized void flushRequests() {
        for (Enumeration e = this.queued.keys(); e.hasMoreElements();) {
            StringPair key = (StringPair) e.nextElement();
            ContainerNode request = new ContainerNode(key.getKey(), key.getValue(), this);
            for (Enumeration r = ((Vector) this.queued.get(key)).elements(); r.hasMoreElements();) {
                request.addChild((XmlElement) r.nextElement());
            }
            submit(request);
        }
        this.queued.clear();
    }

    protected final synchronized void submit(ContainerNode request) {
        this.ready.addElement(request);
    }

    /**
     * A metadata record made here for the given key, or null.
     */
    protected final ContentSpec findChannel(ItemKey key) {
        for (Enumeration e = this.channels.elements(); e.hasMoreElements();) {
            ContentSpec record = (ContentSpec) e.nextElement();
            if (key.equals(record.toLocator())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Marks the server sessions of the queued requests as forced or not.
     */
    protected final synchronized void markForced(boolean forced) {
        for (Enumeration e = this.queued.keys(); e.hasMoreElements();) {
            StringPair key = (StringPair) e.nextElement();
            Namespace.findServer(key.getValue(), key.getKey()).markForced(forced);
        }
    }

    /**
     * Sends the requests in the background; the listener hears the outcome.
     */
    public final void start() {
        TaskManager.getInstance().addTask(this);
    }

    /**
     * Sends the requests in the calling thread and returns when they are done.
     */
    public final void load() {
        run();
    }

    public final void run() {
        int sent = 0;
        int failed = 0;
        boolean refused = false;
        flushRequests();
        while (!this.stopped) {
            ContainerNode request;
            synchronized (this) {
                if (this.ready.isEmpty()) {
                    break;
                }
                request = (ContainerNode) this.ready.elementAt(0);
                this.ready.removeElementAt(0);
                this.current = request;
            }
            reset(request);
            boolean ok = false;
            try {
                // executeTask sends it again when it asks so (CodedException(1))
                TaskManager.executeTask(request);
                ok = true;
            } catch (Exception e) {
                failed++;
                // a cancelled or forbidden request ends the sync as cancelled
                if (e instanceof CodedException && ((CodedException) e).getCode() == 0
                        || e instanceof ErrorCodeException && ((ErrorCodeException) e).getCode() == 12) {
                    refused = true;
                }
            }
            sent++;
            synchronized (this) {
                this.current = null;
            }
            if (!this.stopped) {
                processPending(request, !ok);
            }
        }
        int status;
        if (this.stopped || refused) {
            status = 1;
        } else if (failed == 0) {
            status = 0;
        } else if (failed < sent) {
            status = 2;
        } else {
            status = 3;
        }
        notifyComplete(status);
    }

    public void cancel() {
        super.cancel();
        CancellableTask running;
        synchronized (this) {
            this.stopped = true;
            running = this.current;
        }
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Called before a request is sent.
     */
    protected void reset(CancellableTask request) {
    }

    /**
     * Called after a request ended; failed tells whether it failed. Sends what was queued meanwhile.
     */
    protected void processPending(CancellableTask request, boolean failed) {
        flushRequests();
    }

    /**
     * Stores the records made here and tells the listener the final status.
     */
    protected void notifyComplete(int status) {
        if (isTerminalCode(status)) {
            for (Enumeration e = this.channels.elements(); e.hasMoreElements();) {
                addType((ContentSpec) e.nextElement());
            }
        }
        this.channels.removeAllElements();
        if (this.listener != null) {
            this.listener.onStatus(status);
        }
    }

    public final void onStart(long total) {
        if (this.listener != null) {
            this.listener.onStart(total);
        }
    }

    public final void onEnd(long done) {
        if (this.listener != null) {
            this.listener.onEnd(done);
        }
    }

    // ResultSink2: what the responses hold

    public void addType(ContentSpec spec) {
        StoreRegistry.getMdStore().put(spec.toLocator(), spec);
    }

    /**
     * A folder that expired on the server or was removed there: the stored copy is dropped, so the
     * next visit fetches it again.
     */
    public void addFilter(String id, String namespace, boolean removed) {
        StoreRegistry.getStringStore().removeEntry(new ItemKey(id, namespace, null));
    }

    /**
     * A structure: kept with the results and stored.
     */
    public void addResult(TreeNode node) {
        this.results.addElement(node);
        StoreRegistry.getStringStore().putEntry(node);
    }

    /**
     * Entities the server reported missing: their stored metadata is dropped.
     */
    public void setItems(Vector missing) {
        for (Enumeration e = missing.elements(); e.hasMoreElements();) {
            StoreRegistry.getMdStore().evict(e.nextElement());
        }
    }

    public void addSource(PurchaseOption option) {
    }

    public void addEntry(DownloadItem item) {
    }

    public void addNotice(ContentInfo info) {
    }

    public void addLink(ExtendedUri link) {
    }

    public void addRecord(ServiceNamespace record) {
    }

    public void addTag(SubscriptionStatus status) {
    }
}
