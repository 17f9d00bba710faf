import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stored tree entry reduced to its title and kind (type code 0x3001, beside TreeNode's 0x3000).
 */
public final class EntryNode extends IdentifiedEntity {
    private String title;
    private short kind;

    public EntryNode(String id, String namespace, String title, short kind) {
        super(id, namespace);
        this.title = title;
        this.kind = kind;
    }

    public final String getTitle() {
        return title;
    }

    public final short getKind() {
        return kind;
    }

    public final short getTypeCode() {
        return 12289;
    }

    public final void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        DataInputStream data = new DataInputStream(in);
        title = (String) ObjectCodec.readObject(data);
        kind = data.readShort();
    }

    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        DataOutputStream data = new DataOutputStream(out);
        ObjectCodec.writeObject(title, data);
        data.writeShort(kind);
    }
}
