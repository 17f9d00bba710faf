/*
 * Matches a list of channel names against a stored name pattern position by position, ignoring
 * case, where a '*' accepts everything from its position on. The names are persisted after the
 * superclass fields as a count and then each string.
 */
import java.io.IOException;
import java.util.Vector;

public final class WildcardNameRule extends GainControl {

    private String[] names; // may be '*'

    public WildcardNameRule() {
    }

    public WildcardNameRule(String[] names, float volume) {
        this.names = names;
        this.setVolume(volume);
    }

    public final boolean matches(ChannelNameList list) {
        // Names {"a","*"} match ["A","b","c"] at the '*'. They do not match ["a"]: the loop stops
        // before reaching the '*' and 2 differs from 1, so a '*' needs a name at its own position.
        for (int i = 0; i < list.size() &&  i < names.length; i++) {
            if (names[i].equals("*"))
                return true;
            if (!names[i].equalsIgnoreCase(list.getName(i)))
                return false;
        }
        return names.length == list.size();
    }

    // override
    public final int getType() {
        return 33;
    }

    // override
    public final void readFields(DataReader r) throws IOException {
        super.readFields(r);
        int namesLen = r.readInt();
        // Negative counts fail before anything is read; the strings are read back in the order
        // writeFields wrote them.
        if (namesLen < 0) {
            throw new IOException("Invalid names length: " + namesLen);
        }
        Vector read = new Vector();
        for (int i = 0; i < namesLen; i++) {
            read.addElement(r.readString());
        }
        String[] loaded = new String[read.size()];
        read.copyInto(loaded);
        names = loaded;
    }

    // override
    public final void writeFields(DataWriter w) throws IOException {
        super.writeFields(w);
        w.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            w.writeString(names[i]);
        }
    }

    // override
    public final String toString() {
        StringBuffer b = new StringBuffer();
        b.append(this.getClass().getName());
        b.append("\nWeight: " + getVolume() + "\n");
        b.append("Names: ");
        for (int i = 0; i < names.length; i++) {
            if (i > 0)
                b.append("/");
            b.append(names[i]);
        }
        return b.toString();
    }
}
