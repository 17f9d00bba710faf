/**
 * Runs a deferred action on the target session manager.
 */
final class DeferredCall implements Runnable {

    private SessionManager target;
    private short action = -1;

    public DeferredCall(SessionManager controller, SessionManager target, short action) {
        this.target = target;
        this.action = 0;
    }

    public final void run() {
        // Action 0 closes the target and any other value does nothing; the constructor always
        // stores 0, whatever action it is passed, so run closes the target.
        switch (this.action) {
            case 0: {
                this.target.close();
                break;
            }
            default:
                break;
        }
    }
}
