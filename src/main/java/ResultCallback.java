import java.util.Vector;

/**
 * Callback for results and status of requests.
 */
public interface ResultCallback {

    /**
     * An item has changed.
     * @param item the item
     * @param status status code
     */
    void onItemChanged(Advertisement item, int status);

    /**
     * Binary data has been received.
     * @param cookie client session context
     * @param response received bytes
     */
    void onDataReceived(ScreenContext cookie, byte[] response);

    /**
     * An error has occurred.
     * @param cookie a client session context
     * @param cause the exception that was generated in this case
     */
    void onError(ScreenContext cookie, Throwable cause);

    /**
     * An event has been reported.
     * @param cookie event identifier
     * @param cause event text
     * @param payload extra information
     */
    void onEvent(int cookie, String cause, String payload);

    /**
     * @return true if done
     */
    boolean isDone();

    /**
     * The state has been updated.
     * @param state the new state
     */
    void onStatus(int state);

    /**
     * An item list has been updated.
     * @param id list ID
     * @param items list of items
     */
    public void onListUpdated(int id, Vector items);
}
