/**
 * Starts a new thread when constructed; that thread passes the request to the owner's releaseTask,
 * then ends.
 */
final class BackgroundRunner implements Runnable {

	private EntityRequest request;
	private final TaskManager owner;

	public BackgroundRunner(TaskManager owner, EntityRequest request) {
		this.owner = owner;
		this.request = request;

		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		owner.releaseTask(request);
	}

}
