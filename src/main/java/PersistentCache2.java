/*
 * Backs the in-memory entries of EntryRegistry with a persistent store. A lookup first tries
 * weakEntries, whose slots hold either a strong value or a WeakReference. On a miss it loads from
 * StoreManager and puts the loaded value back in memory. Store keys are keyPrefix followed by the
 * key's toString. Their list is loaded lazily from the store listing and dropped whenever the
 * index is reset or cleared. flush writes strongEntries to the store and records the new keys. The
 * methods are synchronized on the instance, which guards the shared keys field.
 */
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

public final class PersistentCache2 extends EntryRegistry {
  /**
   * Store keys that start with keyPrefix; null means not loaded yet, and hasKey or flush reloads
   * them on demand.
   */
  private Vector keys;

  public PersistentCache2( int a_ti, String timezone ) {
    super( a_ti, timezone );
    keys = null;
  }

  private void loadKeys() {
    // Lists every store and keeps only names carrying this cache's prefix.
    Vector a_stores = StoreManager.getInstance().listStores();
    keys = new Vector();
    for( Enumeration e = a_stores.elements(); e.hasMoreElements(); ) {
      String k = ( String )e.nextElement();
      if( k.startsWith( keyPrefix ) )
        keys.addElement( k );
    }
  }

  private String keyFor( Object a_namespace ) {
    return new StringBuffer().append( keyPrefix ).append( a_namespace.toString() ).toString();
  }

  public final synchronized void resetIndex() {
    super.resetIndex();
    keys = null;
  }

  public final synchronized Persistable lookup( Object a_key ) {
    if( a_key == null )
      throw new IllegalArgumentException();
    CacheSlot a_name = ( CacheSlot )weakEntries.get( a_key );
    if( a_name != null ) {
      Persistable a_item = null;
      Object entry = a_name.getValue();
      // A slot holding the value itself is read directly and released. Otherwise it holds a
      // WeakReference whose referent may already be collected, giving null.
      if( entry instanceof Persistable ) {
        a_item = ( Persistable )entry;
        a_name.release();
      } else
        a_item = ( Persistable )( ( WeakReference )entry ).get();
      if( a_item != null ) {
        // A live value is put back into the slot and passed to lruList.touch.
        a_name.setValue( a_item );
        lruList.touch( a_name );
        return a_item;
      } else
        weakEntries.remove( a_key );
    }
    // not in memory any more, fall back to the store
    Persistable a_value = null;
    try {
      // A StoreException is swallowed, so a failing store read returns null just like an absent
      // key.
      a_value = StoreManager.getInstance().load( keyFor( a_key ) );
      if( a_value != null )
        store( a_key, a_value, false );
    } catch( StoreException se ) {
    }
    return a_value;
  }

  public final synchronized void remove( Object a_key ) {
    if( a_key == null )
      throw new IllegalArgumentException();
    weakEntries.remove( a_key );
    strongEntries.remove( a_key );
    // The key is removed from both maps, the store and the cached key list, so hasKey no longer
    // reports it.
    StoreManager.getInstance().delete( keyFor( a_key ) );
    if( keys != null )
      keys.removeElement( keyFor( a_key ) );
  }

  /**
   * Synchronized like the other methods, since it may load keys.
   */
  public final synchronized boolean hasKey( Object a_key ) {
    if( a_key == null )
      throw new IllegalArgumentException();
    if( keys == null )
      loadKeys();
    // Only weakEntries and persisted keys are checked here.
    if( weakEntries.containsKey( a_key ) || keys.contains( keyFor( a_key ) ) )
      return true;
    else
      return false;
  }

  public final synchronized void clearIndex() {
    super.clearIndex();
    keys = null;
  }

  public final synchronized void flush() {
    // keys must be non-null before the loop below appends the newly saved store keys to it.
    if( ( strongEntries != null ) && ( keys == null ) )
      loadKeys();
    // Keys are collected and removed from strongEntries only after the enumeration, not while it
    // is running.
    Vector saved = new Vector();
    for( Enumeration e = strongEntries.keys(); e.hasMoreElements(); ) {
      Object a_key = e.nextElement();
      try {
        String a_nsPair = keyFor( a_key );
        // An entry that fails to save is skipped and kept in strongEntries for a later flush.
        StoreManager.getInstance().save( a_nsPair, ( Persistable )strongEntries.get( a_key ) );
        keys.addElement( a_nsPair );
        saved.addElement( a_key );
      } catch( StoreException se ) {
      }
    }
    for( Enumeration e = saved.elements(); e.hasMoreElements(); )
      strongEntries.remove( e.nextElement() );
  }
}
