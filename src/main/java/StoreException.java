/**
 * Unchecked exception, with an optional message, caught around StoreManager load and save calls.
 */
public final class StoreException extends RuntimeException
{
    public StoreException()
    {
        
    }
    
    public StoreException(String message)
    {
        super(message);
    }
}
