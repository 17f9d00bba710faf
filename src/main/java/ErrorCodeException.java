/**
 * An exception carrying a short error code, -1 when none is given.
 */
public final class ErrorCodeException extends Exception {
    /**
     * -1 means no code was given.
     */
    private short code = -1;

    public ErrorCodeException() {
        code = -1;
    }

    public ErrorCodeException(short code) {
        this.code = code;
    }

    public final short getCode() {
        return code;
    }
}
