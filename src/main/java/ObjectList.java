/*
 * Keeps an ordered, duplicate-free list of non-null ItemKey entries in a Vector and persists it
 * through ObjectCodec. Entries are appended by add, then read or removed by index, and merge joins
 * two lists with the first list's order kept. Two fill-down passes walk the list from front to
 * back. applyDefault gives each entry without an extra value the nearest earlier one. setValueFor
 * replaces a matching namespace with the nearest earlier non-matching one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class ObjectList implements Persistable {
  private Vector items;

  public ObjectList() {
    items = new Vector();
  }

  public final int size() {
    return items.size();
  }

  public final void add(ItemKey a_item) {
    int i = items.size();
    // Null and any entry already present (by equals) are rejected with IllegalArgumentException,
    // so add never creates a duplicate; merge relies on this exception to skip repeats.
    boolean b = ( a_item != null ) && (!items.contains(a_item));
    if( b ) {
      // Inserting at index size() appends, so entries keep the order in which they were added.
      items.insertElementAt( a_item, i );
    } else throw new IllegalArgumentException(); 
  }

  public final ItemKey get(int a_selectedIndex) {
    // An index outside 0..size()-1 makes elementAt throw ArrayIndexOutOfBoundsException.
    return (ItemKey)items.elementAt( a_selectedIndex );
  }

  public final ItemKey first() {
    // On an empty list firstElement throws, and the catch turns that into a null result.
    try {
      return (ItemKey)items.firstElement();
    } catch (final NoSuchElementException e) {
      return null;
    }
  }

  public final ItemKey last() {
    try {
      return (ItemKey)items.lastElement();
    } catch (final NoSuchElementException e) {
      return null;
    }
  }

  public final ItemKey remove(int a_selectedIndex) {
    // The entry is read before removal so it can be returned; later entries shift down by one.
    ItemKey item=(ItemKey)items.elementAt(a_selectedIndex);
    items.removeElementAt(a_selectedIndex);
    return item;
  }

  /**
   * The carried value starts as a_extra and is replaced by each non-null extra met, e.g. default
   * "d" and extras [null, "a", null] become ["d", "a", "a"].
   */
  public final void applyDefault( String a_extra ) {
    String a_ref = a_extra;
    Enumeration e = items.elements();
    while (e.hasMoreElements()) {
      ItemKey a_item = (ItemKey)e.nextElement();
      if (a_item.getExtra() == null)
        a_item.setExtra( a_ref );
      else
        a_ref = a_item.getExtra();
    }
  }

  /**
   * Entries whose namespace equals a_predUri take the last differing namespace seen, or a_curUri
   * before any, e.g. cur "c", pred "p", namespaces [p, x, p] become [c, x, x].
   */
  public final void setValueFor( String a_curUri, String a_predUri ) {
    if ((a_curUri == null) || a_curUri.length()==0) throw new IllegalArgumentException();
    String mocc = a_curUri;
    Enumeration e = items.elements();
    while (e.hasMoreElements()) {
      ItemKey a_item = (ItemKey)e.nextElement();
      if (a_item.getNamespace().equals( a_predUri ) )
        a_item.setNamespace( mocc );
      else
        mocc = a_item.getNamespace();
    }
  }

  public static ObjectList merge( ObjectList xItems, ObjectList yItems ) {
    ObjectList u = new ObjectList();
    for( int i = 0; i < xItems.items.size(); i++ )
      u.add( xItems.get( i ) );
    // duplicates from the second list are skipped
    for( int i = 0; i < yItems.items.size(); i++ )
      try {
        u.add( yItems.get( i ) );
      } catch( IllegalArgumentException e ) {
      }
    return u;
  }

  public final short getTypeCode() {
    return 17;
  }

  public final void readFrom( InputStream a_sourceStream ) throws IOException {
    // The whole Vector is replaced by what the codec returns, so add's null and duplicate checks
    // do not apply to entries read here.
    items = (Vector)ObjectCodec.readObject(new DataInputStream(a_sourceStream));
  }

  public final void writeTo( OutputStream a_sourceStream ) throws IOException {
    DataOutputStream a_out = new DataOutputStream( a_sourceStream );
    ObjectCodec.writeObject(items,a_out);
  }

  public final String toString() {
    return items.toString();
  }
}
