/*
 * Pairs a required URI string with an optional label and persists them as two codec objects, URI
 * first and label second. Equality and hash code use only the URI string, so two instances that
 * differ only in label are equal and hash alike.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A uri associated to an object.
 */
public final class Uri implements Persistable {
	
	/**
	 * URI
	 */
	private String uri;
	
	/**
	 * Uri label.
	 */
	private String label;
	
	public Uri(String uri, String label) {
		super();
		// Only the URI is required; a null label is accepted.
		if ( uri == null )
				throw new IllegalArgumentException("Uri(" + uri + ", " + label + ")");
		this.uri = uri;
		this.label = label;
	}
	
	public final String getUri() {
		return this.uri;
	}
	
	public final String getLabel() {
		return this.label;
	}
	
	public final short getTypeCode() {
		return 6;
	}
	
	public final void readFrom(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		this.uri = (String)ObjectCodec.readObject(dis);
		this.label = (String)ObjectCodec.readObject(dis);
	}

	public final void writeTo(OutputStream os) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		ObjectCodec.writeObject(this.uri, dos);
		ObjectCodec.writeObject(this.label, dos);
	}
	
	
	public final boolean equals(Object obj) {
		if ( !( obj instanceof Uri ) )
			return false;
		return ( this.uri.equals(((Uri)obj).uri) );
	}
	
	
	public final int hashCode() {
		return this.uri.hashCode();
	}
	
	
	public final String toString() {
		// Prints the URI string's hash in hex rather than the URI, e.g. a hash of 255 gives ff.
		return Integer.toHexString(hashCode());
	}
	
	
}
