import java.util.Vector;

/**
 * Worker class specialised for setting a listener for a Topic
 * 
 *  
 */
public final class ListenerSetup extends TopicBrowser {
	/**
	 * Constructor for creating a Topic browser
	 * 
	 * @param key
	 *            The wrapper for the Topic being browsed
	 * @param listener
	 *            An object to be notified of the completed attempt to set the
	 *            listener
	 */
	public ListenerSetup(ItemKey key, StatusListener listener) {
		super(key, listener);

		// Queries are keyed by the extra value and namespace of the topic key.
		StringPair id = new StringPair(key.getExtra(), key.getNamespace());
		Vector ids = new Vector();
		ids.addElement(key);
		Vector nullVector = new Vector();
		// Queries only this key, with an empty second list. The last two arguments are passed to
		// buildQuery as they stand.
		insertRequest(id, (RequestBuilder.build(ids,
				nullVector,
				true,
				2)));
		// Sends the query right away from the constructor.
		flushRequests();
	}

	/**
	 * Calls the listener event if force is true and calls the parent
	 * method to start processing the queried data.
	 * 
	 * @param info
	 *            the task information
	 * @param force
	 *            if true processing is forced by the user
	 */
	protected final void processPending(CancellableTask info, boolean force) {
		// When processing is forced, the listener is told the setup did not succeed before any
		// results are handled.
		if (force) {
			// return pessimistic status to the listener
			listener.onFinished(false);
		}
		super.processPending(info, force);
	}
}
