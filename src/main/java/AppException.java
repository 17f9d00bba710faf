/**
 * Unchecked application exception built from a message text.
 */
public class AppException extends RuntimeException
{
	public AppException(String message) {
		this(message, null);
	}

	public AppException(String message, Exception cause)
	{
		super(message);
	}
}
