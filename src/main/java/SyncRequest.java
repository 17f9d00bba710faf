import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This item triggers synchronization with other discovery servers.
 * <p>
 * The item contains a list of one or more items, a sync type and an optional handler.
 * Enabling the item opens a search screen for it.
 * 
 */
final public class SyncRequest extends ItemBase {

    /**
     * The sync type, 0 to 2.
     * @see #setType
     */
    private byte type = 0;
    
    /**
     * List of search terms.
     */
    private Vector items = null;

    /**
     * Handler responsible for this sync request.
     */
    private MatchRule handler = null;
        
    /**
     * Constructs a new synchronization item with the given title and data.
     * 
     * @param label the item title
     * @param data the associated content
     */
    public SyncRequest(String label, String data) {
        super(label, data, Strings.get(29));
    }

    /**
     * Associates a handler with this synchronization request object. This property is serialized.
     * 
     * @param handler the handler in charge of the lifecycle of this sync request
     */
    public final void setHandler(MatchRule handler) {
        this.handler = handler;
    }
    
    /**
     * Returns the installed handler.
     * 
     * @return the handling object
     */
    public final MatchRule getHandler() {
        return handler;
    }
    
    /**
     * Sets the sync type.
     * 
     * @param type 0, 1 or 2
     * @throws IllegalArgumentException if the type is out of range
     */
    public final void setType(byte type) {
    	// The 0–2 range is enforced only here. readFrom assigns the stored byte without checking.
    	if ( type < 0 || type > 2 )
    		throw new IllegalArgumentException();
    		
        this.type = type;
    }
    
    /**
     * Sets the list of items that shall be matched.
     * 
     * @param items a Vector of items, must not be empty
     * @throws IllegalArgumentException if the list is null or empty
     */
    public final void setItems(Vector items) {
    	// The caller's vector is kept by reference, not copied.
    	if ( items == null || items.isEmpty() )
        	throw new IllegalArgumentException();
        	
        this.items = items;
    }
    
    /**
     * Returns the sync type.
     * 
     * @return 0, 1 or 2
     */
    public final byte getType() {
        return type;
    }
    
    /**
     * Returns the list of items.
     * 
     * @return vector of items
     */
    public final Vector getItems() {
        return items;
    }

    public final boolean isEnabled() {
        // Without items the result is false and no screen opens. Otherwise every call opens a new
        // search screen before returning true.
        if ( items == null || items.isEmpty() )
            return false;
            
        SearchScreen screen = new SearchScreen(this);
        screen.show();
        
        return true;
    }

    public final short getTypeCode() {
        return 2;
    }

    public final void readFrom(InputStream in) throws IOException {
        // Superclass fields come first, then type, items and handler, mirroring writeTo.
        super.readFrom(in);
        
        DataInputStream dis = new DataInputStream(in);
        type = ((Byte) ObjectCodec.readObject(dis)).byteValue();
        items = (Vector) ObjectCodec.readObject(dis);
        handler = (MatchRule) ObjectCodec.readObject(dis);
    }

    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);

        DataOutputStream dos = new DataOutputStream(out);
        // The type is boxed as a Byte; a null items list or handler is passed to the codec as is.
        ObjectCodec.writeObject(new Byte(type), dos);
        ObjectCodec.writeObject(items, dos);
        ObjectCodec.writeObject(handler, dos);
    }
}
