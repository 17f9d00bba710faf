import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Groups entries in a list by their content sources.
 */
public final class GroupedListScreen extends AbstractSyncHandler {
    /**
     * Groups the items and queues one request per group.
     *
     * @param list items to link
     * @param listener the observer to inform
     */
    public GroupedListScreen(final Vector list, final StatusListener listener) {
        super(listener);
        // Marks the session as not forced before any request is queued.
        markForced(false);
        // Items are grouped by their StringPair key, and each group becomes one request. Requests
        // are queued first and sent together by flushRequests.
        Hashtable groups = CollectionUtil.groupByKey(list);
        Enumeration e = groups.keys();
        StringPair sp;
        while (e.hasMoreElements()) {
            sp = (StringPair) e.nextElement();
            Vector adapter = (Vector) groups.get(sp);
            XmlElement reqAd = RequestBuilder.build(adapter,
                                                       new Vector(),
                                                       true,
                                                       0);
            insertRequest(sp, reqAd);
        }
        flushRequests();
    }

    /**
     * Ignores removed results.
     *
     * @param owner the owner node
     */
    @Override
    public void removeResult(final TreeNode owner) {
    }

    /**
     * Ignores delivered tag items.
     *
     * @param item tag item delivered
     */
    @Override
    public void addItem(final TagSet item) {
    }

    /**
     * Ignores delivered lists.
     *
     * @param response server reply
     */
    @Override
    public void addList(final ObjectList response) {
    }
}
