/**
 * Builds a purchase request event for one product: visitChildren adds a single purchase element,
 * with details when withDetails was set, and createContext returns a response parser that forwards
 * parsed content to the owner sink.
 */
public final class SingleItemPurchaseRequest extends EventBase {

    private Purchase2 product = null;
    private ResultSink2 owner;
    private boolean withDetails = false;

    public SingleItemPurchaseRequest(String campaignInstanceId, String requestId, Purchase2 product,
            ResultSink2 owner, boolean withDetails) {
        super(campaignInstanceId, requestId);
        this.owner = owner;
        this.product = product;
        this.withDetails = withDetails;
    }

    public final void visitChildren(XmlElement element) {
        element.addChild(RequestBuilder.createPurchaseElement(product, withDetails));
    }

    protected final QueryRequest createContext() {
        final NcdResponseParser query = new NcdResponseParser(this);
        query.setContentSink(owner);
        return query;
    }

    protected final void onHeaders(HttpClientConnection connection) throws CodedException {
        super.onHeaders(connection);
    }
}
