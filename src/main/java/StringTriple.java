import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for storing three strings in a record store. 
 */
public final class StringTriple implements Persistable {

    private String first;
    private String second;
    private String third;

    /**
     * Default constructor, needed for deserialization.
     */
    public StringTriple() {
    }

    /**
     * Initiates a StringTriple.
     *
     * @param one A string.
     * @param two A string.
     */
    public StringTriple(String one, String two) {
        if (one == null || one.length() == 0) {
            throw new IllegalArgumentException();
        }

        this.first = one;
        this.second = two;
    }

    /**
     * @return Returns the third
     */
    public final String getThird() {
        return third;
    }

    /**
     * Sets the third
     *
     * @param three The  Third
     */
    public final void setThird(String three) {
        this.third = three;
    }

    /**
     * @return Returns the second
     */
    public final String getSecond() {
        return second;
    }

    /**
     * @return Returns the first
     */
    public final String getFirst() {
        return first;
    }

    public final short getTypeCode() {
        return 24578;
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream inn = new DataInputStream(in);

        this.first = (String)ObjectCodec.readObject(inn);
        this.second = (String)ObjectCodec.readObject(inn);
        this.third = (String)ObjectCodec.readObject(inn);
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream outt = new DataOutputStream(out);

        ObjectCodec.writeObject(this.first, outt);
        ObjectCodec.writeObject(this.second, outt);
        ObjectCodec.writeObject(this.third, outt);
    }
}
