/**
 * Marker interface: adds no members of its own to CacheListener.
 */
public interface ActionHost extends CacheListener {
}
