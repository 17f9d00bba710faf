/*
 * Pairs a Uri with a description string on top of an identified entity and persists both after the
 * entity's own fields. On read, a null object from the codec leaves the current value in place, so
 * a missing description keeps its empty default.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A uri associated to an object.
 */
public final class ExtendedUri extends IdentifiedEntity implements Persistable {
	
	/**
	 * URI
	 */
	private Uri uri;
	
	/**
	 * The uri description.
	 */
	private String description;

	
	/**
	 * Constructor.
	 */
	private ExtendedUri() {
		// dummy object ( do not use! )
		super(" ", " ");
		// The description starts empty rather than null, so getChecksum returns a string until
		// setDescription changes it.
		this.description = "";
	}
	
	
	public ExtendedUri(String id, String namespace) {
		super(id, namespace);
		this.description = "";
	}
	
	
	public final void setUri(Uri uri) {
		this.uri = uri;
	}
	
	
	public final void setDescription(String description) {
		this.description = description;
	}
	
	
	public final Uri getUri() {
		return this.uri;
	}
	
	
	/**
	 * Returns the description field; no separate checksum is stored.
	 */
	public final String getChecksum() {
		return this.description;
	}
	
	
	public final short getTypeCode() {
		return 4100;
	}
	
	public final void readFrom(InputStream is) throws IOException {
		
		DataInputStream dis = new DataInputStream(is);
		
		super.readFrom(dis);
		
		Object o = ObjectCodec.readObject(dis);
		// Skipping null keeps whatever uri was set before the read.
		if ( o != null ) {
			this.uri = (Uri)o;
		}
		
		o = ObjectCodec.readObject(dis);
		if ( o != null ) {
			this.description = (String)o;
		}
		
	}

	public final void writeTo(OutputStream os) throws IOException {
		
		DataOutputStream dos = new DataOutputStream(os);
		
		super.writeTo(dos);
		
		ObjectCodec.writeObject(this.uri, dos);
		ObjectCodec.writeObject(this.description, dos);
	}
	
	
}
