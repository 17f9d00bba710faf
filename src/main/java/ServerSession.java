import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents an acquired session with a server.  Stores session cookies, as well
 * as other session-specific data, such as the session's global properties flags.
 */
public final class ServerSession implements Persistable {
   /**
    * The session ID comes from the JSESSIONID cookie; null until setCookies sees one.
    */
   private String sessionId;

   //Session data
   private boolean secure = false;
   private boolean forced = false;
   private boolean reusable = true;

   private String host;
   private Namespace namespace;
   /**
    * Holds the Cookie validity entries, not HTTP cookies; kept by updateEntry and written by writeTo.
    */
   private Vector cookies = null;
   /**
    * Holds the Cookie2 (HTTP) cookies from setCookies; null when no cookies were given.
    */
   private Vector cookieList = null;
   /**
    * Holds Short values in the range 0 to 2, without duplicates.
    */
   private Vector flags = null;

   /**
   * Constructs a new instance of <code>ServerSession</code>.
   *
   * @param   serverHost  the host for the server represented by this session.
   */
   public ServerSession(final String serverHost) {
      host = serverHost;
      cookies = new Vector();
      flags = new Vector();
   }

   /**
    * Store the updated cookies for the session.
    *
    * @param data a <code>Vector</code>
    */
   public final void setCookies (final Vector data) {
       // Reset the reusable flag; it is set again when the session ID changes.
       reusable = false;

       // If cookie data is null, just set cookies to null.
       if (data == null) {
           cookieList = null;
           return;
       }

       // Find the session cookie.
       Enumeration  cookieEnum  = data.elements();
       Cookie2  cookie      = null;
       // Cookies before the session cookie are merged into cookieList, with a duplicate replaced
       // and moved to the end; the loop stops at the first JSESSIONID match.
       while (cookieEnum.hasMoreElements()) {
           cookie = (Cookie2)cookieEnum.nextElement();
           if ("JSESSIONID".equalsIgnoreCase(cookie.getName())) {
               break;
           }
           if (cookieList == null) {
               cookieList = new Vector();
           }
           if (cookieList.contains(cookie)) {
               cookieList.removeElement(cookie);
           }
           cookieList.addElement(cookie);
           // Cleared so that cookie stays null after the loop when no session cookie was found.
           cookie = null;
       }
       // Get session ID and value if session cookie exists.
       if (cookie != null) {
           // Mark as reusable if the session ID changed.
           final String cookieValue = cookie.getValue();
           // The first session ID never marks the session reusable; only a change from a known ID
           // does.
           if ((sessionId        != null      ) &&
               !sessionId.equals(cookieValue)) {
               reusable = true;
           }
           sessionId = cookieValue;
           // When a session cookie exists, the whole input vector replaces the merged list.
           cookieList = data;
       }
   }

   /**
    * Check if this session is valid to use for session initiation requests.
    *
    * @return a <code>boolean </code>, true if there is no session ID yet or
    * the session ID has changed.
    */
   public final boolean isSessionReusable () {
       // Reusable if there is no session yet or the session ID has changed.
       if ((sessionId == null) || reusable) {
           return true;
       } else {
           return false;
       }
   }

   /**
    * Returns all of the cookies this currently has.
    *
    * @return  a <code>Vector</code> of all cookies that are currently in this session.
    */
   public final Vector getCookies () {
      return cookieList;
   }

   /**
    * Determines if this <code>ServerSession</code> has a global flag set.
    *
    * @param   globalFlag  the global flag to check for.
    * @return  <code>true</code> if the global flag is set.
    */
   public final boolean hasFlag(final short globalFlag) {
      return flags.contains(new Short(globalFlag));
   }

   /**
    * Adds a global flag to this session.
    *
    * @param   globalFlag  the global flag to add.
    */
   public final void addFlag(final short globalFlag) {
      // Only flags 0, 1 and 2 are stored; other values are ignored.
      if (globalFlag > -1 && globalFlag < 3) {
         if (!hasFlag(globalFlag)) {
            flags.addElement(new Short(globalFlag));
         }
      }
   }

   /**
    * Package-level method for storing namespace information in this session.
    */
   protected final void setNamespace(final Namespace ns) {
      namespace = ns;
   }

