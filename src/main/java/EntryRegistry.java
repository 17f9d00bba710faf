/*
 * Keyed in-memory cache in front of subclass storage of Persistable values. Each written value
 * gets a slot in an LRU list; once the list or the table of strongly held values grows past the
 * limit, the slot from getFirst is unlinked and its value wrapped in a WeakReference, so it stays
 * reachable through weakEntries only until collected. Subclasses supply lookup, removal and flush,
 * and the reset methods replace all three in-memory structures.
 */
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class EntryRegistry
{
    /**
     * Maps each key to its CacheSlot, whether still strong or already demoted to a weak reference.
     */
    protected Hashtable weakEntries;
    /**
     * Values written with strong set; once its size passes maxSize, flush is called.
     */
    protected Hashtable strongEntries;
    protected NodeList lruList;
    private int maxSize;
    protected String keyPrefix;
    
    protected EntryRegistry(final int entryLimit, final String prefix) {
        this.weakEntries = new Hashtable();
        this.strongEntries = new Hashtable();
        this.lruList = new NodeList();
        // The limit may be 0. The prefix must be non-empty since resetIndex matches store names
        // by it.
        if (entryLimit < 0 || prefix == null || prefix.length() == 0) {
            throw new IllegalArgumentException();
        }
        this.maxSize = entryLimit;
        this.keyPrefix = prefix;
    }
    
    /**
     * Example with maxSize 2: the third put overflows, so one slot is demoted and flush runs
     * because three strong values exceed 2; weakEntries is purged of collected slots only when it
     * holds more than 6 keys.
     */
    protected final synchronized void store(final Object key, final Persistable value, final boolean strong) {
        if (key == null || value == null) {
            throw new IllegalArgumentException();
        }
        final NodeList lruList = this.lruList;
        final CacheSlot slot = new CacheSlot(lruList, value);
        this.lruList.add(slot);
        // Replaces the key's slot, but an earlier slot for the same key stays in the LRU list
        // until demoted.
        this.weakEntries.remove(key);
        this.weakEntries.put(key, slot);
        if (strong) {
            this.strongEntries.remove(key);
            this.strongEntries.put(key, value);
        }
        if (this.lruList.getSize() <= this.maxSize && this.strongEntries.size() <= this.maxSize) {
            return;
        }
        final CacheSlot s = this.lruList.getFirst();
        s.setValue(new WeakReference(s.getValue()));
        s.unlink();
        if (this.strongEntries.size() > this.maxSize) {
            this.flush();
        }
        if (this.weakEntries.size() > 2 * (this.maxSize + 1)) {
            this.purgeCleared();
        }
    }
    
    /**
     * Drops keys whose slot was demoted and whose referent has already been collected; slots still
     * holding a strong value are kept.
     */
    private void purgeCleared() {
        for (final Enumeration em = this.weakEntries.keys(); em.hasMoreElements(); ) {
            final Object key = em.nextElement();
            final Object obj;
            if ((obj = ((CacheSlot)this.weakEntries.get(key)).getValue()) instanceof WeakReference && ((WeakReference)obj).get() == null) {
                this.weakEntries.remove(key);
            }
        }
    }
    
    public void put(final Object key, final Persistable data) {
        this.store(key, data, true);
    }
    
    public abstract Persistable lookup(final Object key);

    public abstract void remove(final Object key);

    public abstract boolean hasKey(final Object key);

    /**
     * The public accessors delegate to the abstract methods that subclasses implement.
     */
    public Persistable load(final Object p0) { return lookup(p0); }
    
    public void evict(final Object p0) { remove(p0); }
    
    public boolean isCached(final Object p0) { return hasKey(p0); }
    
    /**
     * Deletes every record store whose name starts with the prefix, then drops the in-memory
     * indexes without flushing; clearIndex flushes first and keeps the stores.
     */
    public synchronized void resetIndex() {
        final Vector stores = StoreManager.getInstance().listStores();
        for (final Enumeration em = stores.elements(); em.hasMoreElements(); ) {
            final String recordStoreName = (String)em.nextElement();
            if (recordStoreName.startsWith(this.keyPrefix)) {
                StoreManager.getInstance().delete(recordStoreName);
            }
        }
        this.weakEntries = new Hashtable();
        this.strongEntries = new Hashtable();
        this.lruList = new NodeList();
    }
    
    public synchronized void clearIndex() {
        this.flush();
        this.weakEntries = new Hashtable();
        this.strongEntries = new Hashtable();
        this.lruList = new NodeList();
    }
    
    public abstract void flush();
}
