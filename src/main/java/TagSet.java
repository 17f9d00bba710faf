import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * A named tag list of a channel (such as "new" or "hot") that the server sent: its tags (AdRecord,
 * each with the path of a tagged item), its expiry and the path it was fetched from.
 */
public final class TagSet extends IdentifiedEntity {
    private String extra;
    private String name;
    private Date expiry;
    private Vector records = new Vector();
    private ObjectList list;

    public TagSet(String id, String namespace, String extra, String name, Date expiry) {
        super(id, namespace);
        this.extra = extra;
        this.name = name;
        this.expiry = expiry;
        // Until a path from the root is known, the set is fetched again from its own channel
        this.list = new ObjectList();
        this.list.add(new ItemKey(id, namespace, null, extra));
    }

    public final void addRecord(AdRecord record) {
        records.addElement(record);
    }

    public final Vector getAds() {
        return records;
    }

    /** The server the tag set comes from. */
    public final String getExtra() {
        return extra;
    }

    /** The server applied to the tags' paths that name none. */
    public final String getDefaultName() {
        return extra;
    }

    public final String getName() {
        return name;
    }

    public final String getTag() {
        return name;
    }

    public final String getChannelId() {
        return getId();
    }

    public final String getValue() {
        return getId();
    }

    public final String getCategoryId() {
        return getNamespace();
    }

    public final Date getExpiry() {
        return expiry;
    }

    public final boolean isExpired() {
        return expiry != null && expiry.getTime() < System.currentTimeMillis();
    }

    public final void setList(ObjectList list) {
        this.list = list;
    }

    public final ObjectList getList() {
        return list;
    }

    public final ObjectList getItems() {
        return list;
    }

    public final short getTypeCode() {
        return 9;
    }

    public final void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        DataInputStream data = new DataInputStream(in);
        extra = (String) ObjectCodec.readObject(data);
        name = (String) ObjectCodec.readObject(data);
        expiry = (Date) ObjectCodec.readObject(data);
        records = (Vector) ObjectCodec.readObject(data);
        list = (ObjectList) ObjectCodec.readObject(data);
    }

    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        DataOutputStream data = new DataOutputStream(out);
        ObjectCodec.writeObject(extra, data);
        ObjectCodec.writeObject(name, data);
        ObjectCodec.writeObject(expiry, data);
        ObjectCodec.writeObject(records, data);
        ObjectCodec.writeObject(list, data);
    }
}
