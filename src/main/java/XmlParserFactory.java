import java.io.IOException;
import java.io.Reader;

/**
 * Makes SAX document parsers (JSR-172) for the protocol handlers.
 */
public final class XmlParserFactory {
    private XmlParserFactory() {
    }

    public static boolean isSaxAvailable() {
        try {
            Class.forName("javax.xml.parsers.SAXParserFactory");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A parser ready to feed the reader's document to the handler; parse() then runs it.
     */
    public static SaxDocumentParser parseXml(Reader reader, QueryRequest handler, TimeListener listener)
            throws IOException {
        SaxDocumentParser parser = new SaxDocumentParser();
        parser.parse(reader, handler, listener);
        return parser;
    }
}
