/**
 * An ad item that is told which advertisement holds it.
 */
public interface SessionAware {

    void setSession(Advertisement session);
}
