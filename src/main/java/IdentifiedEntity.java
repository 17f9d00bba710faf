/*
 * Base for persistable objects identified by an id, a namespace and an optional checksum. The
 * three values are written and read through ObjectCodec in the fixed order id, namespace,
 * checksum. Equality and hashing both go through the ItemKey built from the same three values, so
 * two entities with equal values compare equal whatever their subclass, unless that subclass
 * overrides toLocator.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IdentifiedEntity
		implements Persistable
{
	private String checksum;
	private String namespace;
	private String id;
	
	protected IdentifiedEntity (final String id, final String namespace)
	{
		// Rejects a null or empty id or namespace, so a newly constructed entity always has both;
		// readFrom can later replace them with whatever was stored.
		if ((id != null) && (namespace != null) && (id.length () != 0) && (namespace.length () != 0))
		{
			this.id = id;
			this.namespace = namespace;
		}
		else
		{
			throw new IllegalArgumentException ("Invalid ID or namespace");
		}
	}
	
	public final void setChecksum (final String checksum)
	{
		this.checksum = checksum;
	}
	
	public final String getId ()
	{
		return id;
	}
	
	public final String getNamespace ()
	{
		return namespace;
	}
	
	public String getChecksum ()
	{
		return checksum;
	}
	
	public ItemKey toLocator ()
	{
		return new ItemKey (id, namespace, checksum);
	}
	
	public abstract short getTypeCode ();
	
	public void readFrom (final InputStream inputStream)
			throws IOException
	{
		final DataInputStream dataInputStream;
		dataInputStream = new DataInputStream (inputStream);
		// Values must be read in the same order writeTo writes them; changing one order without
		// the other puts values into the wrong fields.
		id = (String) ObjectCodec.readObject (dataInputStream);
		namespace = (String) ObjectCodec.readObject (dataInputStream);
		checksum = (String) ObjectCodec.readObject (dataInputStream);
	}
	
	public void writeTo (final OutputStream outputStream)
			throws IOException
	{
		final DataOutputStream dataOutputStream;
		dataOutputStream = new DataOutputStream (outputStream);
		ObjectCodec.writeObject (id, dataOutputStream);
		ObjectCodec.writeObject (namespace, dataOutputStream);
		ObjectCodec.writeObject (checksum, dataOutputStream);
	}
	
	public boolean equals (final Object o)
	{
		boolean b = false;
		if (o instanceof IdentifiedEntity)
		{
			// Comparing the built keys makes equals agree with hashCode, which hashes the same
			// key.
			if (toLocator ().equals (((IdentifiedEntity) o).toLocator ()))
			{
				b = true;
			}
		}
		return b;
	}
	
	public int hashCode ()
	{
		return toLocator ().hashCode ();
	}
}
