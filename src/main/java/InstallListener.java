/**
 * Callbacks reporting an install's success, error status code, notice or cancellation.
 */
public interface InstallListener {
	void onSuccess(String pMessage);
	void onError(int pStatus);
	void onNotice(String pMessage);
	void onCancel();
}
