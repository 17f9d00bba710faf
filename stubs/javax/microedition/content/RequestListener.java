/*
 * Stand-in for JSR-211's listener that is told when a request waits at a server: see Registry.
 */
package javax.microedition.content;

public interface RequestListener {
    void invocationRequestNotify(ContentHandlerServer handler);
}
