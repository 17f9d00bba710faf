import org.xml.sax.SAXException;

/**
 * Carries a ProtocolException out of the SAX callbacks, which may only throw SAXException.
 */
public final class SaxProtocolException extends SAXException {
    private ProtocolException protocolException;

    public SaxProtocolException(ProtocolException e) {
        super(e);
        this.protocolException = e;
    }

    public final ProtocolException getProtocolException() {
        return this.protocolException;
    }
}
