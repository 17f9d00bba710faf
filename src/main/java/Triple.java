import java.util.Vector;

/**
 * The Triple class holds a title, a summary and a body.
 * 
 *
 */
public final class Triple
{
	/** <code>String</code> representing the title of this object */
	private String title = "";

	/** <code>String</code> representing the summary of this object */
	private String summary = "";

	/** <code>String</code> representing the body of this object */
	private String body = "";

	/**
	 * Sets the title for this Triple.
	 * 
	 * @param title
	 *            the title for this Triple.
	 */
	public final void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Sets the summary for this Triple.
	 * 
	 * @param summary
	 *            the summary for this Triple.
	 */
	public final void setSummary(String summary)
	{
		this.summary = summary;
	}

	/**
	 * Sets the body for this Triple.
	 * 
	 * @param body
	 *            the body for this Triple.
	 */
	public final void setBody(String body)
	{
		this.body = body;
	}

	/**
	 * Returns the title for this Triple.
	 * 
	 * @return the title for this Triple.
	 */
	public final String getTitle()
	{
		return this.title;
	}

	/**
	 * Returns the summary for this Triple.
	 * 
	 * @return the summary for this Triple.
	 */
	public final String getSummary()
	{
		return this.summary;
	}

	/**
	 * Returns the body for this Triple.
	 * 
	 * @return the body for this Triple.
	 */
	public final String getBody()
	{
		return this.body;
	}

	public Triple()
	{
		// The new Vector is created and discarded; the fields already start as empty strings,
		// never null.
		new Vector();
	}
}
