import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Helpers for the item collections the requests are built from.
 */
public final class CollectionUtil {

    /**
     * Groups item keys by the server and namespace they come from: the result maps a
     * StringPair(extra, namespace) to the Vector of the keys that share it, in their order.
     */
    public static Hashtable groupByKey(final Vector items) {
        final Hashtable groups = new Hashtable();
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            final ItemKey item = (ItemKey) e.nextElement();
            final StringPair key = new StringPair(item.getExtra(), item.getNamespace());
            Vector group = (Vector) groups.get(key);
            if (group == null) {
                group = new Vector();
                groups.put(key, group);
            }
            group.addElement(item);
        }
        return groups;
    }

    private CollectionUtil() {
    }
}
