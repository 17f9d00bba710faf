/*
 * Builds a purchase request event for a list of items: visitChildren adds one pp:purchaseRequest
 * element holding an item element for each ItemKey, and createContext returns a response parser
 * that forwards parsed content to the owner sink.
 */
import java.util.Vector;

public final class PurchaseRequest extends EventBase {

    private ResultSink2 owner;
    private Vector items;

    public PurchaseRequest(Vector items, String campaignInstanceId, String requestId,
            ResultSink2 owner) {
        super(campaignInstanceId, requestId);
        this.items = items;
        this.owner = owner;
    }

    public final void visitChildren(XmlElement element) {
        // Create request
        final XmlElement request = new XmlElement("pp:purchaseRequest");

        // Entries must be ItemKeys; an empty vector yields an empty request element.
        for (int i = 0; i < items.size(); i++) {
            request.addChild(RequestBuilder.createItemElement(((ItemKey)items.
                    elementAt(i))));
        }

        // Add purchase request
        element.addChild(request);
    }

    protected final QueryRequest createContext() {
        final NcdResponseParser query = new NcdResponseParser(this);

        query.setContentSink(owner);

        return query;
    }

    protected final void onHeaders(final HttpClientConnection connection) throws CodedException {
        super.onHeaders(connection);
    }
}
