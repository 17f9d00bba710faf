import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SaxDocumentParser is a SAX-based event driven parser
 * that passes the element events to a <code>QueryRequest</code>.
 *
 */
public class SaxDocumentParser extends DefaultHandler
{
    /** Hosting reader for the incoming data */
    private InputSource source;

    /** The parser */
    private SAXParser parser;

    /** The reader counting the characters read.  */
    private CountingReader reader;

    private TimeListener listener;

    private QueryRequest handler;

    /** The stack of names */
    private Stack elementStack = new Stack();

    /**
     * Set when the parsing is cancelled.
     */
    private boolean cancelled = false;

    /**
     * Synchronization object
     */
    private Object lock = new Object();

    /** current tag */
    private String currentElement;

    /** current tag depth (nesting level) */
    private int currentDepth;

    /** current tag attributes */
    private Hashtable currentAttributes;

    /** text collected for the current tag */
    private StringBuffer currentText = new StringBuffer();

    /**
     * Returns the text collected for the current tag, or null if it is
     * whitespace only, and clears it.
     */
    private String takeText()
    {
        String text = currentText.toString();
        currentText.setLength(0);
        return text.trim().length() == 0 ? null : text;
    }

    /**
     * Reports progress.
     */
    private void reportProgress()
    {
        // Reports the characters consumed so far; no listener means no progress reporting.
        if (listener != null)
        {
            listener.onEnd(reader.getCharCount());
        }
    }

    /**
     * Checks cancel flag and throws exception
     * if cancelled was true. Used by parser logic
     * to abort the process.
     *
     * @throws SaxProtocolException If parsing was cancelled.
     */
    private void checkCancelled() throws SaxProtocolException
    {
        synchronized (lock)
        {
            if (cancelled)
            {
                // Cancellation surfaces as a SAX exception so it unwinds the parser; execute()
                // unwraps it into ProtocolException code 1.
                throw new SaxProtocolException(new ProtocolException((short) 1));
            }
        }
    }

    /**
     * Returns an equivalent name without prefix
     *
     * @param name the name that might have prefix.
     * @return the input string without prefix, if it had any.
     */
    private static String stripPrefix(String name)
    {
        // Only the part after the first colon is kept, so "a:b:c" becomes "b:c".
        int colon = name.indexOf(':');
        if (colon != -1)
        {
            return name.substring(colon + 1);
        }
        return name;
    }

    /**
     * Turns off the given parser feature, if the parser supports it.
     */
    private static void disableFeature(SAXParserFactory spf, String feature)
    {
        try
        {
            // Features the parser does not know are skipped so parser creation still succeeds.
            spf.setFeature(feature, false);
        }
        catch (Exception e)
        {
            // feature not supported by this parser
        }
    }

    /**
     * Creates the parser.
     *
     * @param reader the reader containing the xml stream.
     * @param listener the listener to receive events that describe the data.
     * @param timeListener the time listener to report the parsing progress.
     * @throws IOException if unable to create the parser.
     */
    public final void parse(Reader reader, QueryRequest listener, TimeListener timeListener) throws IOException
    {
        if (reader == null || listener == null)
        {
            throw new IllegalArgumentException();
        }

        this.handler = listener;
        this.listener = timeListener;
        this.reader = new CountingReader(reader);

        source = new InputSource(this.reader);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace awareness is off, so qName carries the raw prefixed name that stripPrefix()
        // trims.
        spf.setNamespaceAware(false);
        // external entities are never resolved
        disableFeature(spf, "http://xml.org/sax/features/external-general-entities");
        disableFeature(spf, "http://xml.org/sax/features/external-parameter-entities");

        try
        {
            parser = spf.newSAXParser();
        }
        catch (Exception e)
        {
            // Parser set-up failures are reported as IOException, with the SAX cause dropped.
            throw new IOException("SAX exception");
        }
    }

