/*
 * Holds a non-empty id and namespace plus an optional label and extra string. equals and hashCode
 * use only id and namespace, so keys that differ only in label or extra are equal. writeTo and
 * readFrom pass the four strings through ObjectCodec in one fixed order, and getTypeCode reports
 * 4.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Key that identifies an item by its ID and namespace.
 */
public final class ItemKey implements Persistable
{
	private String id, namespace, label, extra;
	
	/**
	 * Returns null for a null entity, otherwise the entity's own locator.
	 */
	public static ItemKey of(IdentifiedEntity item) {
		return item == null ? null : item.toLocator();
	}
	
	public ItemKey(String id, String namespace, String name, String url)
	{
		// The id is checked only here; setNamespace checks the namespace here and on every later
		// call.
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException("Invalid ID");
		}
		this.id = id;
		setNamespace(namespace);
		this.label = name;
		this.extra = url;
	}
	
	public ItemKey(String id, String namespace, String name) {
		this(id, namespace, name, null);
	}
	
	public final void setNamespace(String namespace) {
		if (namespace == null || namespace.length() == 0) {
			throw new IllegalArgumentException("Invalid namespace");
		}
		this.namespace = namespace;
	}
	
	public final void setLabel(String label) {
		this.label = label;
	}
	
	public final void setExtra(String extra) {
		this.extra = extra;
	}
	
	public final String getId() {
		return id;
	}
	
	public final String getNamespace() {
		return namespace;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final String getExtra() {
		return extra;
	}
	
	public final short getTypeCode() {
		return 4;
	}

	public final void readFrom(InputStream src) throws IOException
	{
		DataInputStream is = new DataInputStream(src);
		// Fields are read in the order writeTo writes them, and the constructor's non-empty checks
		// do not apply.
		id = (String) ObjectCodec.readObject(is);
		namespace = (String) ObjectCodec.readObject(is);
		label = (String) ObjectCodec.readObject(is);
		extra = (String) ObjectCodec.readObject(is);
	}

	public final void writeTo(OutputStream os) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(os);
		ObjectCodec.writeObject(id, dos);
		ObjectCodec.writeObject(namespace, dos);
		ObjectCodec.writeObject(label, dos);
		ObjectCodec.writeObject(extra, dos);
	}

	public final int hashCode() {
		return id.hashCode() + namespace.hashCode();
	}
	
	public final boolean equals(Object o) {
		try {
			// A null argument makes the field access throw and a non-ItemKey argument makes the
			// cast throw; the catch turns either into false.
			ItemKey key = (ItemKey) o;
			return key.id.equals(id) && key.namespace.equals(namespace);
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public final String toString() {
		// For example, a namespace hash of 7 and an id hash of 42 give "7_42".
		return Integer.toString(namespace.hashCode()) + "_" + Integer.toString(id.hashCode());
	}
}
