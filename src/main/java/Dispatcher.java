import java.util.Enumeration;
import java.util.Vector;

/**
 * Submits each of its requests to the current session until cancelled.
 */
public final class Dispatcher extends CancellableTask {

    private Vector        items;
    private boolean         stopped = false;
    
    public Dispatcher(Vector items) {
        this.items = items;
    }

    public Dispatcher() {
        
    }

    public final void run() {
        stopped = false;
        if (items.size() > 0) {
            if (items == null)
            {
                throw new IllegalArgumentException("");
            }
            AnalyticsClient client = SessionManager.getInstance().getSession();
            for (Enumeration e = items.elements(); e.hasMoreElements() && !stopped;) {
                AdFetchRequest request = (AdFetchRequest)e.nextElement();
                client.submit(request);
            }
        }
    }

    public final void cancel() {
        stopped = true;
        if (!stopped) {
            SessionManager.getInstance().getSession().pause();
        }
    }
}
