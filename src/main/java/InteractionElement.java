/*
 * Holds the response settings of an interactive element, filled from a parameter table or a
 * stream. applyParams copies string parameters into fields and turns a known semantics value into
 * an icon key from FieldCodeTable.names. getIcon and getText later translate such keys into
 * localised strings through indexOfKey and Strings.get. toXml builds the queryResponse element
 * that getResponse returns, and readFrom and writeTo persist every field after the superclass's
 * own data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Base class for elements that ask the user for a response, configured by
 * their semantics, input and response parameters.
 */
public class InteractionElement extends IdentifiedEntity {
    protected String semantics = null;
    protected boolean immediate = true;
    protected String userActivation = null;
    protected String input = null;
    protected String responseUri = null;
    protected boolean optional = false;
    protected boolean respondAlways = false;
    protected String triggers = null;
    protected String icon = null;
    protected String text = null;

    public InteractionElement(String id, String namespace) {
        super(id, namespace);
    }

    /**
     * Absent keys set userActivation, input, responseUri and triggers to null, while immediate,
     * optional and respondAlways keep their previous value. Only the exact string "true" turns a
     * flag on, so "TRUE" or "yes" gives false.
     */
    public final void applyParams(Hashtable params) {
        // The checksum is replaced even when the table has none, leaving it null.
        setChecksum((String) params.get("checksum"));

        // An unrecognised semantics string is stored but leaves the icon as it was.
        if ((String) params.get("semantics") != null) {
            semantics = (String) params.get("semantics");
            if ("information".equals(semantics)) {
                icon = FieldCodeTable.names[20];
            } else if ("warning".equals(semantics)) {
                icon = FieldCodeTable.names[21];
            } else if ("error".equals(semantics)) {
                icon = FieldCodeTable.names[19];
            } else if ("disclaimer".equals(semantics)) {
                icon = FieldCodeTable.names[0];
            } else if ("advertisement".equals(semantics)) {
                icon = FieldCodeTable.names[22];
            } else if ("poll".equals(semantics)) {
                icon = FieldCodeTable.names[23];
            } else if ("authentication".equals(semantics)) {
                icon = FieldCodeTable.names[24];
            } else if ("payment".equals(semantics)) {
                icon = FieldCodeTable.names[25];
            } else if ("registration".equals(semantics)) {
                icon = FieldCodeTable.names[26];
            }
        }
        if ((String) params.get("immediate") != null) {
            immediate = ((String) params.get("immediate")).equals("true");
        }
        userActivation = (String) params.get("userActivation");
        input = (String) params.get("input");
        responseUri = (String) params.get("responseUri");
        if ((String) params.get("optional") != null) {
            optional = ((String) params.get("optional")).equals("true");
        }
        if ((String) params.get("respondAlways") != null) {
            respondAlways = ((String)
                    params.get("respondAlways")).equals("true");
        }
        triggers = (String) params.get("triggers");
    }

    public final void setSemantics(String semantics) {
        this.semantics = semantics;
    }

    public final String getSemantics() {
        return semantics;
    }

    /**
     * Accepts icon only if it is one of FieldCodeTable.names; any other value, null included, is
     * replaced by fallback without checking fallback.
     */
    public final void setIcon(String icon, String fallback) {
        if (indexOfKey(icon) != -1) {
            this.icon = icon;
        } else {
            this.icon = fallback;
        }
    }

    /**
     * A table key becomes the Strings entry at its code; any other value, such as a fallback, is
     * returned as stored.
     */
    public final String getIcon() {
        if (indexOfKey(icon) != -1) {
            return Strings.get(indexOfKey(icon));
        }

        return icon;
    }

    public final void setText(String text, String fallback) {
        if (indexOfKey(text) != -1) {
            this.text = text;
        } else {
            this.text = fallback;
        }
    }

