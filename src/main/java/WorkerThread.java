/**
 * Runs on its own thread, asks the user to confirm the task, and only after confirmation handles
 * the item through the notifier and removes the target from the AlertDispatcher.
 */
final class WorkerThread extends Thread {

	private final InteractionElement task;
	private final Callback2 notifier;
	private final ItemKey target;

	WorkerThread(MainCommands s, InteractionElement task, Callback2 notifier, ItemKey target) {
		this.task = task;
		this.notifier = notifier;
		this.target = target;
	}

	public final void run() {
		if (ScreenDialog.confirmMessage(this.task)) {
			MainCommands.handleItem(this.notifier);
			AlertDispatcher.getInstance().remove(this.target);
		}
	}
}
