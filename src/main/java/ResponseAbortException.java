/**
 * Ends the parsing of a response early; the code tells the request what follows (1 stop the
 * request, 3 send it again).
 */
public final class ResponseAbortException extends ProtocolException {
    public ResponseAbortException(short code) {
        super(code);
    }
}
