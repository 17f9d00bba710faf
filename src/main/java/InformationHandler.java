import java.util.Hashtable;

/**
 * Collects the children of a purchase's "information" element into a Triple: the purchased item's
 * id as title, its description as summary and the purchase option's id as body. The Triple is
 * handed to the purchase when "information" closes.
 */
public final class InformationHandler implements QueryRequest {
    private Purchase purchase;
    private NcdResponseParser session;
    private Triple information;

    public InformationHandler(Purchase purchase, NcdResponseParser session) {
        if (purchase == null) {
            throw new IllegalArgumentException("InformationHandler:PurchaseParsingListener<null>");
        }
        this.purchase = purchase;
        this.session = session;
        information = new Triple();
    }

    // protocol errors are passed on unchanged
    public final void onProtocolError(ProtocolException pe) {
        InformationHandler.<RuntimeException>rethrow(pe);
    }

    private static <T extends Throwable> void rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final void flush() {
    }

    public final void sendTo(String name, int depth) {
        if (name.equals("information")) {
            purchase.applyUpdate(information);
        }
    }

    public final void sendWithParams(String name, int depth, Hashtable attributes, String text)
            throws ProtocolException {
        if (name.equals("purchasedItem")) {
            if (attributes != null && attributes.get("id") != null) {
                information.setTitle((String) attributes.get("id"));
            }
        } else if (name.equals("description")) {
            if (text != null) {
                information.setSummary(text);
            }
        } else if (name.equals("purchaseOption")) {
            String namespace = attributes != null ? (String) attributes.get("namespace") : null;
            if ("root".equals(namespace) && !session.getSession().isPrimary()) {
                throw new SimpleTagged(57);
            }
            if (attributes != null && attributes.get("id") != null) {
                information.setBody((String) attributes.get("id"));
            }
        }
    }
}
