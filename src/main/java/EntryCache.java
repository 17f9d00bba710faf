import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Index of cache entries by locator, plus the set of entries still to be written to the store.
 * Persistence is enabled only when a key prefix is given; without one, flush is a no-op.
 */
public final class EntryCache
{
    private Hashtable entriesByKey;
    private Hashtable pendingEntries;
    private String keyPrefix;
    
    /**
     * A persistent cache needs a prefix, because stored keys are the prefix followed by the
     * locator. For a non-persistent cache the prefix is ignored and stays null.
     */
    public EntryCache(boolean persistent, String keyPrefix)
    {
        entriesByKey = new Hashtable();
        pendingEntries = new Hashtable();
        
        // If persistent attribute is set, then entry prefix needs to be defined.
        if (persistent == true)
        {
            if(keyPrefix == null)
            {
                throw new IllegalArgumentException();
            }
            
            this.keyPrefix = keyPrefix;
        }
    }
    
    // Returns entry matching the given locator
    public final synchronized TreeNode findEntry(ItemKey locator)
    {
        return (TreeNode)entriesByKey.get(locator);
    }
    
    // Inserts or updates the given entry
    public final synchronized void putEntry(TreeNode entry)
    {
        // Entries of kind 4 are never indexed or queued, so putting one has no effect.
        if (entry.getKind() != 4)
        {
            TreeNode oldEntry = findEntry(entry.toLocator());
            
            if (oldEntry != null)
            {
                replaceEntry(oldEntry, entry);
            }
            else
            {
                addToIndex(entry);
            }

            // A child is stored inside its root, so the root is queued in place of the child. An
            // entry with no previous version is queued under its own locator, even if it sits
            // inside a hierarchy.
            if ((oldEntry != null) && (oldEntry.getParent() != null))
            {
                // Children are saved as part of the root entry, so 
                // structural changes anywhere in the hierarchy 
                // cause the root entry to be saved.
                pendingEntries.remove(entry.toLocator());
                // The root is taken from the old entry, because the replacement may not be linked
                // into the hierarchy yet.
                TreeNode root = oldEntry.getRoot();
                pendingEntries.put(root.toLocator(), root);
            }
            else
            {
                pendingEntries.put(entry.toLocator(), entry);
            }
        }
    }
    
    // Replaces oldEntry with newEntry, maintaining hierarchy,
    // and removing any entry matching the old locator from the index
    private synchronized void replaceEntry(TreeNode oldEntry, TreeNode newEntry)
    {
        if (oldEntry == null)
        {
            throw new IllegalArgumentException();
        }

        String oldName = oldEntry.getTitle();
        
        // A visible entry with children keeps its subtree when a non-simple entry with the same
        // name arrives. The index and the parent are left untouched in that case.
        if (oldEntry.isVisible() && oldEntry.hasChildren() && 
            (newEntry.isSimple() == false) &&
            (oldName != null) && oldName.equals(newEntry.getTitle()))
        {
            // Keep the existing entry
            return;
        }
        
        // The parent is updated before the reindex, so the hierarchy never points at an entry that
        // has been dropped from the index.
        TreeNode parentEntry = oldEntry.getParent();
        
        if (parentEntry != null)
        {
            // Update the parent
            Vector siblings = parentEntry.getChildList();
            siblings.setElementAt(newEntry, siblings.indexOf(oldEntry));
            parentEntry.setChildren(siblings);
        }
        
        // Remove references to the old entry, and index the replacement
        removeFromIndex(oldEntry);
        // The replacement's children are indexed as well, so any locators present only under the
        // old entry disappear from the index.
        addToIndex(newEntry);
    }
    
    // Removes entry matching the given locator
    public final synchronized void removeEntry(ItemKey locator)
    {
        TreeNode entry = findEntry(locator);
        
        if (entry != null)
        {
            TreeNode parent = entry.getParent();
            
            if (parent != null)
            {
                Vector children;
                
                // The child list is changed in place and then handed back to the parent through
                // setChildren. The loop stops at the first match.
                if ((children = parent.getChildList()) != null)
                {                    
                    for(int i = 0; i < children.size(); ++i)
                    {
                        TreeNode child = (TreeNode)children.elementAt(i);
                        
                        if (child.toLocator().equals(locator))
                        {
                            // Found it, remove it
                            children.removeElementAt(i);
                            parent.setChildren(children);
                            TreeNode root = parent.getRoot();
                            pendingEntries.put(root.toLocator(), root);
                            break;
                        }
                    }                    
                }
            }
            else
            {
                // Parent == null means it's the root entry,
                // so let's remove the store too.
                StoreManager.getInstance().delete(keyPrefix + locator);
            }
            
            // Dropping the entry from the index also drops its descendants. Queued saves for the
            // descendants are not removed.
            removeFromIndex(entry);
            pendingEntries.remove(entry.toLocator());
        }
    }
    
