/*
 * Builds download entries and URI access entries from a stream of tag events and hands each
 * finished one to the content sink taken from the parser context. sendWithParams receives an
 * opening tag with its attributes and fills the current DownloadItem or ExtendedUri; sendTo
 * receives the matching close and stores the object. A contentInfo tag switches all three event
 * methods to forwarding to a ContentInfoHandler until a contentInfo close arrives. The child tags
 * file and rights need an earlier downloadInfo open, and access needs an earlier uriAccessInfo
 * open, because they write into the object that tag created.
 */
import java.util.Hashtable;

public final class DeliveryHandler
		implements QueryRequest
{
	private NcdResponseParser ncdContext;
	/**
	 * Non-null only between a contentInfo open and its close; while set, every event goes to it
	 * instead of being handled here.
	 */
	private QueryRequest delegate;
	/**
	 * Item built by the latest downloadInfo open; it stays set after being stored and is replaced
	 * only by the next downloadInfo.
	 */
	private DownloadItem downloadInfo;
	private ExtendedUri uriAccessInfo;
	private ResultSink2 store;
	
	public DeliveryHandler (final NcdResponseParser handler)
	{
		if (null == handler)
		{
			throw new IllegalArgumentException ("DeliveryHandler : NcdHandler<null>");
		}
		else
		{
			ncdContext = handler;
			store = ncdContext.getContentSink ();
		}
	}
	
	public final void onProtocolError (final ProtocolException e)
			throws ProtocolException
	{
		// The error is rethrown even after a delegate has seen it, so the caller always gets the
		// exception back.
		if (delegate != null)
		{
			delegate.onProtocolError (e);
		}
		throw sneakyThrow (e);
	}
	
	public final void sendTo (final String s, final int n)
			throws ProtocolException
	{
		if (delegate != null)
		{
			delegate.sendTo (s, n);
			// The close is forwarded first so the content handler sees its own end tag; only then
			// does forwarding stop. Closes of any other name leave the delegate in place.
			if (s.equals ("contentInfo"))
			{
				delegate = null;
			}
		}
		else
		{
			if (s.equals ("downloadInfo"))
			{
				// Stores whatever the last downloadInfo open built, together with the file and
				// rights values that arrived in between.
				store.addEntry (downloadInfo);
			}
			else
			{
				if (s.equals ("uriAccessInfo"))
				{
					store.addLink (uriAccessInfo);
				}
			}
		}
	}
	
	public final void sendWithParams (final String s, final int n, final Hashtable hashtable, final String s2)
			throws ProtocolException
	{
		if (delegate != null)
		{
			delegate.sendWithParams (s, n, hashtable, s2);
		}
		else
		{
			String namespace;
			String check;
			if (s.equals ("downloadInfo"))
			{
				namespace = ncdContext.getNamespace ();
				// A namespace attribute overrides the context namespace for this entry only.
				if (hashtable.containsKey ("namespace"))
				{
					namespace = (String) hashtable.get ("namespace");
				}
				// The root namespace is accepted only on a primary session; otherwise the tag
				// fails with a SimpleTagged built from 57.
				if (namespace.equals ("root") && !ncdContext.getSession ().isPrimary ())
				{
					throw new SimpleTagged (57);
				}
				downloadInfo = new DownloadItem ((String) hashtable.get ("id"), namespace);
				if (hashtable.containsKey ("checksum"))
				{
					downloadInfo.setChecksum ((String) hashtable.get ("checksum"));
				}
				if (hashtable.containsKey ("reDownloadable"))
				{
					// Only the exact lowercase string true enables the item; any other value,
					// including TRUE, sets it to false.
					downloadInfo.setEnabled ("true".equals ((String) hashtable.get ("reDownloadable")));
				}
			}
			else
			{
				if (s.equals ("file"))
				{
					// The mime type defaults to the empty string when the attribute is absent.
					check = "";
					if (hashtable.containsKey ("mime"))
					{
						check = (String) hashtable.get ("mime");
					}
					downloadInfo.setSource (new Uri ((String) hashtable.get ("uri"), check));
					if (hashtable.containsKey ("delayDelta"))
					{
						// Each numeric attribute goes through Integer.parseInt or Long.parseLong,
						// so a non-numeric value throws NumberFormatException out of this method.
						downloadInfo.setExpirySeconds (Integer.parseInt ((String) hashtable.get ("delayDelta")));
					}
					if (hashtable.containsKey ("validityDelta"))
					{
						downloadInfo.setValidMinutes (Integer.parseInt ((String) hashtable.get ("validityDelta")));
					}
					if (hashtable.containsKey ("chunkSize"))
					{
						downloadInfo.setStatus (Integer.parseInt ((String) hashtable.get ("chunkSize")));
					}
					if (hashtable.containsKey ("size"))
					{
						downloadInfo.setSize (Long.parseLong ((String) hashtable.get ("size")));
					}
				}
				else
				{
					if (s.equals ("rights"))
					{
						if (hashtable.containsKey ("activationKey"))
						{
							downloadInfo.setLocation ((String) hashtable.get ("activationKey"));
						}
					}
					else
					{
						if (s.equals ("uriAccessInfo"))
						{
							namespace = ncdContext.getNamespace ();
							if (hashtable.containsKey ("namespace"))
							{
								namespace = (String) hashtable.get ("namespace");
							}
							if (namespace.equals ("root") && !ncdContext.getSession ().isPrimary ())
							{
								throw new SimpleTagged (57);
							}
							uriAccessInfo = new ExtendedUri ((String) hashtable.get ("id"), namespace);
							if (hashtable.containsKey ("checksum"))
							{
								uriAccessInfo.setDescription ((String) hashtable.get ("checksum"));
							}
						}
						else
						{
							if (s.equals ("access"))
							{
								check = "";
								if (hashtable.containsKey ("mime"))
								{
									check = (String) hashtable.get ("mime");
								}
								final Uri access = new Uri ((String) hashtable.get ("uri"), check);
								uriAccessInfo.setUri (access);
							}
							else
							{
								if (s.equals ("contentInfo"))
								{
									// The contentInfo open is passed to the new handler so it also
									// sees its own start tag; later events reach it through the
									// delegate check at the top.
									delegate = new ContentInfoHandler (ncdContext);
									delegate.sendWithParams (s, n, hashtable, s2);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * No state is held back between events, so there is nothing to flush.
	 */
	public final void flush ()
	{
	}
	
	// rethrows a checked exception from a method that does not declare it
	private static <T extends Throwable> RuntimeException sneakyThrow (final Throwable thrown) throws T
	{
		// The RuntimeException return type lets callers write throw sneakyThrow(e), so the
		// compiler sees that path end even though this method never returns.
		throw (T) thrown;
	}
}
