/**
 * Runnable that moves InstallController work off the caller's thread: run() maps the mode given at
 * construction to execute(), checkSuite() or startInstall().
 */
public final class ActionTask implements Runnable {

	final static int HIDE = 0;
	final static int CHECK_SIGNATURE = 1;
	final static int EXEC_JAR = 2;
	
	private int action = -1;
	private InstallController owner;
	
	public ActionTask(int mode, InstallController handler) {
		action = mode;
		owner = handler;
	}
	
	public final void run() {
		switch(action) {
			case HIDE: {
				owner.execute();
				break;
			}
			case CHECK_SIGNATURE: {
				owner.checkSuite();
				break;
			}
			case EXEC_JAR: {
				owner.startInstall();
			}
		}
	}
}
