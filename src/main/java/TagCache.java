import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The tag sets ("new", "hot", ...) of all channels, in buckets by tag name, saved in the store.
 * Items the user has looked at are remembered, and no longer count as tagged.
 */
public final class TagCache {
    private static final String STORE_NAME = "tagcache";
    private static TagCache instance;

    /** Tag name -> Vector of TagSet. */
    private Hashtable buckets = new Hashtable();
    private Vector seen = new Vector();

    private TagCache() {
    }

    public static synchronized TagCache getInstance() {
        if (instance == null) {
            instance = new TagCache();
            instance.load();
        }
        return instance;
    }

    private void load() {
        try {
            byte[] data = StoreManager.getInstance().loadBytes(STORE_NAME);
            if (data == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Vector sets = (Vector) ObjectCodec.readObject(in);
            seen = (Vector) ObjectCodec.readObject(in);
            for (Enumeration e = sets.elements(); e.hasMoreElements();) {
                put((TagSet) e.nextElement());
            }
        } catch (Exception e) {
            buckets = new Hashtable();
            seen = new Vector();
        }
    }

    public final synchronized void save() {
        Vector sets = new Vector();
        for (Enumeration b = buckets.elements(); b.hasMoreElements();) {
            for (Enumeration e = ((Vector) b.nextElement()).elements(); e.hasMoreElements();) {
                sets.addElement(e.nextElement());
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            ObjectCodec.writeObject(sets, data);
            ObjectCodec.writeObject(seen, data);
            data.flush();
            StoreManager.getInstance().saveBytes(STORE_NAME, out.toByteArray());
        } catch (Exception e) {
            // Kept in memory only
        }
        // The tab pages list what the tag sets now tag
        TabView.refreshTags();
    }

    public final synchronized void clear() {
        buckets = new Hashtable();
        seen = new Vector();
        try {
            StoreManager.getInstance().delete(STORE_NAME);
        } catch (Exception e) {
        }
    }

    /**
     * The buckets, each a Vector of the tag sets of one tag name.
     */
    public final synchronized Enumeration getEntries() {
        return buckets.elements();
    }

    /**
     * Puts the tag set in place of the one with the same name, id and namespace.
     */
    public final synchronized void put(TagSet set) {
        Vector bucket = (Vector) buckets.get(set.getName());
        if (bucket == null) {
            bucket = new Vector();
            buckets.put(set.getName(), bucket);
        }
        TagSet old = find(set.getName(), set.getId(), set.getNamespace());
        if (old != null) {
            bucket.removeElement(old);
        }
        bucket.addElement(set);
    }

    public final synchronized TagSet find(String name, String id, String namespace) {
        Vector bucket = (Vector) buckets.get(name);
        for (int i = 0; bucket != null && i < bucket.size(); i++) {
            TagSet set = (TagSet) bucket.elementAt(i);
            if (set.getId().equals(id) && set.getNamespace().equals(namespace)) {
                return set;
            }
        }
        return null;
    }

    public final synchronized void remove(String name, String id, String namespace) {
        TagSet set = find(name, id, namespace);
        if (set != null) {
            ((Vector) buckets.get(name)).removeElement(set);
        }
    }

    public final synchronized Vector getExpired() {
        Vector expired = new Vector();
        for (Enumeration b = buckets.elements(); b.hasMoreElements();) {
            for (Enumeration e = ((Vector) b.nextElement()).elements(); e.hasMoreElements();) {
                TagSet set = (TagSet) e.nextElement();
                if (set.isExpired()) {
                    expired.addElement(set);
                }
            }
        }
        return expired;
    }

    /**
     * The tag of a live tag set named name that tags the item, unless the item has been looked at.
     */
    public final synchronized AdRecord findItem(String name, ItemKey item) {
        if (seen.contains(item)) {
            return null;
        }
        Vector bucket = (Vector) buckets.get(name);
        for (int i = 0; bucket != null && i < bucket.size(); i++) {
            TagSet set = (TagSet) bucket.elementAt(i);
            if (!set.isExpired()) {
                AdRecord record = findRecord(set, item);
                if (record != null) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * The first live tag set, of any name, that tags the item.
     */
    public final synchronized TagSet findEntry(ItemKey item) {
        for (Enumeration b = buckets.elements(); b.hasMoreElements();) {
            for (Enumeration e = ((Vector) b.nextElement()).elements(); e.hasMoreElements();) {
                TagSet set = (TagSet) e.nextElement();
                if (!set.isExpired() && findRecord(set, item) != null) {
                    return set;
                }
            }
        }
        return null;
    }

    private static AdRecord findRecord(TagSet set, ItemKey item) {
        for (Enumeration e = set.getAds().elements(); e.hasMoreElements();) {
            AdRecord record = (AdRecord) e.nextElement();
            if (item.equals(record.getSpotType())) {
                return record;
            }
        }
        return null;
    }

    /**
     * The item has been looked at.
     */
    public final synchronized void remember(ItemKey item) {
        if (item != null && !seen.contains(item)) {
            seen.addElement(item);
        }
    }

    /**
     * Sets each tag's state to its precedence as a percentage of the highest precedence among the
     * tag sets of the same name.
     */
    public final synchronized void normalizeWeights() {
        for (Enumeration b = buckets.elements(); b.hasMoreElements();) {
            Vector bucket = (Vector) b.nextElement();
            int max = 0;
            for (Enumeration e = bucket.elements(); e.hasMoreElements();) {
                for (Enumeration r = ((TagSet) e.nextElement()).getAds().elements(); r.hasMoreElements();) {
                    max = Math.max(max, ((AdRecord) r.nextElement()).getId());
                }
            }
            for (Enumeration e = bucket.elements(); e.hasMoreElements();) {
                for (Enumeration r = ((TagSet) e.nextElement()).getAds().elements(); r.hasMoreElements();) {
                    AdRecord record = (AdRecord) r.nextElement();
                    record.setState(max == 0 ? 0 : record.getId() * 100 / max);
                }
            }
        }
    }
}
