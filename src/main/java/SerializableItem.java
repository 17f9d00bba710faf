import java.io.IOException;

/**
 *  This extendible base class (to MediaItem and NumberedItem), is responsible
 *  for providing the id, description, type and enabled state to
 *  the subclasses.
 *
 *  @see MediaItem
 *  @see NumberedItem
 */
public abstract class SerializableItem extends AbstractRecord implements Routable, Persistable2 {

    protected String name = null;
    protected String description = null;
    private byte type;
    
    /** Whether a user may interact with this item. */
    private boolean enabled = false;

    /**
     * Initiates a SerializableItem.
     *
     * @param id The product ID
     * @param name Product description
     * @param type The type
     * @param enabled <code>true</code> if a user shall be able to interact
     * with this product, <code>false</code> otherwise
     */
    public SerializableItem(String id, String name, byte type,
                                  boolean enabled) {
        this.name = id;
        this.description = name;
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * Default constructor, needed for deserialisation.
     */
    public SerializableItem() {
    }

    /**
     * @return Product id of the product item.
     */
    public final String getId() {
        return name;
    }

    /**
     * If this product shall be rendered active or inactive.
     *
     * @return <code>true</code> if a user shall be able to interact with
     *         this product, <code>false</code> otherwise
     */
    public final boolean isEnabled() {
        return enabled;
    }

    public void writeFields(DataWriter out) throws IOException {
        out.writeInt(getType());
        out.writeString(name);
        out.writeString(description);
        out.writeByte(type);
        out.writeBoolean(enabled);
    }

    public void readFields(DataReader in) throws IOException {
        name = in.readString();
        description = in.readString();
        type = in.readByte();
        enabled = in.readBoolean();
    }
}
