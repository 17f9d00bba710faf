/**
 * Asks the user to confirm on its own thread, so the blocking dialog does not stall the caller.
 * Only on approval does it run the request and clear the alert for the target.
 */
final class WorkerThread2 extends Thread
{
	private final ConfirmationPrompt client;
	private final Request request;
	private final RequestListener callback;
	private final EntityLocator target;
	
	WorkerThread2 (final Controller controller, final ConfirmationPrompt prompt, final Request request,
			final RequestListener callback, final EntityLocator target)
	{
		client = prompt;
		this.request = request;
		this.callback = callback;
		this.target = target;
	}
	
	public final void run ()
	{
		if (ScreenDialog.confirmMessage (client))
		{
			final RequestTask task;
			(task = new RequestTask (request, callback, null)).execute ();
			AlertDispatcher.getInstance ();
			AlertDispatcher.remove (target);
		}
	}
}
