/**
 * Adds no members of its own; it only extends CacheListener.
 */
public interface Marker2 extends CacheListener {
    
}
