/*
 * Stand-in for JSR-211's content handler server: the queue of invocations the host hands to one
 * application class (see Registry).
 */
package javax.microedition.content;

import java.util.Vector;

public class ContentHandlerServer {
    private final Vector requests = new Vector();
    private RequestListener listener;

    /** The host hands an invocation to the application. */
    public void deliver(Invocation invocation) {
        RequestListener l;
        synchronized (this) {
            requests.addElement(invocation);
            notifyAll();
            l = listener;
        }
        if (l != null) {
            l.invocationRequestNotify(this);
        }
    }

    public synchronized Invocation getRequest(boolean wait) {
        while (wait && requests.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (requests.isEmpty()) {
            return null;
        }
        Invocation invocation = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        return invocation;
    }

    public boolean finish(Invocation invocation, int status) {
        return invocation != null;
    }

    public synchronized void setListener(RequestListener listener) {
        this.listener = listener;
    }
}
