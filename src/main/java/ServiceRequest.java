/**
 * The ServiceRequest class is a Variant built from a name and a URL.
 *
 */
public final class ServiceRequest extends Variant
{
	
	/**
	 * Constructs a <code>ServiceRequest</code> with 
	 * the provided name and URL.
	 *
	 * @param name the variant name.
	 * @param url the variant URL.
	 */
	public ServiceRequest(String name, String url)
	{
		super(name, url);
	}

}
