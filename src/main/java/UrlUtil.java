import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provider for URL parsing utilities.
 */
public final class UrlUtil {

  /**
   * Separates the passed string by spaces. Multiple spaces are counted as 1.
   * 
   * @param input
   *          the string to be split into tokens
   * @return the list of tokens as strings
   */
  public static Vector splitWords(final String input) {
    // Splits on single spaces after trimming. For example " a  b " gives [a, b], and a blank
    // string gives an empty list.
    String scan = input.trim();
    Vector words = new Vector();
    if (scan.length() == 0) {
      return words;
    }
    String word = null;
    int sep;
    do {
      sep = scan.indexOf(' ');
      if (sep != -1) {
        word = scan.substring(0, sep);
        scan = scan.substring(sep + 1).trim();
      } else {
        word = scan;
      }
      words.addElement(word);
    } while (sep != -1);
    return words;
  }

  /**
   * Splits given string by spaces and parses each item as a server item locator
   * using <code>parseServerUrl</code> method and returns parsed items as a list.
   * 
   * @param urls
   *          a list of url strings, items are separated by spaces
   * @return the list of item locators as <code>ItemKey</code> objects
   */

  public static ObjectList parseServerList(final String urls) {
    Vector tokens = splitWords(urls);
    ObjectList res = new ObjectList();
    if (tokens.isEmpty()) {
      return res;
    }

    Enumeration e = tokens.elements();
    while (e.hasMoreElements()) {
      res.add(parseServerUrl((String) e.nextElement()));
    }

    return res;
  }

  /**
   * Splits the query part of the given URL into key-value pairs and returns
   * them as a <code>Hashtable</code> instance.
   * 
   * @param query
   *          a query string to parse
   * @return a set of key-value pairs e.g. <code>{ch=test, cc=0}</code>, or
   *         <code>null</code> if there is no <code>?</code>
   */
  public static Hashtable parseQuery(final String query) {
    // For example "x?ch=test&cc=0" gives {ch=test, cc=0}; everything before '?' is ignored.
    String scan = query.trim();
    int posQ = scan.indexOf('?');
    if (posQ == -1) {
      return null;
    }
    Hashtable res = new Hashtable();

    try {
      int pos = posQ;
      Vector tokens = new Vector();
      while (pos != -1) {
        scan = scan.substring(pos + 1);
        pos = scan.indexOf('&');
        tokens.addElement(pos == -1 ? scan : scan.substring(0, pos));
      }
      Enumeration e = tokens.elements();
      while (e.hasMoreElements()) {
        String token = (String) e.nextElement();
        int eq = token.indexOf('=');
        // A token with no '=' makes substring(0, -1) throw, which is reported as
        // IllegalArgumentException.
        String key = token.substring(0, eq).trim();
        String value = token.substring(eq + 1).trim();
        res.put(Encoder.decode(key, "UTF-8"), Encoder.decode(value, "UTF-8"));
      }
    } catch (Exception e) {
      throw new IllegalArgumentException();
    }
    return res;
  }

  /**
   * <p>
   * Parses the given resource locator including server URL, ItemKey's
   * namespace and id as separate parts. The format of the link is:
   * </p>
   * <p>
   * <code>protocol://<i>server-url</i>/<i>namespace</i>/<i>ItemKey-id</i></code>
   * </p>
   * <p>
   * Parameter <code>protocol</code> can be set to <code>ncd3</code> for HTTP
   * or <code>ncds3</code> for HTTPS protocol.
   * </p>
   * 
   * @param url
   *          the server distributor locator which defines namespace, id and the
   *          server URL to connect to
   * @return an <code>ItemKey</code> instance filled with data parsed from
   *         the locator
   */
  public static ItemKey parseServerUrl(final String url) {
    String scan = url.trim();
    String protocol = null;
    try {
      boolean secure = false;
      if (scan.startsWith("ncd3://")) {
        protocol = "ncd3://";
      } else if (scan.startsWith("ncds3://")) {
        protocol = "ncds3://";
        secure = true;
      }
      if (protocol != null) {
        scan = scan.substring(protocol.length());
      }
      // A URL with fewer than two slashes after the protocol fails here or below and throws
      // IllegalArgumentException.
      int posSlash = scan.indexOf('/');
      String server = scan.substring(0, posSlash).trim();
      server = Encoder.decode(server, "UTF-8");
      // Adds http or https only when the server has no scheme of its own; an empty server sets no
      // extra.
      if (server.length() > 0 && server.indexOf("://") == -1) {
        server = (secure ? "https://" : "http://") + server;
      }
      scan = scan.substring(posSlash + 1);
      posSlash = scan.indexOf('/');
      String namespace = scan.substring(0, posSlash).trim();

      scan = scan.substring(posSlash + 1);
      String nodeId = scan.trim();
      int posQ = nodeId.indexOf('?');
      if (posQ > -1) {
        nodeId = nodeId.substring(0, posQ).trim();
      }

      // An empty id or namespace falls back to "root".
      if (nodeId.length() == 0) {
        nodeId = "root";
      }
      if (namespace.length() == 0) {
        namespace = "root";
      }

      ItemKey res = new ItemKey(nodeId, namespace, null);
      if (server.length() > 0) {
        res.setExtra(server);
      }
      return res;
    } catch (Exception e) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Represents an item key in URL string format
   * <code>ncd3://<i>server</i>/<i>namespace</i>/<i>id</i></code>.
   * 
   * @param loc
   *          the object locator which refers to instance of ITEM type
   * @return the locator as a string, or <code>null</code> for a
   *         <code>null</code> locator
   */
  public static String formatUrl(final ItemKey loc) {
    if (loc == null) {
      return null;
    }
    // Always writes ncd3, so the https choice made by parseServerUrl is not kept when the key is
    // formatted back.
    String source = Encoder.encode(loc.getExtra());
    return new StringBuffer().append("ncd3://")
        .append(source).append("/")
        .append(loc.getNamespace()).append("/")
        .append(loc.getId()).toString();
  }

}
