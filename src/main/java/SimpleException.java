/**
 * AppException built from a message string alone, with nothing added.
 */
public final class SimpleException extends AppException {

    public SimpleException(String s) {
        super(s);
    }

}
