/**
 * Receives status notifications.
 */
public interface StatusListener2 {
	
	/**
	 * Update the upload/download status.
	 * 
	 * @param status  Number of bytes moved in the stream or -1 for resource not found.
	 */
	public void onStatus(int status);

	
	/**
	 * Receives notification on loading completeness.
	 */
	public void onComplete();
	
	
	/**
	 * Receives message from the stream.
	 */
	public void onMessage(String msg);

}
