/*
 * Stand-in for JSR-211's content handler server (see Registry). The host is not rebuilt: it hands
 * the program no invocation, so a request is never waiting.
 */
package javax.microedition.content;

public class ContentHandlerServer {
    public Invocation getRequest(boolean wait) {
        return null;
    }

    public boolean finish(Invocation invocation, int status) {
        return invocation != null;
    }
}
