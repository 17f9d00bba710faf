import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents an arbitrary name-value pair. In practice it can be
 * an address or any other type of property.
 */

public final class PropertyEntry implements Persistable {

    /* The keys of the fields. */
    private static final String[] KEYS = {"key",
                                          "value",
                                          "name",
                                          "break"};

    /** Children form fields of this entry. */
    private Vector children = null;

    /* The entries */
    private String[] fields = new String[KEYS.length];

    public PropertyEntry() {
    }

    /**
     * Constructor - Creates a new instance of PropertyEntry from the given
     * key-value table.
     */
    public PropertyEntry(Hashtable values) {

        // This default is overwritten by the loop, so "break" becomes null unless the table has
        // it. isBreak still treats null as false.
        fields[3] = "false";
        for(int i = 0; i < KEYS.length; i++) {
            fields[i] = (String)values.get(KEYS[i]);
        }
    }

    public final boolean isBreak() {
        return ("true").equals(fields[3]);
    }

    public final String getValue() {
        return fields[1];
    }

    /**
     * This method gets the name of the entry.
     * @return The name of the entry.
     */
    public final String getName() {
        // Special case: Get the proper description instead of the key
        if(fields[0] != null) {
            // A known key shows its localized description in place of the stored name.
            if(InteractionElement.indexOfKey(fields[0]) != -1) {
                return Strings.get(InteractionElement.indexOfKey(fields[0]));
            }
        }
        if(fields[2] == null) {
            // An empty string is returned instead of null, so callers can display the result
            // directly.
            return "";
        }
        return fields[2];
    }

    /**
     * Adds new child component to this entry
     * @param fEntry Form field entry added to the children
     */
    public final void addChild(FormField fEntry) {
        if(children == null) {
            children = new Vector(3);
        }
        children.addElement(fEntry);
    }

    /**
     * Get the child component of this entry, note that this will return null if
     * the entry doesn't have any children form entries.
     * @return Vector containing the children or reference null if no children
     * is found
     */
    public final Vector getChildren() {
        return children;
    }

    /**
     * Set display key entry with name.  If the key of the entry is defined
     * it sets that key. If key is not defined, only then name is used
     * @param key key to be displayed, null if not defined
     * @param name name for the entry, (used only if key is not defined)
     */
    public final void setEntry(String key, String name) {
        // An unknown key falls back to the name, and the existing key is left unchanged.
        if(InteractionElement.indexOfKey(key) != -1) {
            fields[0] = key;
        }
        else {
            fields[2] = name;
        }
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream inputStream = new DataInputStream(in);
        for(int i = 0; i < KEYS.length; i++) {
            fields[i] = (String)ObjectCodec.readObject(inputStream);
        }
        // A count of 0 leaves children null, matching an entry that never had a child added.
        int size = ((Integer)ObjectCodec.readObject(inputStream)).intValue();

        if(size > 0) {
            children = new Vector();
        }

        for(int i = 0; i < size; i++) {
            FormField newChild = (FormField)ObjectCodec.readObject(inputStream);

            children.addElement(newChild);
        }
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream outputStream = new DataOutputStream(out);

        for(int i = 0; i < KEYS.length; i++) {
            ObjectCodec.writeObject(fields[i], outputStream);
        }
        // A null or empty child list is written as count 0, so the two cases read back the same.
        if(children != null && children.size() > 0) {
            ObjectCodec.writeObject(new Integer(children.size()), outputStream);

            for(int i = 0; i < children.size(); i++) {
                ObjectCodec.writeObject((FormField)children.elementAt(i),
                        outputStream);
            }
        }
        else {
            ObjectCodec.writeObject(new Integer(0), outputStream);
        }
    }

    public final short getTypeCode() {
        return 20483;
    }
}
