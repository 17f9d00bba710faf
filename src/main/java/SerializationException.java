/**
 * Carries a message, and optionally a causing exception, up through AppException's constructors.
 */
public final class SerializationException extends AppException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Exception cause) {
        super(message, cause);
    }
}