    /**
     * Runs the parser and reports any failure to the handler.
     */
    public final void parse() throws ProtocolException
    {
        Exception pe = null;
        try
        {
            // parse(Reader, ...) must have run first; otherwise parser, source and handler are null.
            parser.parse(source, this);
        }
        catch (SaxProtocolException mfe)
        {
            pe = mfe.getProtocolException();
        }
        catch (Exception e)
        {
            // Any failure other than a cancel or handler error is reported as ProtocolException
            // code 0.
            pe = new ProtocolException((short) 0);
        }
        finally
        {
            // report the failure to the handler
            if (pe != null)
            {
                // The handler is called from the finally block; if it throws, that exception
                // leaves execute().
                handler.onProtocolError((ProtocolException) pe);
            }
        }
    }

    /**
     * Requests cancellation; the parser stops at its next event.
     */
    public final void cancel()
    {
        synchronized (lock)
        {
            // Guarded by the same lock checkCancelled() reads under, so the flag set from another
            // thread is seen at the parser's next event.
            cancelled = true;
        }
    }

    //===============================================
    // SAX stuff
    //===============================================
    /**
     * Implementation from SAX DefaultHandler
     */
    public void startDocument() throws SaxProtocolException
    {
        checkCancelled();
        reportProgress();
    }

    /**
     * Implementation from SAX DefaultHandler
     */
    public void startElement(String ns, String name, String qName, Attributes attributes) throws SaxProtocolException
    {
        String key = stripPrefix(qName);

        // An element still pending when a child opens is sent now with its collected text (or
        // null text) before being replaced.
        if (currentElement != null)
        {
            try
            {
                handler.sendWithParams(currentElement, currentDepth, currentAttributes, takeText());
            }
            catch (ProtocolException e)
            {
                throw new SaxProtocolException(e);
            }
        }

        elementStack.push(key);
        currentElement = key;
        // Depth is the stack size after the push, so the root element has depth 1.
        currentDepth = elementStack.size();
        currentAttributes = new Hashtable(attributes.getLength());

        for (int i = 0; i < attributes.getLength(); i++)
        {
            // Attribute keys are raw qNames; unlike element names, prefixes are kept.
            currentAttributes.put(attributes.getQName(i), attributes.getValue(i));
        }

        checkCancelled();
        reportProgress();
    }

    /**
     * Implementation from SAX DefaultHandler
     */
    public void characters(char[] ch, int start, int length) throws SaxProtocolException
    {
        String content = new String(ch, start, length);

        // Text of a pending element is collected and sent once the element ends or a child opens.
        if (currentElement != null)
        {
            currentText.append(content);
            checkCancelled();
            reportProgress();
            return;
        }

        // Whitespace-only text after a child element is skipped.
        if (content.trim().length() == 0)
        {
            return;
        }

        try
        {
            handler.sendWithParams(currentElement, currentDepth, currentAttributes, content);
        }
        catch (ProtocolException e)
        {
            throw new SaxProtocolException(e);
        }

        // Text reaching here follows a child element and is sent with a null element name.
        currentElement = null;
        checkCancelled();
        reportProgress();
    }

    /**
     * Implementation from SAX DefaultHandler
     */
    public void endElement(String ns, String name, String qName) throws SaxProtocolException
    {
        // check if it was empty
        String key = stripPrefix(qName);

        // An element still pending gets one call with its collected text (or null) before its end
        // event.
        if (currentElement != null)
        {
            try
            {
                handler.sendWithParams(currentElement, currentDepth, currentAttributes, takeText());
            }
            catch (ProtocolException e)
            {
                throw new SaxProtocolException(e);
            }

            currentElement = null;
        }

        try
        {
            // The end event's depth is taken before the pop, so it equals the depth given at
            // start.
            handler.sendTo(key, elementStack.size());
        }
        catch (ProtocolException e)
        {
            throw new SaxProtocolException(e);
        }

        // Popping after sendTo() keeps the reported depth consistent for the handler.
        elementStack.pop();
        checkCancelled();
        reportProgress();
    }

    /**
     * Implementation from SAX DefaultHandler
     */
    public void endDocument() throws SaxProtocolException
    {
        try
        {
            handler.flush();
        }
        catch (ProtocolException e)
        {
            throw new SaxProtocolException(e);
        }

        checkCancelled();
        reportProgress();
    }
}
