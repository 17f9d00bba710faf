/*
 * Stores a filter pattern, a criteria byte limited to 0 through 3, and three include flags that
 * all default to true. The constructor rejects a null or empty pattern and setCriteria rejects
 * out-of-range values. writeTo boxes each primitive and writes pattern, criteria, then the three
 * flags; readFrom unboxes them in that same order, so both methods must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Feed matching rule for filtering.
 */
public final class MatchRule implements Persistable {

	/**
	 * The match pattern.
	 */
	private String pattern;
	
	
	/**
	 * Matching rule criteria, from 0 to 3.
	 */
	private byte criteria = 0;
	
	
	/**
	 * Include all the items?
	 */
	private boolean includeAll = true;
	
	
	/**
	 * Include ongoing items?
	 */
	private boolean includeCurrent = true;
	
	
	/**
	 * Include archived items?
	 */
	private boolean includeArchived = true;
	
	
	/**
	 * Constructor.
	 */
	public MatchRule(String pattern) {
		super();
		// pattern is a mandatory argument
		if ( pattern == null || pattern.length() == 0 ) {
			// Null and empty patterns are both rejected here with no message.
			throw new IllegalArgumentException();
		}
		this.pattern = pattern;
	}
	
	
	public final void setCriteria(byte criteria) {
		// Accepts 0 to 3 inclusive; for example 4 or -1 throws and the previous criteria stays.
		if ( criteria < 0 || criteria > 3 ) {
			throw new IllegalArgumentException();
		}
		this.criteria = criteria;
	}
	
	
	public final void setIncludeAll(boolean includeAll) {
		this.includeAll = includeAll;
	}
	
	
	public final void setIncludeCurrent(boolean includeCurrent) {
		this.includeCurrent = includeCurrent;
	}
	
	
	public final void setIncludeArchived(boolean includeArchived) {
		this.includeArchived = includeArchived;
	}

	
	public final String getPattern() {
		return this.pattern;
	}
	
	
	public final short getTypeCode() {
		return 19;
	}
	
	public final void readFrom(InputStream is) throws IOException {
		
		DataInputStream dis = new DataInputStream(is);
		
		this.pattern = (String)ObjectCodec.readObject(dis);
		// The casts expect a Byte and then three Booleans at these positions; any other object
		// throws ClassCastException, and a null one fails on unboxing.
		this.criteria = ((Byte)ObjectCodec.readObject(dis)).byteValue();
		this.includeAll = ((Boolean)ObjectCodec.readObject(dis)).booleanValue();
		this.includeCurrent = ((Boolean)ObjectCodec.readObject(dis)).booleanValue();
		this.includeArchived = ((Boolean)ObjectCodec.readObject(dis)).booleanValue();
	}

	public final void writeTo(OutputStream os) throws IOException {
		
		DataOutputStream dos = new DataOutputStream(os);
		
		ObjectCodec.writeObject(this.pattern, dos);
		ObjectCodec.writeObject(new Byte(this.criteria), dos);
		ObjectCodec.writeObject(new Boolean(this.includeAll), dos);
		ObjectCodec.writeObject(new Boolean(this.includeCurrent), dos);
		ObjectCodec.writeObject(new Boolean(this.includeArchived), dos);
	}
	
	
	/**
	 * Gives, for example, [MatchRule: 'abc'; criteria: 2; includes: true, false, true] with the
	 * flags in all, current, archived order.
	 */
	public final String toString() {
		String str = "[MatchRule: '";
		str += this.pattern + "'; ";
		str += "criteria: " + this.criteria + "; ";
		str += "includes: " + this.includeAll + ", ";
		str += this.includeCurrent + ", " + this.includeArchived + "]";
		
		return str;
	}
	
	
}
