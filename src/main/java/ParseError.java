/**
 * Exception that passes its message to AppException and adds no state.
 */
public final class ParseError extends AppException {

	public ParseError(String message) {
		super(message);
	}
}