    // Given an entry, resolve it to the indexed entry with the same locator
    public final synchronized TreeNode resolveEntry(TreeNode entry)
    {    
        // Kind 4 entries are never indexed themselves, so one is swapped for the indexed entry
        // with the same locator when there is one. Otherwise the argument comes back unchanged.
        if (entry.getKind() == 4)
        {
            TreeNode indexed = findEntry(entry.toLocator());
            
            if (indexed != null)
            {
                entry = indexed;
            }
        }
        
        return entry;
    }
    
    // Puts this entry to the index for easier access and move on to index its
    // children
    private synchronized void addToIndex(TreeNode entry)
    {
        if (entry.getKind() == 4)
        {
            // Entries of this kind are never indexed
            return;
        }
        
        entriesByKey.put(entry.toLocator(), entry);
        
        Vector children;
        
        if ((children = entry.getChildList()) != null)
        {
            // The list is fetched a second time here; the children variable above only serves as
            // the null check.
            Enumeration e = entry.getChildList().elements();
            
            while (e.hasMoreElements())
            {
                addToIndex((TreeNode)e.nextElement());
            }
        }
    }
    
    // Remove this entry from an index and follow children
    private synchronized void removeFromIndex(TreeNode entry)
    {
        if (entry.getKind() == 4)
        {
            // Entries of this kind are never indexed
            return;
        }

        entriesByKey.remove(entry.toLocator());
        
        Vector children;
        
        if ((children = entry.getChildList()) != null)
        {
            Enumeration e = children.elements();
            
            while (e.hasMoreElements())
            { 
                removeFromIndex((TreeNode)e.nextElement());
            }
        }
    }

    // Load all entries with the given prefix
    public final synchronized void loadAll()
    {
        // Needs a non-null key prefix; on a non-persistent cache startsWith(null) throws. Every
        // loaded entry goes through putEntry, so it is queued again and rewritten on the next
        // flush.
        Vector keys = StoreManager.getInstance().listStores();
        Enumeration e = keys.elements();
        
        while (e.hasMoreElements())
        {
            String fullKey = (String)e.nextElement();
            
            if (fullKey.startsWith(keyPrefix) == false)
            {
                // Some other cache, ignore
                continue;
            }
            
            try
            {
                TreeNode entry = (TreeNode)StoreManager.getInstance().load(fullKey);
                
                // An entry with an already indexed locator replaces the
                // indexed one
                putEntry(entry);
            }
            catch (StoreException se)
            {
                // A store that fails to load is deleted, so the next load does not fail on it
                // again.
                StoreManager.getInstance().delete(fullKey);
            }
        }
    }
    
    // Writes all cached entries to persistent storage
    public final void flush()
    {
        if (keyPrefix != null)
        {
            Enumeration e;
            
            // The pending table is swapped out under the lock, so saving can run without holding
            // it. Entries queued meanwhile go into the new table.
            synchronized(this)
            {
                e = pendingEntries.elements();
                pendingEntries = new Hashtable();
            }
            
            while (e.hasMoreElements())
            {
                TreeNode entry = (TreeNode)e.nextElement();
                
                try
                {
                    StoreManager.getInstance().
                            save(keyPrefix + entry.toLocator(), entry);
                }
                catch (StoreException se)
                {
                    synchronized(this)
                    {
                        // An entry whose save failed is queued again for a later flush, unless a
                        // newer entry was queued under that locator since.
                        if (pendingEntries.containsKey(entry.toLocator()) == false)
                        {
                            pendingEntries.put(entry.toLocator(), entry);
                        }
                    }
                }
            }
        }
    }
    
    // Clear all entries with this cache's prefix
    public final synchronized void clear()
    {
        if (keyPrefix != null)
        {
            Vector keys = StoreManager.getInstance().listStores();
            Enumeration e = keys.elements();
            
            while (e.hasMoreElements())
            {
                String fullKey = (String)e.nextElement();
                
                if (fullKey.startsWith(keyPrefix) == false)
                {
                    // Some other cache, ignore
                    continue;
                }

                // Determined to be one of our keys, get rid of it
                StoreManager.getInstance().delete(fullKey);
            }
        }
        
        // In-memory state is reset even for a non-persistent cache.
        entriesByKey = new Hashtable();
        pendingEntries = new Hashtable();
    }    
}
