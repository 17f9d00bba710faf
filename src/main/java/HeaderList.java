/*
 * Keeps an ordered list of name/value string pairs and stores it as a record. writeFields writes
 * the inherited fields, then a count, then each pair; readFields reads them back in the same order
 * and builds each element through ElementFactory.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class HeaderList extends AbstractRecord implements Marker2, Persistable2 {

    private Vector items;

    public final void addItem(String name, String value) {
        if (this.items == null) {
            this.items = new Vector();
        }
        this.items.addElement(new StringPairRecord(name, value));
    }

    public final int getType() {
        return 17;
    }

    public final void writeFields(DataWriter dataWriter) throws IOException {
        super.writeFields(dataWriter);
        // A list that was never added to is written with count 0, so reading it back gives an
        // empty Vector rather than null.
        dataWriter.writeInt(this.items == null ? 0 : this.items.size());
        if (this.items != null) {
            Enumeration enumeration = this.items.elements();
            while (enumeration.hasMoreElements()) {
                ((StringPairRecord) enumeration.nextElement()).writeFields(dataWriter);
            }
        }
    }

    public final void readFields(DataReader dataReader) throws IOException {
        super.readFields(dataReader);
        int count = dataReader.readInt();
        this.items = new Vector(count);
        for (int i = 0; i < count; ++i) {
            this.items.addElement(ElementFactory.create(dataReader));
        }
    }
}
