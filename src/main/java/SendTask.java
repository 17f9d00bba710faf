/*
 * Thread that asks the user to confirm a request. If the user agrees, it runs the chosen action on
 * the navigator and removes the source item from the alert dispatcher. If the user declines, it
 * clears the callback node's children, stores the node again and refreshes the view's commands.
 */
import java.util.Vector;

final class SendTask extends Thread {

	private final HistoryNavigator2 screen;

	private final TreeNode callback;

	private final InteractionElement request;

	private final short kind;

	private final ItemKey target;

	private final ItemKey source;

	SendTask(HistoryNavigator2 screen, InteractionElement request, short kind, ItemKey target, ItemKey source, TreeNode callback) {
		this.screen = screen;
		this.request = request;
		this.kind = kind;
		this.target = target;
		this.source = source;
		this.callback = callback;
	}

	public final void run() {
		if (ScreenDialog.confirmMessage(request)) {
			HistoryNavigator2.runAction(screen, kind, target);
			AlertDispatcher.getInstance();
			AlertDispatcher.remove(source);
		} else {
			this.callback.setChildren((Vector) null);
			StoreRegistry.getStringStore().putEntry(this.callback);
			ItemScreen view = HistoryNavigator2.getView(screen);
			view.updateCommands();
		}
	}
}
