import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Objects stored through streams. readFrom must consume exactly what writeTo produced, in the same
 * order.
 */
public interface Persistable {

    /**
     * Reads persistable from the input stream.
     *
     * @param in the input stream
     * @throws IOException if persistable read fails
     */
    public abstract void readFrom(InputStream in) throws IOException;

    /**
     * Writes persistable to the output stream.
     *
     * @param out the output stream
     * @throws IOException if persistable write fails
     */
    public abstract void writeTo(OutputStream out) throws IOException;

    /**
     * Gets a type code for this object.
     *
     * @return the object type code
     */
    public abstract short getTypeCode();
}
