import java.util.Date;
import java.util.Hashtable;

/**
 * Manages the <code>tagSet</code> and <code>tag</code> nodes.
 */
public final class TagSetsHandler implements QueryRequest {
	
	/**
	 * Source tree.
	 */
	private NcdResponseParser tree;
	
	/**
	 * The tagSet currently under processing.
	 */
	private TagSet pendingSet = null;
	
	
	/**
	 * Constructor.
	 * 
	 * @param t	The source tree.
	 */
	public TagSetsHandler(NcdResponseParser t){
		
		super();
		if ( t == null ) {
			throw new IllegalArgumentException("TagSetsHandler(null)");
		}
		this.tree = t;
	}
	
	
	
	/**
	 * A tagSet element must come before its tag elements, which are added to pendingSet.
	 */
	public final void sendWithParams(String tag, int event, Hashtable attributes, String content) throws ProtocolException {
		
		if ( tag.equals("tagSet") ) {
			
			// check data integrity
			ItemKey product = null;
			try {
				product = UrlUtil.parseServerUrl((String)attributes.get("objectUri"));
			}
			catch( Exception e ) {
				throw new ProtocolException(22);
			}
			
			// the object id
			String id = product.getId();
			if ( id.equals("root") ) {
				throw new ProtocolException(29);
			}
			// the object namespace
			String namespace = product.getNamespace();
			// A "root" namespace is replaced by the tree's namespace. It is refused only if it is
			// still root and the session does not allow root.
			if ( namespace.equals("root") ) {
				namespace = this.tree.getNamespace();
			}
			if ( namespace.equals("root") && !this.tree.getSession().isPrimary() ) {
				throw new ProtocolException(57);
			}
			// the object extra info
			String extra = product.getExtra();
			if ( extra == null ) {
				extra = this.tree.getSessionId();
			}
			String checksum = (String)attributes.get("checksum");
			
			String name = (String)attributes.get("name");
			if ( name == null ) {
				throw new ProtocolException(23);
			}
			
			Date expirationTime = null;
			try {
				// A missing or non-numeric delta raises error 24. Example: 15 minutes gives 900000
				// ms.
				long expirationDelta = Long.parseLong((String)attributes.get("expirationDelta"));
				// convert from minutes to milliseconds
				expirationDelta *= 1000L * 60L;
				expirationTime = new Date(System.currentTimeMillis() + expirationDelta);
			}
			catch( Exception e ) {
				throw new ProtocolException(24);
			}
			
			// all entries are ok. Create a new tagSet component
			this.pendingSet = new TagSet(id, namespace, extra, name, expirationTime);
			this.pendingSet.setChecksum(checksum);
		}
		else if ( tag.equals("tag") ) {
			
			// A missing or unparsable precedence stays -1 and is rejected with error 25.
			int precedence = -1;
			try {
				precedence = Integer.parseInt((String)attributes.get("precedence"));
			}
			catch( Exception e ) {}
			if ( precedence < 0 ) {
				throw new ProtocolException(25);
			}
			
			ObjectList path = null;
			try {
				// a tag is linked to this tagSet and to the source
				path = UrlUtil.parseServerList((String)attributes.get("path"));
				// Parse and mapping failures are swallowed, so an empty or unparsed path surfaces
				// only as error 26.
				path.setValueFor(this.pendingSet.getName(), "root");
				// apply default id to elements
				path.applyDefault(this.pendingSet.getDefaultName());
			}
			catch( Exception e ) {}
			if ( path == null || path.size() == 0 ) {
				throw new ProtocolException(26);
			}
			
			// all entries are ok.  Create a new tag component
			AdRecord record = new AdRecord(precedence, path);
			record.setLabel((String)attributes.get("text"));
			record.setTag((String)attributes.get("uri"));
			
			this.pendingSet.addRecord(record);
		}
		else if ( tag.equals("remoteLink") ) {
			ObjectList list = null;
			try {
				list = UrlUtil.parseServerList((String)attributes.get("path"));
			}
			catch( Exception e ) {
				throw new ProtocolException(27);
			}
			try {
				ItemKey pointingFrom = UrlUtil.parseServerUrl((String)attributes.get("target"));
				// The target is appended last, after the parsed path.
				list.add(pointingFrom);
			}
			catch( Exception e ) {
				throw new ProtocolException(28);
			}
			
			// enforce source.namespace
			list.setValueFor(this.tree.getNamespace(), "root");
			list.applyDefault(this.tree.getSessionId());
			this.tree.getContentSink().addList(list);
		}
		
	}

	
	public final void sendTo(String tag, int event) {
		
		// Called at the end of a tagSet, which hands the finished set to the sink and clears it
		// for the next set.
		if ( tag.equals("tagSet") ) {
			this.tree.getContentSink().addItem(this.pendingSet);
			this.pendingSet = null;
		}
	}

	
	
	public final void flush() {}
	

	
	public final void onProtocolError(ProtocolException pe) {
		// Rethrows the service exception unchecked, so parsing stops at the first protocol error.
		throw sneakyThrow(pe);
	}
	
	
	/**
	 * Rethrows any throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
