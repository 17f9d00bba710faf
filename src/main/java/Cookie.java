import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A persistable HTTP cookie that tracks its validity status and is SIM-aware.
 * Note that <i>validity</i> is not the same as <i>expiration</i>.
 * 
 * @see Persistable
 */
final public class Cookie implements Persistable {
    
    /**
     * Status 3 marks the cookie invalid; every other value counts as valid.
     */
    private int status = 0;
    private String name;
    private String domain;
    /**
     * The farFuture sentinel means "never expires". isExpired compares it by identity.
     */
    private Date expires = AppStartupTask.farFuture;
    private Vector values = new Vector();
    private String simId; // identifier of the SIM card linked with this cookie; no SIM if null
    
    /**
     * Creates a new cookie.
     * 
     * @param name the cookie identifier
     * @throws IllegalArgumentException if the name is <code>null</code>
     * @see #addValue
     * @see #setSimId
     * @see #setExpires
     * @see #setStatus
     */
    public Cookie(String name) {
        if ( name == null ) throw new IllegalArgumentException("Cookie(null)");
        this.name = name;
    }
    
    /**
     * Sets the current validity status of this cookie; status 3 marks the cookie invalid.
     * 
     * @param status the status code
     */
    public final void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * Sets time when this cookie expires.
     * 
     * @param expires the expiration date
     */
    public final void setExpires(Date expires) {
        this.expires = expires;
    }
    
    /**
     * Adds a new value to this cookie. <code>null</code> and duplicate values are ignored.
     * 
     * @param value the value
     */
    public final void addValue(String value) {
        // Duplicates are detected with equals; insertion order is kept.
        if ( value != null && ! values.contains(value) )
            values.addElement(value);
    }
    
    /**
     * Sets identifier of the SIM card associated with the cookie. This cookie is not usable
     * when the current SIM card differs.
     * 
     * @param simId the card identifier; null if unused
     */
    public final void setSimId(String simId) {
        this.simId = simId;
    }
    
    /**
     * Returns the cookie identifier.
     * 
     * @return the cookie identifier
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Returns the current validity status of this cookie.
     * 
     * @return the status code
     */
    public final int getStatus() {
        return status;
    }
    
    /**
     * Returns all of the cookie values.
     * 
     * @return a Vector of cookie values; this can be an empty vector
     * @see #addValue
     */
    public final Vector getValues() {
        // The internal vector itself is returned, so changes made by the caller alter this cookie.
        return values;
    }

    /**
     * Sets domain this cookie can be passed to.
     * 
     * @param domain the domain
     */
    public final void setDomain(String domain) {
    	this.domain = domain;
    }
    
    /**
     * Returns the domain this cookie belongs to.
     * 
     * @return the domain
     */
    public final String getDomain() {
    	return domain;
    }
    
    /**
     * Determines whether this cookie is a suitable substitution for a missing cookie.
     * @return true if this cookie is not expired, is not invalid and matches the current SIM card
     */
    public final boolean isUsable() {
        if ( status == 3 ) return false;     
        if ( isExpired() ) return false;
        // A cookie without a SIM id is usable with any SIM. Otherwise it must equal setting 115
        // exactly.
        if ( simId != null && ! simId.equals(Settings.getString((short) 115)) ) return false;
        
        return true;
    }

    /**
     * Determines whether this cookie has expired already.
     * 
     * @return true if this cookie is marked with an expiration date and that date has already passed
     */
    public final boolean isExpired() {
        // After readFrom, expires is a new Date, so these identity tests never match and the
        // timestamp comparison below decides.
        if ( expires == AppStartupTask.farFuture ) return false;
        if ( expires == AppStartupTask.epoch ) return true;
        return System.currentTimeMillis() > expires.getTime();
    }
    
    /**
     * Filters out invalid and expired cookies from a collection of stored cookies.
     * 
     * @param cookies collection of stored cookies
     * @return a new collection of the cookies that are neither invalid nor expired
     */
    static public Vector filterUsable(Vector cookies) {
        Vector usable = new Vector();
        for (Enumeration i=cookies.elements(); i.hasMoreElements();) {
            Cookie cookie = (Cookie) i.nextElement();
            // Unlike isUsable, this filter ignores the SIM id, so cookies bound to another SIM are
            // kept.
            if ( cookie.status != 3 && ! cookie.isExpired() ) usable.addElement(cookie);
        }
        
        return usable;
    }
    
    public final short getTypeCode() {
        return 7;
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);

        // The read order must mirror writeTo exactly: name, domain, status, expiry, values, SIM
        // id.
        name = (String) ObjectCodec.readObject(dis);
        domain = (String) ObjectCodec.readObject(dis);
        status = ((Integer) ObjectCodec.readObject(dis)).intValue();
        // The expiry is stored as epoch milliseconds boxed in a Long, and status as an Integer.
        expires = new Date(((Long) ObjectCodec.readObject(dis)).longValue());
        values = (Vector) ObjectCodec.readObject(dis);
        simId = (String) ObjectCodec.readObject(dis);
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectCodec.writeObject(name, dos);
        ObjectCodec.writeObject(domain, dos);
        ObjectCodec.writeObject(new Integer(status), dos);
        ObjectCodec.writeObject(new Long(expires.getTime()), dos);
        ObjectCodec.writeObject(values, dos);
        ObjectCodec.writeObject(simId, dos);
    }
    
    public final boolean equals(Object o) {
        try {
            Cookie other = (Cookie) o;
            if ( ! name.equals(other.name) ) return false;
            // Equality uses only name and SIM id; domain, values, status and expiry are ignored. A
            // non-cookie, null, or one-sided null SIM id ends in the catch and yields false.
            return simId == null && other.simId == null ? true : simId.equals(other.simId);
        } catch ( Exception e ) {
            return false;
        }
    }
    
    public final int hashCode() {
        // A null SIM id hashes as the empty string, so equal cookies always share a hash code.
        return name.hashCode() + (simId == null ? "" : simId).hashCode();
    }
    
    public final String toString() {
        String s = "[Cookie '" + name + "' simId=" + simId + " expires on " + expires + ": ";
        if ( values.size() > 0 ) {
            s += " values: ";
            
            int i;
            // Every value but the last is followed by ", ".
            for (i=0;i<values.size() - 1; i++) {
                s += values.elementAt(i) + ", ";
            }
            
            s += values.lastElement();
        }
        
        s += "]";
        return s;
    }
}
