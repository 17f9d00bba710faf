/*
 * Builds an XmlElement tree from paired open and close callbacks. sendWithParams pushes a new
 * element on each open, and sendTo pops it, attaching it to the element below on the stack or
 * making it the root. The calls must be properly nested.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public final class XmlTreeBuilder implements QueryRequest {
    private Stack elementStack = new Stack();
    private XmlElement root = null;
    private int baseDepth = -1;

    public final XmlElement getRoot() {
        return this.root;
    }

    public final void sendWithParams(String tag, int depth, Hashtable params, String text) {
        // The depth of the first open call becomes the base; a close at that depth or shallower
        // sets the root.
        if (this.baseDepth == -1) {
            this.baseDepth = depth;
        }

        XmlElement element = new XmlElement(tag);
        // params must not be null, since its keys are read without a check.
        Enumeration keys = params.keys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            element.setAttribute(key, (String)params.get(key));
        }

        element.setText(text);
        this.elementStack.addElement(element);
    }

    public final void sendTo(String tag, int depth) {
        XmlElement element = (XmlElement)this.elementStack.pop();
        // For example, open a at depth 1, open b at depth 2, then close b at depth 2: b is
        // attached to a. Closing a at depth 1 then makes a the root.
        if (depth > this.baseDepth) {
            XmlElement parent = (XmlElement)this.elementStack.peek();
            parent.addChild(element);
        } else {
            this.root = element;
        }
    }

    public final void onProtocolError(ProtocolException ex) {}
    public final void flush() {}
}
