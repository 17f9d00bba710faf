/**
 * An ad item that leads somewhere (a URL or a phone number) and shows a name for it.
 */
public interface Routable extends Named {
}
