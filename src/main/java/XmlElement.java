/*
 * Holds an XML element in memory: its name, its attributes, optional text and ordered child
 * elements. toString turns the element into markup recursively.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlElement {
    private String name;
    private Hashtable attributes = new Hashtable();
    private String text = null;
    private Vector children = new Vector();

    public XmlElement() {}

    /**
     * The no-argument constructor leaves the name null, and toString then prints it as "null".
     */
    public XmlElement(String elemName) {
        if (elemName == null) {
            throw new IllegalArgumentException("null name for XmlBlock");
        }
        this.name = elemName;
    }

    public XmlElement(String elemName, String elemText) {
        this(elemName);
        this.text = elemText;
    }

    /**
     * A null name or value is silently dropped, and a repeated name replaces the earlier value.
     */
    public final void setAttribute(String attrName, String attrValue) {
        if (attrName != null && attrValue != null) {
            this.attributes.put(attrName, attrValue);
        }
    }

    public final void setText(String content) {
        this.text = content;
    }

    public final void addChild(XmlElement child) {
        if (child != null) {
            this.insertChild(child, this.children.size());
        }
    }

    /**
     * Vector rejects a negative index or one greater than the child count, and that shows up here
     * as false.
     */
    public final boolean insertChild(XmlElement child, int index) {
        if (child == null) {
            return false;
        } else {
            try {
                this.children.insertElementAt(child, index);
                return true;
            } catch (ArrayIndexOutOfBoundsException ex) {
                return false;
            }
        }
    }

    public final String getName() {
        return this.name;
    }

    public final String getAttribute(String attrName) {
        return attrName != null ? (String)this.attributes.get(attrName) : null;
    }

    public final Enumeration getAttributeNames() {
        return this.attributes.keys();
    }

    public final int getChildCount() {
        return this.children.size();
    }

    /**
     * An index out of range gives null instead of an exception.
     */
    public final XmlElement getChild(int index) {
        try {
            return (XmlElement)this.children.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Attributes come out in Hashtable enumeration order, which is not the order they were added.
     */
    public final String toString() {
        StringBuffer builder = new StringBuffer(new StringBuffer().append("<").append(this.name).toString());
        Enumeration keys = this.attributes.keys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)this.attributes.get(key);
            // Attribute names are appended as they are. Attribute values and the text content pass
            // through Encoder.escape.
            builder.append(new StringBuffer().append(" ").append(key).append("=\"").append(Encoder.escape(value)).append("\"").toString());
        }

        // An element with neither text nor children closes itself: name "a" with attribute x="1"
        // gives <a x="1"/>. With text "hi" it gives <a x="1">hi</a>, and any text is written
        // before the children.
        if (this.text != null || !this.children.isEmpty()) {
            builder.append(">");
            if (this.text != null) {
                builder.append(Encoder.escape(this.text));
            }

            if (!this.children.isEmpty()) {
                Enumeration elements = this.children.elements();

                while (elements.hasMoreElements()) {
                    builder.append(((XmlElement)elements.nextElement()).toString());
                }
            }

            builder.append(new StringBuffer().append("</").append(this.name).append(">").toString());
            return builder.toString();
        } else {
            builder.append("/>");
            return builder.toString();
        }
    }
}
