import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses property elements and stores their values in the settings.
 */
public final class PropertyHandler implements QueryRequest
{
    /** ID of the property currently being parsed */
    private String currentId;

    /** The collected values of the current property */
    private Vector values = new Vector();


    /**
     * @param parser must not be null
     */
    public PropertyHandler( NcdResponseParser parser)
    {
        // The parser is only checked here and is not kept.
        if ( parser == null)
            throw new IllegalArgumentException();
    }


    public final void sendWithParams( String name, int version, Hashtable attrs, String chars)
    throws SimpleTagged
    {
        if ( name.equals( "property"))
        {
            // A property without an id aborts parsing with code 1000.
            values.removeAllElements();
            currentId = (String)attrs.get( "id");
            if ( currentId == null)
                throw new SimpleTagged( 1000);
        }

        else if ( name.equals( "value"))
        {
            // Values without text are ignored
            if ( chars != null)
                values.addElement( chars.trim());
        }
    }


    public final void sendTo( String name, int version)
    {
        if ( name.equals( "property"))
        {
            String key = currentId;
            // values is cleared when a property starts, so it holds only the values of this
            // property.
            Vector value = values.isEmpty() ? null : values;

            // Nothing is created if there are no values for the property
            if ( value == null || value.size() == 0)
                return;

            if ( key.equals( "advertsAllowed"))
            {
                // "off" wins over any other value in the list.
                if ( value.contains( "off"))
                {
                    Settings.set( (short) 165,
                                  Settings.FALSE_TEXT);
                    try
                    {
                        SessionManager.getInstance().closeInBackground();
                    }
                    catch(Exception e){}
                }
                else
                {
                    Settings.set( (short) 162,
                                  value.contains ("forced")
                                  ? Settings.TRUE_TEXT
                                  : Settings.FALSE_TEXT);

                    // Setting 160 is forced to true only when setting 166 is not already true.
                    if ( !Settings.isTrue( (short) 166))
                        Settings.set( (short) 160,
                                      Settings.TRUE_TEXT);

                    // Now set status as on
                    Settings.set( (short) 165,
                                  Settings.TRUE_TEXT);
                }
            }

            else if ( key.equals( "nacServerAddress"))
            {
                // Only the first value is used.
                Settings.set( (short) 164, value.elementAt(0));
            }
            else if (key.equals("allowedAdvertIds"))
            {
                Enumeration elements = value.elements();
                String element = null;
                Hashtable allowed = new Hashtable();
                
                while(elements.hasMoreElements())
                {
                    element = (String)elements.nextElement();
                    // Each value is split at its last '/': the text before it is the key and the
                    // text after it is the value. A value without '/' throws
                    // StringIndexOutOfBoundsException.
                    allowed.put( element.substring( 0,
                                                    element.lastIndexOf( '/')),
                                 element.substring( element.lastIndexOf( '/') + 1,
                                                    element.length()));
                }
                Settings.set( (short) 163, allowed);
            }
            // Saved after any property with values, including unrecognised ids.
            Settings.save();
        }
        else
            return;
    }

    public final void flush()
    {}

    public final void onProtocolError( ProtocolException ioe)
    {
        // The checked ProtocolException is rethrown unchanged; the cast to RuntimeException is
        // only so that the throw statement compiles.
        throw PropertyHandler.<RuntimeException>sneakyThrow( ioe);
    }

    /** Rethrows the given exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T
    {
        // Because of erasure, this cast is not checked at runtime, so a checked exception escapes
        // without being declared.
        throw (T) thrown;
    }
}
