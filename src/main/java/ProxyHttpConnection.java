/*
 * Sends HTTP requests through a configured proxy. The target host in the URL is replaced by the
 * proxy host, and the original host and port can be passed on in a configurable header. Proxy
 * settings come from the network_proxy property: a host, optionally followed by a comma and a
 * header name. They are cached in static fields shared by all instances until reset clears them.
 * While they are being read, proxy_mask can restrict use to devices whose properties match its
 * entries. A parse or mask failure sets the static valid flag to false and throws
 * IllegalArgumentException from the constructor.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProxyHttpConnection extends HttpConnection2 {
  /**
   * Host and port of the requested URL, kept for the proxy header; port stays null when the URL
   * gives none.
   */
  private String host;
  private String port;
  private static String proxyHost = null;
  private static String proxyHeader = null;
  public static boolean valid = false;
  // ProxyHttpConnection( data )
  public ProxyHttpConnection( String a_senUrl, byte[] a_data ) {
    super( a_senUrl, a_data );
    this.host = null;
    this.port = null;
    parseUrl( a_senUrl );
  }

  // ProxyHttpConnection( contentLength )
  public ProxyHttpConnection( String a_senUrl, long a_contentLength ) {
    super( a_senUrl, a_contentLength );
    this.host = null;
    this.port = null;
    parseUrl( a_senUrl );
  }

  public final void addHeaders( Hashtable a_header ) {
    super.addHeaders( a_header );
    // The header is added only when a header name was configured, e.g. host "h" and port "81" give
    // the value "h:81".
    if( ( a_header != null ) && ( proxyHeader != null ) )
      if( port == null )
        a_header.put( proxyHeader, host );
      else
        a_header.put( proxyHeader, new StringBuffer().append( host ).append( ':' ).append( port ).toString() );
  }

  /**
   * Clears the cached settings so the next constructor reads the properties and checks the mask
   * again; the result is always false.
   */
  public static boolean reset() {
    proxyHost = null;
    proxyHeader = null;
    valid = false;
    return false;
  }

  // sends the request to the proxy host and keeps the original host and port for the proxy header
  private void parseUrl( String a_senUrl ) {
    // Settings are read and the mask checked only while no proxy host is cached.
    if( ( proxyHost == null ) || ( proxyHost.length() < 1 ) ) {
      String l_proxy = Encoder.getProperty( "network_proxy" );
      String l_mask = Encoder.getProperty( "proxy_mask" );
      if( ( l_proxy == null ) || ( l_proxy.length() < 1 ) ) {
        valid = false;
        throw new IllegalArgumentException( "" );
      }
      parseMask( l_mask );
      String data = l_proxy;
      // E.g. "proxyhost:3128,X-Target" gives proxyHost "proxyhost:3128" and proxyHeader
      // "X-Target"; with no comma the header name stays as it was.
      int word = l_proxy.indexOf( ',' );
      if( word == -1 )
        proxyHost = data.trim();
      else {
        proxyHost = data.substring( 0, word ).trim();
        proxyHeader = data.substring( word + 1 ).trim();
      }
    }
    String w = null;
    if( a_senUrl.startsWith( "http://" ) )
      w = "http://";
    if( a_senUrl.startsWith( "https://" ) )
      w = "https://";
    if( w == null ) {
      valid = false;
      throw new IllegalArgumentException( "" );
    }
    String data = a_senUrl.substring( w.length() );
    int word = data.indexOf( "/" );
    String r = "";
    if( word != -1 ) {
      r = data.substring( word );
      data = data.substring( 0, word );
    }
    word = data.indexOf( ":" );
    if( word != -1 ) {
      this.host = data.substring( 0, word );
      this.port = data.substring( word + 1 );
    } else {
      this.host = data;
      this.port = null;
    }
    // Overwrites the url the superclass constructor set, since parseUrl runs after super.
    url = new StringBuffer().append( w ).append( proxyHost ).append( r ).toString();
  }

  private void parseMask( String a_s ) {
    // A mask of zero or one character is ignored; otherwise each comma-separated entry must pass
    // checkMaskEntry.
    if( ( a_s == null ) || ( a_s.length() <= 1 ) )
      return;
    String a_param = a_s.trim();
    int a_entry = 0;
    while( ( a_entry = a_param.indexOf( ',' ) ) != -1 ) {
      String e = a_param.substring( 0, a_entry ).trim();
      a_param = a_param.substring( a_entry + 1 );
      checkMaskEntry( e );
    }
    checkMaskEntry( a_param );
  }

  // an entry is key=value1|value2|...; the device's value for the key has to be one of the values
  private void checkMaskEntry( String a_sz ) {
    int index = a_sz.indexOf( '=' );
    if( index == -1 ) {
      valid = false;
      throw new IllegalArgumentException( "" );
    }
    String d = a_sz.substring( 0, index ).trim();
    String p = a_sz.substring( index + 1 ).trim();
    Vector sender = new Vector();
    // Splits the value list on '|', e.g. "a|b" gives ["a", "b"].
    while( ( index = p.indexOf( '|' ) ) != -1 ) {
      String part = p.substring( 0, index );
      try {
        p = p.substring( index + 1 );
      } catch( IndexOutOfBoundsException e ) {
      }
      sender.addElement( part );
    }
    sender.addElement( p );
    Enumeration e = sender.elements();
    boolean b = false;
    while( e.hasMoreElements() ) {
      String value = ( String )e.nextElement();
      String wm = d;
      // The keys mcc and mnc read device properties 0 and 1; any other key is read from Encoder
      // properties.
      String l = ( wm.equals( "mcc" ) ) ? AppStartupTask.getDeviceProperty( ( short )0 ) : ( wm.equals( "mnc" ) ) ? AppStartupTask.getDeviceProperty( ( short )1 ) : Encoder.getProperty( wm );
      if( value.equals( l ) )
        b = true;
    }
    // At least one listed value must equal the device's value, e.g. "mcc=1|2" passes when device
    // property 0 is "1" or "2".
    if( !b ) {
      valid = false;
      throw new IllegalArgumentException( "" );
    }
  }
}
