import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds XML text in a buffer.
 */
public final class XmlWriter {
    StringBuffer buffer = new StringBuffer();

    /**
     * Writes an opening tag with one attribute.
     */
    public final void writeAttributeElement(String tag, String attrName,
                                            String attrValue) {
        Hashtable params;
        (params = new Hashtable()).put(attrName, attrValue);
        openTag(tag, params, false);
    }

    /**
     * Writes an opening tag with optional parameters (attributes).
     */
    public final void openTag(String tag, Hashtable params,
                              boolean leaf) {
        // Attribute values are escaped; their order follows Hashtable enumeration.
        buffer.append(new StringBuffer().append("<").append(tag).toString());
        if (params != null) {
            Enumeration keys = params.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) params.get(key);
                buffer.append(new StringBuffer().append(" ").append(key).append("=\"").append(Encoder.escape(value)).append("\"").toString());
            }
        }
        // A leaf ends in " />" and needs no closeTag.
        if (leaf) {
            buffer.append(" /");
        }
        buffer.append(">");
    }

    /**
     * Writes a closing tag.
     */
    public final void closeTag(String tag) {
        buffer.append(new StringBuffer().append("</").append(tag).append(">").toString());
    }

    /**
     * Writes an element with the given content.
     */
    public final void writeTextElement(String tag, String content) {
        openTag(tag, null, false);
        buffer.append(Encoder.escape(content));
        closeTag(tag);
    }

    public final String toString() {
        return buffer.toString();
    }
}
