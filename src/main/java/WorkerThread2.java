/**
 * Runs a confirmation prompt on its own thread. Only if ScreenDialog.confirmMessage returns true
 * does it start a DownloadTask for the given request and callback and then remove the target key
 * from AlertDispatcher.
 */
final class WorkerThread2 extends Thread
{
	private final InteractionElement client;
	private final ContentVariantGroup request;
	private final TreeNode callback;
	private final ItemKey target;
	
	WorkerThread2 (final MainCommands controller, final InteractionElement prompt, final ContentVariantGroup request,
			final TreeNode callback, final ItemKey target)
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
			final DownloadTask task;
			(task = new DownloadTask (request, callback, null)).start ();
			AlertDispatcher.getInstance ();
			AlertDispatcher.remove (target);
		}
	}
}
