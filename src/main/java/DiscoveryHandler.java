import java.util.Hashtable;
import java.util.Vector;

/**
 * This handler creates objects as these are encountered in the stream.
 */
public final class DiscoveryHandler extends DelegatingConnection {

    // reference to the Context creating this handler - used to pass
    // information between handlers for the purpose of object creation
    private NcdResponseParser m_context;

    public DiscoveryHandler(NcdResponseParser context) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "DiscoveryHandler(null)");
        }

        m_context = context;
    }

    // Factory method
    protected final QueryRequest createDelegate(String tag, int ns, Hashtable attributes) {
        QueryRequest el = null;
        if (tag.equals("expiredCache") && ns == 3) {
            el = new ExpiredCacheHandler(m_context);
        } else if (tag.equals("entityData") && ns == 3) {
            el = new EntityDataHandler(m_context);
        }else if (tag.equals("structure") && ns == 3) {
            el = new StructureXmlHandler(m_context);
        } else if (tag.equals("tagSets") && ns == 3) {
            el = new TagSetsHandler(m_context);
        } else if (tag.equals("searchResults") && ns == 3) {
            el = new SearchResultsHandler(m_context);
        } else if (tag.equals("errorDetails") && ns == 3) {
            
            Vector entityList = new Vector();
            try {
                String missingtag = (String)attributes.get("missing");
                ObjectList entityKeyList;
                entityKeyList = UrlUtil.parseServerList(missingtag);
                //Put the special casing of the namespace here
                int listSize = entityKeyList.size();
                entityList = new Vector(listSize);
                for (int i = 0; i < listSize; i++) {
                    ItemKey key = entityKeyList.get(i);
                    
                    if(key.getNamespace().equals("root")) {
                        key.setNamespace(m_context.getNamespace());
                    }
                    if(key.getExtra() == null ) {
                        key.setExtra(m_context.getSessionId());
                    }
                    entityList.addElement(key);
                }
                
            } catch (Exception ex) {
                /* Do nothing */
            }
            m_context.getContentSink().setItems(entityList);
        }
        

        return el;
    }
}
