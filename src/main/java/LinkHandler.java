import java.util.Hashtable;

/**
 * Primitive command handler that processes only "go" commands and ignores all others.
 */
public final class LinkHandler implements QueryRequest {

    private Navigator navigator;
    
    /**
     * Creates a new command handler limited to "go" commands.
     *
     * @param navigator the navigator that opens the links
     */
    public LinkHandler(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Handles a "go" action by passing its link to the navigator.
     * 
     * @param name the command name
     * @param priority unused
     * @param parameters a hashtable containing at least the "href" parameter
     * @param sheetType unused
     * 
     * @throws ProtocolException always after a "go" command has been handled
     */
    public final void sendWithParams(String name, int priority, Hashtable parameters, String sheetType) throws ProtocolException {
        // A null name throws NullPointerException. Names other than "go" return normally and do
        // nothing.
        if ( name.equals("go") ) {
            String url = (String) parameters.get("href");
            navigator.openLink(url);
            // A handled "go" always ends with ProtocolException code 3, even after the link was
            // opened.
            throw new ProtocolException((short) 3);
        }
    }
    
    /**
     * Trivial no-op.
     */
    public final void sendTo(String url, int response) {
    }

    /**
     * Trivial no-op.
     */
    public final void flush() {
    }

    /**
     * Always throws the specified error.
     * 
     * @param e the exception to throw
     */
    public final void onProtocolError(ProtocolException e) {
        // Rethrows the given exception unchanged, checked or not, without declaring it.
        throw LinkHandler.<RuntimeException>sneakyThrow(e);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no runtime cast happens. The declared return
        // type only lets callers write "throw".
        throw (T) thrown;
    }
}