    public final String getText() {
        if (indexOfKey(text) != -1) {
            // names[1] is the one key whose text is three Strings entries, 129, 126 and 127,
            // joined in that order.
            if (text.equals(FieldCodeTable.names[1])) {
                return new StringBuffer().append(
                        Strings.get(129)).append(Strings.get(126)).append(Strings.get(127)).toString();
            } else {
                return Strings.get(indexOfKey(text));
            }
        } else {
            return text;
        }
    }

    /**
     * Only fills an empty or null responseUri, so a value already set by applyParams or readFrom
     * is kept.
     */
    public final void setResponseUri(String responseUri) {
        if ((this.responseUri == null) || ("".equals(this.responseUri))) {
            this.responseUri = responseUri;
        }
    }

    public final boolean isImmediate() {
        return immediate;
    }

    public final boolean isRespondAlways() {
        return respondAlways;
    }

    /**
     * Returns codes[i] for the first i whose name equals s, not the position i, or -1 when nothing
     * matches or s is null; names and codes are read as parallel arrays.
     */
    public static int indexOfKey(String s) {
        for (int i = 0;
             i < FieldCodeTable.names.length;
             i++) {
            if (FieldCodeTable.names[i].equals(s)) {
                return FieldCodeTable.codes[i];
            }
        }

        return -1;
    }

    /**
     * Maps input to a button-type code: "ok-cancel" gives 129, "yes-no" gives 258, and anything
     * else, null included, gives 1.
     */
    public final short getButtonType() {
        if ("ok-cancel".equals(input)) {
            return 129;
        } else if ("yes-no".equals(input)) {
            return 258;
        } else {
            return 1;
        }
    }

    /**
     * Responses are collected under the URI they are sent back to.
     */
    public final String getListenerKey() {
        return responseUri;
    }

    public final XmlElement getResponse() {
        return toXml();
    }

    /**
     * Non-final, so getResponse returns whatever an override builds; here only id, namespace and a
     * non-null checksum are written.
     */
    public XmlElement toXml() {
        XmlElement xmlElement;
        (xmlElement = new XmlElement("queryResponse")).setAttribute(
                "id", getId());
        xmlElement.setAttribute("namespace",
                getNamespace());
        if (getChecksum() != null) {
            xmlElement.setAttribute("checksum",
                    getChecksum());
        }
        return xmlElement;
    }

    /**
     * Reads fields in exactly the order writeTo writes them, after the superclass's fields;
     * changing one side without the other misreads stored data.
     */
    public void readFrom(InputStream inputStream) throws IOException {
        super.readFrom(inputStream);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        semantics = (String) ObjectCodec.readObject(dataInputStream);
        immediate = dataInputStream.readBoolean();
        userActivation = (String) ObjectCodec.readObject(dataInputStream);
        input = (String) ObjectCodec.readObject(dataInputStream);
        responseUri = (String) ObjectCodec.readObject(dataInputStream);
        optional = dataInputStream.readBoolean();
        respondAlways = dataInputStream.readBoolean();
        triggers = (String) ObjectCodec.readObject(dataInputStream);
        icon = (String) ObjectCodec.readObject(dataInputStream);
        text = (String) ObjectCodec.readObject(dataInputStream);
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(outputStream);
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        ObjectCodec.writeObject(semantics, dataOutputStream);
        dataOutputStream.writeBoolean(immediate);
        ObjectCodec.writeObject(userActivation, dataOutputStream);
        ObjectCodec.writeObject(input, dataOutputStream);
        ObjectCodec.writeObject(responseUri, dataOutputStream);
        dataOutputStream.writeBoolean(optional);
        dataOutputStream.writeBoolean(respondAlways);
        ObjectCodec.writeObject(triggers, dataOutputStream);
        ObjectCodec.writeObject(icon, dataOutputStream);
        ObjectCodec.writeObject(text, dataOutputStream);
    }

    public short getTypeCode() {
        return (short) 20480;
    }
}
