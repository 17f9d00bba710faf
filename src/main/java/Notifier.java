/**
 * Marker interface: adds no members of its own to PreviewCallback.
 */
public interface Notifier extends PreviewCallback {
}
