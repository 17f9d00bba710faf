/*
 * Opens a classpath resource as a stream and registers itself with the ConnectionManager while
 * that stream is open; close releases the stream and unregisters. openInputStream ignores its byte
 * argument, refuses to open while already registered, and rethrows every failure unchecked.
 */
import java.io.InputStream;

/**
 * Loads a resource.
 */
public final class ResourceLoader implements Connection2 {
	
	
	/**
	 * The resource path.
	 */
	private String path;
	
	/**
	 * Opened stream.
	 */
	private InputStream stream;
	
	/**
	 * A registered listener.
	 */
	private DisplayController listener;
	
	
	/**
	 * Constructor.
	 */
	public ResourceLoader(String path) {
		super();
		this.path = path;
	}
	
	
	public final InputStream openInputStream(byte[] data) {
		
		try {
			// An already registered loader throws instead of opening a second stream.
			if ( ConnectionManager.getInstance().isRegistered(this) ) {
				throw new ErrorCodeException((short) 8);
			}
			
			this.stream = getClass().getResourceAsStream(this.path);
			// getResourceAsStream returns null for a missing path, which is turned into an error
			// code exception.
			if ( this.stream == null ) {
				throw new ErrorCodeException((short) 0);
			}
			
			ConnectionManager.getInstance().registerConnection(this);

			// notify the listener that the resource has been opened
			if ( this.listener != null ) {
				this.listener.onConnected();
			}
			
			return this.stream;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	
	public final void close() {
		
		StreamUtils.closeQuietly(this.stream);
		this.stream = null;
		
		ConnectionManager.getInstance().unregisterConnection(this);
	}
	
	
	public final void setListener(DisplayController listener) {
		this.listener = listener;
	}
	
	
	public final long getLength() {
		try {
			// available() counts bytes readable without blocking, which need not be the whole
			// resource; a null stream or an error yields -1.
			return this.stream.available();
		}
		catch (Exception e) {}
		
		return -1;
	}
	
	
	/**
	 * Rethrows any throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave without a throws clause.
		throw (T) thrown;
	}

}