   /**
    * Returns <code>true</code> if this session is forced.
    */
   public final boolean isForced() {
      return forced;
   }

   /**
    * Marks this session as forced.
    *
    * @param   isForced    ignored
    */
   public final void markForced(final boolean isForced) {
      // Always force the session.
      forced = true;
   }

   /**
    * @return the secure flag of the session
    */
   public final boolean isSecure () {
	   return secure;
   }

   /**
    * Sets the secure flag of the session.
    *
    * @param sec the <code>boolean</code> security flag.
    */
   public final void setSecure (final boolean sec) {
	   secure = sec;
   }

   public final void updateEntry(final Cookie newEntry) {
      // Null and expired entries leave the list unchanged.
      if (newEntry == null || newEntry.isExpired()) {
         return;
      }

      // Removing first keeps one copy of an equal entry and moves it to the end.
      cookies.removeElement(newEntry);

      // Entries with status 3 are removed and not added again.
      if (newEntry.getStatus() != 3) {
         cookies.addElement(newEntry);
      }
   }

   /**
    * Retrieves the usable entries of this session, followed by the usable global entries.
    *
    * @return a list of active entries
    */
   public final Vector getActiveEntries() {
      final Vector result = new Vector();

      final Enumeration enumeration = cookies.elements();
      Cookie entry = null;
      while (enumeration.hasMoreElements()) {
         entry = (Cookie)enumeration.nextElement();

         // add the entry to the results if it is usable...
         if (entry.isUsable()) {
            if (result.contains(entry)) {
               result.removeElement(entry);
            }
            result.addElement(entry);
         }
      }

      // add the usable global entries...
      final Enumeration temp = Settings.getList().elements();
      entry = null;
      while (temp.hasMoreElements()) {
         entry = (Cookie)temp.nextElement();

         // add the entry to the results if it is usable...
         if (entry.isUsable()) {
            if (result.contains(entry)) {
               result.removeElement(entry);
            }
            result.addElement(entry);
         }
      }

      return result;
   }

   /**
    * Clears the list of entries
    */
   public final void clearEntries() {
      cookies.removeAllElements();
   }

   public final short getTypeCode() {
      return 8;
   }

   public final void writeTo(final OutputStream out) throws IOException {
      final DataOutputStream dataStream = new DataOutputStream(out);

      ObjectCodec.writeObject(host, dataStream);
      // Only usable entries are written, so unusable ones are dropped on a save and reload.
      ObjectCodec.writeObject(Cookie.filterUsable(cookies), dataStream);
      // The field order here must match the read order in readFrom.
      ObjectCodec.writeObject(new Boolean(secure), dataStream);
      ObjectCodec.writeObject(new Boolean(forced), dataStream);
      ObjectCodec.writeObject(flags, dataStream);
   }

   public final void readFrom(final InputStream in) throws IOException {
      final DataInputStream dataIn = new DataInputStream(in);

      host    = (String   )ObjectCodec.readObject(dataIn);
      cookies = (Vector )ObjectCodec.readObject(dataIn);

      Boolean temp = (Boolean)ObjectCodec.readObject(dataIn);

      // A null Boolean keeps the current value of the flag.
      if (temp != null) {
	      secure = temp.booleanValue();
      }

      temp = (Boolean)ObjectCodec.readObject(dataIn);
      if (temp != null) {
	      forced = temp.booleanValue();
      }

      flags = (Vector )ObjectCodec.readObject(dataIn);
   }

   public final boolean equals(final Object obj) {
      try {
         final ServerSession toCompare = (ServerSession)obj;

         // A null or non-session argument, or a null namespace, throws inside the try and gives
         // false.
         if (host.equals(toCompare.host) && namespace.equals(toCompare.namespace)) {
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         return false;
      }
   }

   public final int hashCode() {
      // This throws if namespace was never set.
      return host.hashCode() + namespace.hashCode();
   }

   public final String toString() {
      String str = "Server: " + host + "; session=" + (sessionId == null ? "<none>" : sessionId) + " (namespace=" +
            namespace.getName() + ")";

      if (!cookies.isEmpty()) {
         str += "; cookies: " + cookies.toString();
      }

      return str;
   }
}
