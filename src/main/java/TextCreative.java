/*
 * An ad impression that also carries a label and one byte of flags, and reports type 12.
 * writeFields and readFields add the label and then the flags after the superclass's fields, in
 * the same order on both sides.
 */
import java.io.IOException;

public final class TextCreative extends AdImpression implements FileSource, Persistable2 {
    private String label;
    private byte flags;

    public TextCreative() {}

    public TextCreative(String label, byte flags, String unitId) {
        super(unitId);
        this.label = label;
        this.flags = flags;
    }

    public final String getLabel() { return this.label; }
    public final int getType() { return 12; }

    public final void writeFields(DataWriter writer) throws IOException {
        super.writeFields(writer);
        String val = this.label;
        // A null label is written as an empty string, so after a round trip it reads back as ""
        // rather than null.
        if (val == null) {
            val = "";
        }
        writer.writeString(val);
        writer.writeByte(this.flags);
    }

    public final void readFields(DataReader reader) throws IOException {
        super.readFields(reader);
        this.label = reader.readString();
        this.flags = reader.readByte();
    }
}
