/*
 * Holds one downloadable item's source, local location, status, size, enabled flag and two time
 * limits. It persists them as a fixed sequence of encoded objects after the superclass data.
 * Expiry and validity are stored as absolute times, computed from the clock at the moment they are
 * set, and isValid compares the current time against the validity limit. readFrom must consume
 * values in exactly the order writeTo produces them, so the two methods change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class DownloadItem extends IdentifiedEntity implements Persistable {
    
    /**
     * May stay null, in which case getSourceName and getSourceId both return null instead of
     * failing.
     */
    private Uri source;
    private Date expiry;
    /**
     * Stays -1 until setStatus or readFrom assigns a value.
     */
    private int status = -1;
    private Date validUntil;
    /**
     * Stays -1 until set. setSize accepts only zero or more, so -1 here means no size was ever
     * given, or a -1 was read back from a stream.
     */
    private long size = -1;
    private String location;
    private boolean enabled = false;

    /**
     * Constructs empty download item.
     */
    private DownloadItem() {
        super(" ", " ");
    }

    /**
     * Constructs download item.
     *
     * @param guid
     * @param name
     */
    public DownloadItem(String guid, String name) {
        super(guid, name);
    }    
    
    public final void setSource(Uri source) {
        this.source = source;
    }
    
    public final void setLocation(String path) {
        this.location = path;
    }
    
    /**
     * The stored expiry is absolute: a call with 60 at clock time T stores T + 60000 ms, and later
     * clock changes do not move it.
     */
    public final void setExpirySeconds(int seconds) {
        // seconds * 1000L is long arithmetic, so the full int range of seconds is handled.
        expiry = new Date((new Date()).getTime() + (seconds * 1000L));
    }
    
    public final void setValidMinutes(int minutes) {
        // minutes * 60000L is long arithmetic, so the full int range of minutes is handled.
        validUntil = new Date((new Date()).getTime() + (minutes * 60L * 1000L));        
    }
    
    public final void setStatus(int state) {
        status = state;
    }
    
    public final void setSize(long byteCount) {
        if(byteCount < 0) {
            // Zero is accepted; only negative counts are rejected.
            throw new IllegalArgumentException("Size can't be under 0");
        }
        size = byteCount;
    }
    
    public final void setEnabled(boolean value) {
        enabled = value;
    }
    
    public final boolean isEnabled() {
        return enabled;
    }
    
    public final String getSourceName() {
        return source != null ? source.getLabel() : null;
    }    
    
    public final long getSize() {
        return size;
    }
    
    public final String getLocation() {
        return location;
    }
    
    public final int getStatus() {
        return status;
    }
    
    public final boolean isValid() {
        // With no limit set, the item counts as valid at any time.
        if(validUntil == null) {
            return true;
        }
        else {
            // The comparison is strict. After setValidMinutes(2) at time T the limit is T +
            // 120000, and at exactly that millisecond the item is already invalid.
            if((new Date()).getTime() < validUntil.getTime()) {
                return true;
            }                        
        }
        return false;
    }
    
    public final String getSourceId() {
        return source != null ? source.getUri() : null;
    }

    /**
     * Reads object footer after common body data.
     *
     * @param in the input stream
     * @throws IOException if reading fails
     */
    public final void readFrom(InputStream in) throws IOException {
        DataInputStream inputStream = new DataInputStream(in);

        // The superclass data comes first, so the stream holds that data followed by the seven
        // values below.
        super.readFrom(in);

        // enabled, status and size are unboxed directly, so their slots must hold non-null values.
        // writeTo always writes boxed values for these three.
        enabled = (Boolean)ObjectCodec.readObject(inputStream);
        
        Object item = ObjectCodec.readObject(inputStream);

        // A null slot leaves the current value unchanged rather than clearing it; the same holds
        // for expiry, validUntil and location.
        if(item != null) {
            source = (Uri)item;
        }

        Object objDate = ObjectCodec.readObject(inputStream);

        if(objDate != null) {
            expiry = (Date)objDate;
        }        

        status = ((Integer)ObjectCodec.readObject(inputStream)).intValue();

        objDate = ObjectCodec.readObject(inputStream);

        if(objDate != null) {
            validUntil = (Date)objDate;
        }        

        size = ((Long)ObjectCodec.readObject(inputStream)).longValue();

        Object text = ObjectCodec.readObject(inputStream);

        if(text != null) {
            location = (String)text;
        }                
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream outputStream = new DataOutputStream(out);

        // The order of these writes defines the format readFrom expects. A new field must go in
        // the same position in both methods.
        super.writeTo(out);

        ObjectCodec.writeObject(new Boolean(enabled), outputStream);
        ObjectCodec.writeObject(source, outputStream);
        ObjectCodec.writeObject(expiry, outputStream);
        ObjectCodec.writeObject(new Integer(status), outputStream);
        ObjectCodec.writeObject(validUntil, outputStream);
        ObjectCodec.writeObject(new Long(size), outputStream);
        ObjectCodec.writeObject(location, outputStream);
    }

    /**
     * Gets transferable object specific type code.
     * 
     * @return code
     */
    public final short getTypeCode() {
        return 4098;
    }    
}
