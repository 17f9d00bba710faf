import java.io.IOException;

/**
 * Holds two linked strings.
 */
public final class StringPairRecord implements ExtendedSource, Persistable2 {
    /** Type of string link. */
    private byte encoding;

    /** The key. */
    private String key;

    /** The value. */
    private String value;

    /** Extra field. */
    private String extra;

    /**
     * Creates empty object for deserialization.
     */
    public StringPairRecord() {
    }

    /**
     * Initializes the fields.
     *
     * @param l the key
     * @param svalue the value to associate
     */
    public StringPairRecord(final String l, final String svalue) {
        // The value is required, but the key may be null.
        if (svalue == null) {
            throw new IllegalArgumentException("Null value");
        }
        encoding = (byte) 0;
        key = l;
        value = svalue;
    }

    /**
     * Gets class identifier.
     *
     * @return the binary class identifier
     */
    public final int getType() {
        return 18;
    }

    /**
     * Writes record to the output stream.
     *
     * @param out provides access to the data
     * @throws IOException if writing failed
     */
    public final void writeFields(final DataWriter out) throws IOException {
        // Layout: type id 18, version byte 1, encoding byte, the key only when encoding is 0, then
        // value and extra. readFields expects the stream to be positioned after the type id.
        out.writeInt(18);
        out.writeByte((byte) 1);
        out.writeByte(encoding);
        if (encoding == 0) {
            out.writeString(key);
        }
        out.writeString(value);
        out.writeString(extra);
    }

    /**
     * Reads field values.
     *
     * @param in provides access to the data
     * @throws IOException if reading failed
     */
    public final void readFields(final DataReader in) throws IOException {
        // Version byte, not checked
        in.readByte();
        encoding = in.readByte();
        // The key is present only for encoding 0 and must match writeFields.
        if (encoding == 0) {
            key = in.readString();
        }
        value = in.readString();
        extra = in.readString();
    }
}
