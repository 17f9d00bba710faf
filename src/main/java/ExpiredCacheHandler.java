/*
 * Handles query requests by turning only "folder" actions into filters on the wrapped parser's
 * content sink; other actions, sendTo and flush do nothing. A folder request needs an id, takes
 * its namespace from the parameters or else from the parser, and is refused for the "root"
 * namespace unless the session is primary. Protocol errors are rethrown unchanged.
 */
import java.util.Hashtable;

public final class ExpiredCacheHandler implements QueryRequest {

	private NcdResponseParser cache;

	public ExpiredCacheHandler(NcdResponseParser parser) {
		if (parser == null) {
			throw new IllegalArgumentException("ExpiredCacheHandler(null)");
		}

		cache = parser;
	}

	public final void sendWithParams(String action, int type, Hashtable params, String cskey) throws SimpleTagged {
		if (action.equals("folder")) {
			String id;
			if ((id = (String) params.get("id")) == null) {
				// A folder request without an id fails with code 17.
				throw new SimpleTagged(17);
			}

			String namespace = (String) params.get("namespace");
			if (namespace == null) {
				namespace = cache.getNamespace();
			}

			if (namespace.equals("root") && !cache.getSession().isPrimary()) {
				throw new SimpleTagged(57);
			}

			// Only the exact string "true" sets the removed flag; a missing value counts as false.
			boolean flag = "true".equals(params.get("removed"));
			cache.getContentSink().addFilter(id, namespace, flag);
		}
	}

	public final void sendTo(String action, int type) {
	}

	public final void flush() {
	}

	public final void onProtocolError(ProtocolException e) {
		// rethrows the error unchanged without declaring it
		throw ExpiredCacheHandler.<RuntimeException>sneakyThrow(e);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
