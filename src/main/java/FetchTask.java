/**
 * Runnable that builds a ContentInstaller from the manager's UI and request, sets the manager's
 * callback as listener, and starts it.
 */
final class FetchTask implements Runnable {
	private AppDescriptor2 request;
	private final DownloadManager session;

	public FetchTask(DownloadManager session, AppDescriptor2 request) {
		this.session = session;
		this.request = request;
	}

	public final void run() {
		ContentInstaller installer = new ContentInstaller(
				DownloadManager.uiOf(session), request);
		installer.setListener(DownloadManager.callbackOf(session));
		installer.start();
	}
}
