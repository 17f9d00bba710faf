import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the XML of catalog requests: the request root, structure and entity data lookups, tag
 * sets, searches, purchases and subscriptions.
 */
public final class RequestBuilder {
    /** Token -> Vector of elements waiting for the next request of that session. */
    private static final Hashtable pending = new Hashtable();

    private RequestBuilder() {
    }

    /**
     * The root of a request to uri: the protocol version and the session's namespace (token),
     * with the elements appended for the session since its last request. A primary request also
     * carries the answers of the server-driven dialogs collected for its URI (their response URI).
     */
    public static XmlElement build(String uri, String token, boolean primary) {
        XmlElement root = createRequest(token, primary);
        Vector appended;
        synchronized (pending) {
            appended = (Vector) pending.remove(token);
        }
        for (int i = 0; appended != null && i < appended.size(); i++) {
            root.addChild((XmlElement) appended.elementAt(i));
        }
        if (primary) {
            Vector answers = AlertDispatcher.getInstance().takeListeners(uri);
            for (int i = 0; answers != null && i < answers.size(); i++) {
                root.addChild((XmlElement) answers.elementAt(i));
            }
        }
        return root;
    }

    /**
     * An empty request root; namespace may be null.
     */
    public static XmlElement createRequest(String namespace, boolean primary) {
        XmlElement root = new XmlElement("ncdRequest");
        root.setAttribute("version", "3.0");
        if (namespace != null) {
            root.setAttribute("namespace", namespace);
        }
        return root;
    }

    /**
     * Adds a changed element to the next request of the session named by token.
     */
    public static void appendRequest(String token, XmlElement child) {
        synchronized (pending) {
            Vector elements = (Vector) pending.get(token);
            if (elements == null) {
                elements = new Vector();
                pending.put(token, elements);
            }
            elements.addElement(child);
        }
    }

    private static XmlElement locator(String name, ItemKey key) {
        XmlElement element = new XmlElement(name);
        element.setAttribute("id", key.getId());
        element.setAttribute("namespace", key.getNamespace());
        if (key.getLabel() != null) {
            element.setAttribute("checksum", key.getLabel());
        }
        return element;
    }

    /**
     * Structure lookups of structureKeys to the given depth (with children when withChildren) and
     * entity data lookups of dataKeys, in one element.
     */
    public static XmlElement build(Vector structureKeys, Vector dataKeys, boolean withChildren, int depth) {
        XmlElement request = new XmlElement("dp:restRequest");
        for (Enumeration e = structureKeys.elements(); e.hasMoreElements();) {
            XmlElement structure = locator("dp:getStructure", (ItemKey) e.nextElement());
            structure.setAttribute("depth", Integer.toString(withChildren ? Math.max(depth, 1) : 0));
            request.addChild(structure);
        }
        for (Enumeration e = dataKeys.elements(); e.hasMoreElements();) {
            request.addChild(locator("dp:getEntityData", (ItemKey) e.nextElement()));
        }
        return request;
    }

    public static XmlElement build(Vector structureKeys, Vector dataKeys) {
        return build(structureKeys, dataKeys, false, 0);
    }

    public static XmlElement createItemsElement(Vector structureKeys, Vector dataKeys) {
        return build(structureKeys, dataKeys, true, 1);
    }

    /**
     * The same lookups, one request element per structure key.
     */
    public static Vector buildLeafRequests(Vector structureKeys, Vector dataKeys, boolean withChildren, int depth) {
        Vector requests = new Vector();
        for (Enumeration e = structureKeys.elements(); e.hasMoreElements();) {
            Vector one = new Vector(1);
            one.addElement(e.nextElement());
            requests.addElement(build(one, dataKeys, withChildren, depth));
        }
        if (structureKeys.isEmpty() && !dataKeys.isEmpty()) {
            requests.addElement(build(structureKeys, dataKeys, withChildren, depth));
        }
        return requests;
    }

    /**
     * A search under each root key for the rule's pattern. single: one root is searched; get: the
     * matches' entity data is asked for as well; strategy: the sort criteria.
     */
    public static Vector buildRequests(Vector roots, MatchRule rule, int strategy, boolean single, boolean get) {
        Vector requests = new Vector();
        if (rule == null) {
            return requests;
        }
        XmlElement search = new XmlElement("dp:search");
        search.setAttribute("matchRule", rule.getPattern());
        search.setAttribute("criteria", Integer.toString(strategy));
        search.setAttribute("withData", get ? "true" : "false");
        for (int i = 0; i < roots.size() && (!single || i < 1); i++) {
            search.addChild(locator("dp:root", (ItemKey) roots.elementAt(i)));
        }
        requests.addElement(search);
        return requests;
    }

    /**
     * A tag-set request: at most count tags of the named set under each locator.
     */
    public static XmlElement buildRequest(String name, int count, Vector locators) {
        XmlElement request = new XmlElement("dp:getTagSets");
        request.setAttribute("name", name);
        request.setAttribute("maxCount", Integer.toString(count));
        for (Enumeration e = locators.elements(); e.hasMoreElements();) {
            request.addChild(locator("dp:root", (ItemKey) e.nextElement()));
        }
        return request;
    }

    /**
     * The match pattern for names holding the (already encoded) value.
     */
    public static String buildQuery(String value) {
        return "name like '%" + value + "%'";
    }

    public static XmlElement createItemElement(ItemKey key) {
        return locator("pp:item", key);
    }

    /**
     * The buy of a purchase: the item, its variant, the purchase option and the payment method;
     * with details, the server also sends the delivery.
     */
    public static XmlElement createPurchaseElement(Purchase2 purchase, boolean withDetails) {
        XmlElement element = new XmlElement("pp:purchase");
        element.setAttribute("details", withDetails ? "true" : "false");
        // The transaction id the first answer gave marks the confirming request
        if (purchase.getDescription() != null) {
            element.setAttribute("transactionId", purchase.getDescription());
        }
        Callback2 entity = purchase.getEntity();
        if (entity != null && entity.getPrimaryRef() != null) {
            element.addChild(createItemElement(entity.getPrimaryRef()));
        }
        if (purchase.getVariant() != null) {
            XmlElement variant = new XmlElement("pp:entityVariant");
            variant.setAttribute("id", purchase.getVariant().getId());
            element.addChild(variant);
        }
        if (purchase.getPurchaseOptions() != null) {
            element.addChild(locator("pp:purchaseOption", purchase.getPurchaseOptions().toLocator()));
        }
        PaymentMethod method = purchase.getCurrentOption();
        if (method != null) {
            XmlElement payment = new XmlElement("pp:paymentMethod");
            payment.setAttribute("id", method.getPaymentId());
            element.addChild(payment);
        }
        return element;
    }
}
