import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A dynamic ad spot: instead of a spot id it describes the place by its items (image size, text
 * length, publisher, channel names, placement), written as spot metadata.
 */
public final class AdCollection extends BaseHandler {

    private Vector items = new Vector();

    public final void add(ResourceHandler item) {
        items.addElement(item);
    }

    public final Enumeration getItems() {
        return items.elements();
    }

    public final Enumeration getItemsByType(int type) {
        Vector found = new Vector();
        for (int i = 0; i < items.size(); i++) {
            ResourceHandler item = (ResourceHandler) items.elementAt(i);
            if (item.getType() == type) {
                found.addElement(item);
            }
        }
        return found.elements();
    }

    /**
     * A dynamic spot needs at least one item to describe it.
     */
    public final boolean isValid() {
        return !items.isEmpty();
    }

    public final void onResult(XmlWriter writer) {
        writer.openTag("spot", null, false);
        writer.openTag("metadata", null, false);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof ResultListener) {
                ((ResultListener) item).onResult(writer);
            }
        }
        writer.closeTag("metadata");
        writer.closeTag("spot");
    }

    public final int getType() {
        return 4;
    }

    /**
     * Reads the item count and the items; the type code 4 is read by the caller.
     */
    public final void readFields(DataReader in) throws IOException {
        items = new Vector();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Persistable2 item = ElementFactory.create(in);
            if (item instanceof ResourceHandler) {
                items.addElement(item);
            }
        }
    }

    public final void writeFields(DataWriter out) throws IOException {
        out.writeInt(4);
        out.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            ((Persistable2) items.elementAt(i)).writeFields(out);
        }
    }
}
