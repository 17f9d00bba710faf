/*
 * Holds one event, made of a code, a reference, a timestamp and optional named extensions, that
 * can be persisted to a stream and turned into an stp:event XML element. putExtension maps small
 * numeric keys to fixed extension names, toElement writes each stored extension as a child
 * element, and readFrom and writeTo use the same field order so that a written record reads back
 * intact.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class StpEventRecord implements Persistable {

    private boolean flagged = false;
    protected short code;
    private String reference;
    private Date timestamp;
    private Hashtable extensions;

    /**
     * Leaves every field at its default for readFrom to fill.
     */
    public StpEventRecord() {
    }
    
    protected StpEventRecord(short code, String reference, Date timestamp) {
        this.code = code;
        this.reference = reference;
        
        // A null timestamp means now, so records created this way have a date to format.
        if (timestamp == null) {
            this.timestamp = new Date();
        } else {
            this.timestamp = timestamp;
        }
    }

    /**
     * Stores an extension value under the name belonging to the key;
     * unknown keys and null values are ignored.
     * 
     * @param key extension key
     * @param value extension value
     */
    public final void putExtension(byte key, String value) {
        String extensionsKey = null;
    
        // Keys 1 to 7 map to names; any other key leaves the name null and the call does nothing.
        // A repeated key replaces its earlier value.
        switch (key) {
            case 1:
                extensionsKey = "contentUri";
                break;
                
            case 2:
                extensionsKey = "serverUri";
                break;
                
            case 3:
                extensionsKey = "referrerUri";
                break;
                
            case 4:
                extensionsKey = "catalogUri";
                break;
                
            case 5:
                extensionsKey = "accessPoint";
                break;
                
            case 6:
                extensionsKey = "elapsedTime";
                break;
                
            case 7:
                extensionsKey = "entityId";
                break;
        }

        if ((extensionsKey != null) && (value != null)) {
            // The table is created on first use, so a record with no extensions keeps it null and
            // writes no extension children.
            if (extensions == null) {
                extensions = new Hashtable();
            }

            extensions.put(extensionsKey, value);
        }
    }

    protected final XmlElement toElement() {
        final XmlElement event = new XmlElement("stp:event");
        event.setAttribute("timestamp", AppStartupTask.formatIsoDate(timestamp));
        event.setAttribute("code", code + "");
        event.setAttribute("reference", reference);

        if (extensions != null) {
            final Enumeration keys = extensions.keys();

            // Hashtable order is not defined, so the extension children can appear in any order.
            while (keys.hasMoreElements()) {
                // Retrieve key
                String key = (String)keys.nextElement();

                // Get value
                String value = (String)extensions.get(key);

                // Create element
                XmlElement extension = new XmlElement("bp:extension");
                extension.setAttribute("key", key);
                extension.setAttribute("value", value);

                // Append to event
                event.addChild(extension);
            }
        }
        
        return event;
    }

    public final short getTypeCode() {
        return 24579;
    }

    public final void readFrom(InputStream input) throws IOException {
        // Fields are read in the order writeTo writes them: timestamp, code, reference, flagged,
        // extensions. Changing either side alone breaks stored records.
        DataInputStream dis = new DataInputStream(input);
        timestamp = (Date)ObjectCodec.readObject(dis);
        code = dis.readShort();
        reference = (String)ObjectCodec.readObject(dis);
        flagged = dis.readBoolean();
        extensions = (Hashtable)ObjectCodec.readObject(dis);
    }

    public final void writeTo(OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        ObjectCodec.writeObject(timestamp, out);
        out.writeShort(code);
        ObjectCodec.writeObject(reference, out);
        out.writeBoolean(flagged);
        ObjectCodec.writeObject(extensions, out);
    }
}
