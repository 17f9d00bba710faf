import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An item entry carrying an additional short code.
 */
public final class CodedRecord extends ItemBase {

    private short code;

    public CodedRecord(final String label,
                         final String icon,
                         final String spinnerLabel, 
                         final short code) {
        super(label, icon, spinnerLabel);
        this.code = code;
    }

    public final short getCode() {
        return code;
    }

    public final boolean isEnabled() {
        return MainCommands.handleKey(code);
    }

    /**
     * Interface method for Persistable.
     *
     * @return The object's type code.
     */
    public final short getTypeCode() {
        return 12289;
    }

     /**
     * Persistable method implementation.
     *
     * @param in Data source stream.
     * @throws java.io.IOException
     */
    public final void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        DataInputStream din = new DataInputStream(in);
        // The code follows the base fields as two bytes, in the same order writeTo uses.
        code = din.readShort();
    }

    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        final DataOutputStream dout = new DataOutputStream(out);
        dout.writeShort(code);
    }
}
