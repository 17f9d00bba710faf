/**
 * Marker interface that adds no members to Typed.
 */
public interface CacheListener extends Typed
{
}
