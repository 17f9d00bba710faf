/**
 * The ServiceNamespace class is a ContentVariantGroup that
 * can also be saved as a Persistable object.
 *
 */
public final class ServiceNamespace extends ContentVariantGroup implements Persistable
{

	/**
	 * Creates a new <code>ServiceNamespace</code> with the specified
	 * name and URL.
	 *
	 * @param name the variant name.
	 * @param url the variant URL.
	 */
	public ServiceNamespace(String name, String url)
	{
		super(name, url);
	}


	/**
	 * Returns the type code for ServiceNamespace objects.
	 */
	public final short getTypeCode()
	{
		// Type code for stored ServiceNamespace records; must stay distinct from Namespace's
		// 0x2002.
		return 0x2005;
	}	
}
