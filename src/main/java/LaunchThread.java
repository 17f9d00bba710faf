/**
 * Opens a service that is already stored and needs no new download: the launcher's status
 * handling runs as after a finished download, on its own thread because it may ask the user.
 */
final class LaunchThread extends Thread {

    private final AppLauncher launcher;

    LaunchThread(AppLauncher launcher) {
        this.launcher = launcher;
    }

    public final void run() {
        this.launcher.onStatus(0);
    }
}
