/*
 * Holds the application's persistent entry stores as static fields and offers bulk operations over
 * them. resetAll flushes each store it lists plus the purchase and icon caches. shutdownStores
 * clears or resets the stores, logs, namespaces, tags, settings list and skin and reloads the
 * channel manager, while keeping the security and stats records. removeAllResources deletes every
 * store StoreManager lists, whether held here or not.
 */
import java.util.Enumeration;

public final class StoreRegistry {

    public static EntryRegistry getMdStore() {
        return mdStore;
    }

    public static EntryRegistry getCiStore() {
        return ciStore;
    }

    public static EntryRegistry getPoStore() {
        return poStore;
    }

    public static EntryRegistry getDliStore() {
        return dliStore;
    }

    public static EntryRegistry getSubStore() {
        return subStore;
    }

    public static EntryRegistry getUaiStore() {
        return uaiStore;
    }

    public static EntryRegistry getQryStore() {
        return qryStore;
    }

    public static EntryCache getStringStore() {
        return stringStore;
    }

    public static EntryCache getPlainStore() {
        return plainStore;
    }

    public static void resetAll() {
        PurchaseCache.getCache().flush();
        stringStore.flush();
        mdStore.flush();
        poStore.flush();
        ciStore.flush();
        dliStore.flush();
        subStore.flush();
        uaiStore.flush();
        nadmoStore.flush();
        qryStore.flush();
        CachedResource.flushCache();
    }

    public static void shutdownStores() {
        // Both records are taken before stringStore.clear() so they can be put back and flushed at
        // the end.
        final TreeNode securityRecord = stringStore.findEntry(ChannelManager.SECURITY_KEY);
        final TreeNode statsRecord = stringStore.findEntry(ChannelManager.STATS_KEY);
        stringStore.clear();
        mdStore.resetIndex();
        plainStore.clear();
        poStore.resetIndex();
        ciStore.resetIndex();
        subStore.resetIndex();
        uaiStore.resetIndex();
        nadmoStore.resetIndex();
        qryStore.resetIndex();
        // Resets the icon cache index along with the others.
        CachedResource.trimCache();
        LogManager.clearEntries();
        Namespace.clearAll();
        TagCache.getInstance().clear();
        TagCache.getInstance().save();
        // Setting 102 is cleared, then read back after resetList and save to give the channel
        // manager its current value.
        Settings.set((short) 102, null);
        Settings.resetList();
        Settings.save();
        SkinManager.getInstance();
        SkinManager.reset();
        final ChannelManager channelManager = ChannelManager.getInstance();
        // Without a channel manager instance nothing is reloaded.
        if (channelManager != null) {
            ChannelManager.setCurrent(Settings.getString((short) 102));
            channelManager.reload();
        }
        if (securityRecord != null) {
            stringStore.putEntry(securityRecord);
        }
        if (statsRecord != null) {
            stringStore.putEntry(statsRecord);
        }
        stringStore.flush();
    }

    public static void removeAllResources() {
        final Enumeration identifiers = StoreManager.getInstance().listStores().elements();
        while (identifiers.hasMoreElements()) {
            final String identifier = (String) identifiers.nextElement();
            StoreManager.getInstance().delete(identifier);
        }
    }

    private StoreRegistry() {
    }

    /**
     * Created at class load; each PersistentCache store takes a number and its own prefix,
     * nadmoStore uses PersistentCache2 like the icon cache, and plainStore is the only one without
     * a prefix.
     */
    private static EntryRegistry uaiStore = new PersistentCache(10, "uai_");

    private static EntryRegistry mdStore = new PersistentCache(30, "md_");

    private static EntryRegistry ciStore = new PersistentCache(10, "ci_");

    private static EntryRegistry poStore = new PersistentCache(10, "po_");

    private static EntryRegistry dliStore = new PersistentCache(10, "dli_");

    private static EntryRegistry subStore = new PersistentCache(20, "sub_");

    private static EntryRegistry qryStore = new PersistentCache(10, "qry_");

    private static EntryCache stringStore = new EntryCache(true, "str_");

    private static EntryCache plainStore = new EntryCache(false, null);

    private static EntryRegistry nadmoStore = new PersistentCache2(1, "nadmo_");

}
