/*
 * Static access to one persistent cache of purchase entries whose stores share the "purch_"
 * prefix. store puts an entry, trims the cache when free space runs low and then flushes; load and
 * delete go through the cache by key. The listing methods skip the cache and read every "purch_"
 * store directly. They keep the entries newest first by purchase date and split them by whether
 * they carry a subscription reference; removeAll deletes only the subscription entries.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class PurchaseCache
{
    private static EntryRegistry cache = new PersistentCache2(15,
        "purch_");

    public static EntryRegistry getCache()
    {
        return cache;
    }

    public static void store(Callback2 entry)
    {
        // First, add elements to the cache
        cache.put(entry.toLocator(), entry);

        // Check if trimming is necessary
        if (!FileUtils.isSpaceAvailable(10000))
            CachedResource.trimCache();

        // The flush runs after the space check, so the new entry is written even when trimming ran
        // first.
        cache.flush();
    }

    /**
     * Interface to the PersistentCache. Gets the
     * data from the cache by the key given as an argument. Note,
     * if the cache doesn't contain the object, null is returned.
     */
    public static Callback2 load(ItemKey key)
    {
        // A null key, or one the cache does not report as cached, gives null without trying a
        // load.
        if (key == null || !cache.isCached(key))
            return null;
        return (Callback2)cache.load(key);
    }

    public static void delete(Callback2 data)
    {
        try
        {
            cache.evict(data.toLocator());
        }
        catch (Exception e)
        {
        }
    }

    private static Vector loadAllPurchases()
    {
        Callback2 data;
        Vector result = new Vector();
        Vector storeNames = StoreManager.getInstance().listStores();
        Enumeration e = storeNames.elements();

        while(e.hasMoreElements())
        {
            String storeName = (String)e.nextElement();

            // Stores without the prefix hold other data and are skipped; a store that fails to
            // load is skipped, as is one equal to an entry already listed.
            if (!storeName.startsWith("purch_"))
                continue;

            try
            {
                data = (Callback2)
                    StoreManager.getInstance().load(storeName);
                if (!result.contains(data))
                    insertSorted(result, data);
            }
            catch (StoreException ioe) {}
        }

        return result;
    }

    /**
     * Keeps dest newest first: el goes before the first element whose date is not later than its
     * own, so it lands ahead of equal dates. Example: dates 30, 20, 10 plus a new 25 give 30, 25,
     * 20, 10. The first entry, and any entry without a date, is appended at the end.
     */
    private static void insertSorted(Vector dest, Callback2 el)
    {
        if (dest.size() == 0 || el.getPurchaseDate() == null)
        {
            dest.addElement(el);
            return;
        }

        for (int i = 0; i < dest.size(); i++)
        {
            Callback2 inList = (Callback2)dest.elementAt(i);

            if (inList.getPurchaseDate().getTime() <= el.getPurchaseDate().getTime())
            {
                dest.insertElementAt(el, i);
                return;
            }
        }

        dest.addElement(el);
    }

    public static Vector getSubscriptions()
    {
        Vector result = null;
        Vector all = loadAllPurchases();
        Callback2 p;
        Enumeration e = all.elements();

        while(e.hasMoreElements())
        {
            p = (Callback2)e.nextElement();

            if (p.getSubscriptionRef() != null)
            {
                if (result == null)
                    result = new Vector();
                result.addElement(p);
            }
        }

        // Null, not an empty Vector, when no purchase has a subscription reference.
        return result;
    }

    public static Vector getNonSubscriptions()
    {
        Vector result = null;
        Vector all = loadAllPurchases();
        Callback2 p;
        Enumeration e = all.elements();

        while(e.hasMoreElements())
        {
            p = (Callback2)e.nextElement();

            if (p.getSubscriptionRef() == null)
            {
                if (result == null)
                    result = new Vector();
                result.addElement(p);
            }
        }

        // Null when every purchase has a subscription reference.
        return result;
    }

    public static void removeAll()
    {
        Vector subs;

        // Only entries with a subscription reference are deleted; other purchases stay stored.
        if ((subs = getSubscriptions()) != null)
        {
            Callback2 entry = null;
            Enumeration e = subs.elements();

            while(e.hasMoreElements())
            {
                entry = (Callback2)e.nextElement();
                delete(entry);
            }
        }
    }
}
