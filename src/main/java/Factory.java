/**
 * Factory for session and file handler instances. It also checks whether
 * object instances can be handled by this library.
 */
public final class Factory {

    /**
     * Lazily created and not synchronized, so concurrent first calls can each create an instance.
     * The factory holds no state, so the result is the same.
     */
    private static Factory instance = null;
    
    /**
     * Constructor cannot be called outside
     */
    private Factory() {
    }

    /**
     * Gets the singleton instance of the Factory.
     *
     * @return the singleton instance, never null
     */
    public static Factory getInstance() {
        if(instance == null) {
            instance = new Factory();
        }
        return instance;
    }

    /**
     * Checks if object is supported by this library.
     * 
     * @param object to check, may be null
     * @return true if object is supported
     */
    public static boolean isSupported(final Object object) {
        return((object instanceof SuiteInstaller) || (object instanceof FileJms));
    }

    /**
     * Creates new SuiteInstaller instance.
     *
     * @return session instance, or null if not available
     */
    public static SuiteInstaller createSession() {
        // Returns null when the encoder is unavailable, so callers must check.
        SuiteInstaller session = null;

        if(Encoder.isAvailable()) {
            session = new SuiteInstaller();
        }
        return session;
    }

    /**
     * Creates new FileJms instance.
     *
     * @return file handler
     */
    public static FileJms createFileHandler() {
        FileJms fileHandler = new FileJms();
        return fileHandler;
    }    
}
