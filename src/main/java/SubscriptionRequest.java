import java.util.Vector;

/**
 * A SubscriptionRequest asks the server for the subscription status
 * of an item or unsubscribes from it; when built with a namespace
 * it sends a discovery request instead.
 *
 */
public final class SubscriptionRequest extends EventBase
{

    /** The item the subscription refers to. */
    private ItemKey item;

    private ResultSink2 sink;

    /**
     * Used only by the item constructor; chooses unsubscribe over a status request.
     */
    private boolean unsubscribe = false;

    /**
     * Non-null only when built from a namespace, which switches writeRequest() to a discovery
     * request.
     */
    private ItemKey key = null;

    /**
     * Creates a new <code>SubscriptionRequest</code>
     * for the subscription of a specific item.
     * <p>
     * If the unsubscribe argument is true the request unsubscribes
     * from the item, otherwise it asks for its status.
     * <p>
     * The sink will be the component to receive the results.
     * 
     * @param section
     * @param cont
     * @param item
     * @param sink
     * @param unsubscribe2
     */
    public SubscriptionRequest(String section, String cont, ItemKey item, ResultSink2 sink, boolean unsubscribe2)
    {
        super(section, cont);
        this.item = item;
        this.sink = sink;
        this.unsubscribe = unsubscribe2;
    }

    /**
     * 
     * @param src
     * @param cont
     * @param nmspc
     * @param resultSink
     */
    public SubscriptionRequest(String src, String cont, String nmspc, ResultSink2 resultSink)
    {
        super(src, cont);
        sink = resultSink;
        // The key holds the namespace, the cont value and an empty third field.
        key = new ItemKey( nmspc, cont, "");
    }

    protected final void assembleRequest(XmlElement grammar)
    {
        super.assembleRequest(grammar);
        
        // The item branch requires item to be non-null.
        if( key == null )
        {
            XmlElement ncdRequest = RequestBuilder.createRequest(null, false);
            XmlElement p = null;
            if( unsubscribe )
            {
                p = new XmlElement("pp:unsubscribe");
                // Namespace and label are optional attributes added only when set; the label is
                // sent as "checksum".
                p.setAttribute("id", item.getId());
                if (item.getNamespace() != null)
                {
                    p.setAttribute("namespace", item.getNamespace());
                }
                if (item.getLabel() != null)
                {
                    p.setAttribute("checksum", item.getLabel());
                }
            }
            else
            {
                p = new XmlElement("pp:getStatus");
                p.setAttribute("id", item.getId());
                if (item.getNamespace() != null)
                {
                    p.setAttribute("namespace", item.getNamespace());
                }
                if (item.getLabel() != null)
                {
                    p.setAttribute("checksum", item.getLabel());
                }
            }
            // subMap 
            XmlElement subMap = new XmlElement("pp:subscription");
            subMap.addChild(p);
            ncdRequest.addChild(subMap);
            grammar.addChild(ncdRequest);
            return;
        }
        
        XmlElement newXmlElement = new XmlElement( "dp:discoveryRequest" );
        Vector v = new Vector();
        v.addElement( key );
        // The discovery request holds just the one key, with an empty second list.
        newXmlElement.addChild( RequestBuilder.createItemsElement( v, new Vector() ) );
        grammar.addChild( newXmlElement );
    }

    protected final QueryRequest createContext()
    {
        NcdResponseParser listener = new NcdResponseParser(this);
        listener.setContentSink(sink);
        return listener;
    }

    public final ItemKey getItem()
    {
        // Null for requests built from a namespace.
        return item;
    }
}
