/**
 * Ends the parsing of a response early; the code tells the request what follows (1 retry the
 * request, 3 stop it).
 */
public final class ResponseAbortException extends ProtocolException {
    public ResponseAbortException(short code) {
        super(code);
    }
}
