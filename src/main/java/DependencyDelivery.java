import java.util.Vector;

/**
 * Delivery request for the content info of a list of items sent as one event. The delivery
 * response's content info entries go to the owner.
 */
public final class DependencyDelivery extends EventBase {

    private ResultSink2 owner;
    private Vector items;

    public DependencyDelivery(String service, String token, Vector items, ResultSink2 owner) {
        super(service, token);
        this.items = items;
        this.owner = owner;
    }

    public final void visitChildren(XmlElement element) {
        final XmlElement request = new XmlElement("pp:deliveryRequest");
        // Every entry must be an ItemKey.
        for (int i = 0; i < items.size(); i++) {
            request.addChild(RequestBuilder.createItemElement((ItemKey) items.elementAt(i)));
        }
        element.addChild(request);
    }

    protected final QueryRequest createContext() {
        final NcdResponseParser query = new NcdResponseParser(this);
        query.setContentSink(owner);
        return query;
    }
}
