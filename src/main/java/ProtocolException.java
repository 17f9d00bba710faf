/**
 * A protocol failure carrying the code of what went wrong; handlers throw it while a response is
 * parsed.
 */
public class ProtocolException extends Exception {
    private int code;

    public ProtocolException(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
