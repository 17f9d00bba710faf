import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cache that writes its entries to persistent store in buckets.
 * Note: the key needs to be of type {@link ItemKey}, so
 * that data can be searched for more easily by this class.
 */
public final class PersistentCache extends EntryRegistry
{
    /**
     * Entries are not written until flush(); the mapping index is loaded lazily on first use, so
     * construction reads nothing from the store.
     */
    public PersistentCache(int count, String prefix)
    {
        super(count, prefix);
    }

    /**
     * Record layout is the next bucket id followed by the key-to-bucket table, in that order;
     * loadMappings reads them back in the same order. Write failures are swallowed, so the store
     * may lag behind memory.
     */
    private void saveMappings()
    {
        String name = keyPrefix + "mappings";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);

        try
        {
            ObjectCodec.writeObject(new Integer
                (nextBucketId), dout);
            ObjectCodec.writeObject(mappingIndex, dout);

            StoreManager.getInstance().saveBytes(name, out.toByteArray());
        }
        catch (Exception e)
        {
        }
        finally
        {
            StreamUtils.closeQuietly(dout);
            StreamUtils.closeQuietly(out);
        }
    }

    /**
     * Any read or decode failure is ignored; if the table could not be read it falls back to an
     * empty Hashtable so callers never see null. nextBucketId keeps whatever value it had if the
     * first read fails.
     */
    private void loadMappings()
    {
        String name = keyPrefix + "mappings";
        ByteArrayInputStream in = null;
        DataInputStream din = null;

        try
        {
            in = new ByteArrayInputStream(
                StoreManager.getInstance().loadBytes(name));
            din = new DataInputStream(in);
            nextBucketId = ((Integer)ObjectCodec.readObject(din))
                .intValue();
            mappingIndex = (Hashtable) ObjectCodec.readObject(din);
        }
        catch (Exception e)
        {
        }
        finally
        {
            StreamUtils.closeQuietly(din);
            StreamUtils.closeQuietly(in);
        }

        // Guarantees mappingIndex is non-null after this call, even when no mappings record exists
        // yet.
        if (mappingIndex == null)
            mappingIndex = new Hashtable();
    }

    /**
     * Reads in one page of entries from the cache
     */
    private static Vector readBucket(String name1)
    {
        Vector val = null;
        DataInputStream din = null;
        ByteArrayInputStream in = null;

        try
        {
            in = new ByteArrayInputStream(
                StoreManager.getInstance().loadBytes(name1));
            din = new DataInputStream(in);
            val = (Vector) ObjectCodec.readObject(din);
        }
        catch (Exception e)
        {
            val = null;
        }
        finally
        {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(din);
        }

        return val;
    }

    private int nextBucketId = 0;
    private Hashtable mappingIndex = null;

    /**
     * The key must equal the entry's own locator, because buckets are later re-indexed by each
     * stored entry's toLocator().
     */
    public final synchronized void put(Object key, Persistable entry)
    {
        if (key instanceof ItemKey &&
            entry instanceof IdentifiedEntity)
        {
            if (!((IdentifiedEntity)entry).toLocator().equals( key))
                throw new IllegalArgumentException("key and object don't match");

            if (mappingIndex == null)
                loadMappings();

            /**
             * Store the entry unless an equal key with a label is
             * already known and the label has not changed.
             */
            ItemKey oldKey;
            ItemKey itemKey = (ItemKey)key;
            // Rewrites only when no labelled equal key exists, or when the new key carries a
            // different non-null label; an unlabelled key never replaces a labelled one.
            if ((oldKey = findEqualKey(itemKey)) != null &&
                oldKey.getLabel() != null)
            {
                if (itemKey.getLabel() != null &&
                    !oldKey.getLabel().equals(itemKey.getLabel()))
                    store(key, entry, true);
            }
            else store(key, entry, true);
        }
        else throw new IllegalArgumentException("Illegal persistence type");
    }

    public final synchronized Persistable lookup(Object key)
    {
        if (key == null || !(key instanceof ItemKey))
            throw new IllegalArgumentException();
        if (mappingIndex == null)
            loadMappings();
        CacheSlot in;
        // A slot holds either a strong IdentifiedEntity or a WeakReference to one; a hit is
        // promoted back to a strong value and marked recently used.
        if ((in = (CacheSlot) weakEntries.get(key)) != null)
        {
           Object val = in.getValue();
           Object obj2 = null;
           IdentifiedEntity obj = null;

           if (val instanceof IdentifiedEntity)
           {
              obj = (IdentifiedEntity) val;
              in.release();
           }
           else obj = (IdentifiedEntity)((WeakReference)val).get();

           if (obj != null)
           {
                in.setValue(obj);
                lruList.touch(in);
                return obj;
           }
           else weakEntries.remove(key);
        }

        /**
         * The entry was not found in the hashtable or
         * buffer, so we need to find the bucket
         * that entry is in, and load the bucket.
         */
        IdentifiedEntity retVal = null;
        String bucketName;
        try
        {
            ItemKey key1 = (ItemKey)key;
            Vector bucket = null;
            Integer i = (Integer) mappingIndex.get(key1);
            // An unmapped key yields a null name, which readBucket turns into a null bucket, and
            // that path removes the key.
            bucketName = i != null ? keyPrefix + i.toString() : null;
            bucket = readBucket(bucketName);

            /**
             * If the bucket could not be loaded, drop the key
             * from the cache.
             */
            if (bucket == null)
            {
                // Also rewrites the mapping record, so a lost bucket forgets the key permanently.
                remove(key);
            }
            else // We found the bucket, add its elements to the buffer
            {
                Enumeration e1 = bucket.elements();

                while(e1.hasMoreElements())
                {
                    IdentifiedEntity stored = (IdentifiedEntity)e1.nextElement();
                    ItemKey eKey = stored.toLocator();
                    // Every entry in the bucket is cached, not only the requested one, so later
                    // lookups of neighbours hit memory. The false flag keeps them from being
                    // queued for writing again.
                    store(eKey, stored, false);
                    if (eKey.equals( key)) retVal = stored;
                }
            }
        }
        catch (Exception er)
        {
        }

        return retVal;
    }

    /**
     * Finds a stored key that is .equals() to the key being searched
     * for, or null if there is none.
     */
    private ItemKey findEqualKey(ItemKey searchKey)
    {
        Enumeration e = weakEntries.keys();

        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            ItemKey eKey = (ItemKey)key;
            if (eKey.equals(searchKey)) return eKey;
        }

        e = mappingIndex.keys();
        while(e.hasMoreElements())
        {
            Object key = e.nextElement();
            ItemKey eKey = (ItemKey)key;
            if (eKey.equals(searchKey)) return eKey;
        }

        return null;
    }

    /**
     * Removes the key from the key map, the strongEntries map
     * and the mapping index, and saves the mapping index.
     */
    public final synchronized void remove(Object key)
    {
        if (key == null || !(key instanceof ItemKey))
            throw new IllegalArgumentException();

        if (mappingIndex == null)
            loadMappings();

        weakEntries.remove(key);
        strongEntries.remove(key);
        mappingIndex.remove(key);
        saveMappings();
    }

    /**
     * Returns true iff there is an entry somewhere in the
     * cache mapped to the given key.
     */
    public final synchronized boolean hasKey(Object key)
    {
        if (mappingIndex == null)
            loadMappings();

        // mappingIndex.containsKey alone can report true for an entry whose bucket can no longer
        // be read; lookup then returns null.
        return weakEntries.containsKey(key) ||
            mappingIndex.containsKey(key);
    }

    /**
     * Writes up to 10 entries to a new bucket and maps
     * each of their keys to that bucket.
     */
    private void writeBucket(Vector items)
    {
        if (items.size() > 10) throw new IllegalArgumentException();
        // The id is consumed even if the save fails, so ids may have gaps.
        Integer bucketId = new Integer(nextBucketId++);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);


        try
        {
            String name1 = keyPrefix + bucketId.toString();
            ObjectCodec.writeObject(items, dout);
            StoreManager.getInstance().saveBytes(name1, out.toByteArray());

            Enumeration e = items.elements();

            while(e.hasMoreElements())
            {
                Object opo = e.nextElement();
                IdentifiedEntity stored = (IdentifiedEntity)opo;
                ItemKey eKey = stored.toLocator();
                // Remove before put so the new key instance, with its current label, replaces the
                // old one held in the table.
                mappingIndex.remove(eKey);
                mappingIndex.put(eKey, bucketId);
                strongEntries.remove(eKey);
            }
            // Saved once per bucket, after all of its keys have been remapped.
            saveMappings();
        }
        catch (StoreException ioe)
        {
        }
        catch (Exception e)
        {
        }
        finally
        {
            StreamUtils.closeQuietly( out);
            StreamUtils.closeQuietly( dout);
        }
    }

    /**
     * Writes the strongEntries items to persistent store,
     * 10 items per bucket.
     */
    public final synchronized void flush()
    {
        if (strongEntries == null || strongEntries.isEmpty()) return;
        if (mappingIndex == null)
            loadMappings();

        Enumeration e = strongEntries.elements();
        boolean failed = false;

        while(e.hasMoreElements())
        {
            Vector bucket = new Vector(10);
            int i = 0;

            while(e.hasMoreElements() && i < 10)
            {
                bucket.addElement(e.nextElement());
                i++;
            }

            writeBucket( bucket);
            if (strongEntries.contains(bucket.firstElement())) failed = true;
        }

        // Cleared only when every bucket was written; entries of a failed bucket stay pending for
        // the next flush.
        if (!failed) strongEntries.clear();
    }

    /**
     * Overrides clearIndex() for this
     * subclass, so that the
     * mapping Hashtable is set to null,
     * forcing a fresh reload from
     * persistent store.
     */
    public final synchronized void clearIndex()
    {
        // The index is reloaded from the store on next use; nextBucketId is left unchanged.
        super.clearIndex();
        mappingIndex = null;
    }

    /**
     * Overrides resetIndex() for this
     * subclass, so that the bucket id
     * gets reset to 0.
     */
    public final synchronized void resetIndex()
    {
        // Resetting the id to 0 means later buckets overwrite existing records named prefix0,
        // prefix1 and so on.
        super.resetIndex();
        mappingIndex = null;
        nextBucketId = 0;
    }
}
