import java.io.IOException;

/**
 * Extends SerializableItem and adds the ability to show the user a number
 * as display name if no description is set.
 */
public final class NumberedItem extends SerializableItem implements Routable {

    protected String number;

    /**
     * Initiates a NumberedItem.
     *
     * @param productId The product ID
     * @param number The number
     * @param name Product description
     * @param type The type
     * @param enabled <code>true</code> if a user shall be able to interact
     * with this product, <code>false</code> otherwise
     */
    public NumberedItem(String productId, String number, String name,
                          byte type, boolean enabled) {
        super(productId, name, type, enabled);
        this.number = number;
    }

    /**
     * Default constructor, needed for deserialisation.
     */
    public NumberedItem() {
    }

    /**
     * @return the description if one is set, otherwise the number
     */
    public final String getDisplayName() {
        if (description == null || description.length() == 0) {
            return number;
        }

        return description;
    }

    /**
     *  @return String with the classname, product id,
     *               description, display name and number.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(this.getClass().getName() + ": ");
        sb.append("id=" + name);
        sb.append(", description=" +
                  ((description == null) ? "null" : description));
        sb.append(", displayName=" +
                  ((getDisplayName() == null) ? "null" : getDisplayName()));
        sb.append(", number=" + ((number == null) ? "null" : number));

        return sb.toString();
    }

    /**
     * @see Persistable2
     */
    public final void readFields(DataReader in) throws IOException {
        super.readFields(in);
        number = in.readString();
    }

    /**
     * @see Persistable2
     */
    public final void writeFields(DataWriter out) throws IOException {
        super.writeFields(out);
        out.writeString(number);
    }

    public final int getType() {
        return 15;
    }
}
