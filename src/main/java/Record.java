/**
 * Marker interface extending Typed; it declares no members of its own.
 */
public interface Record extends Typed
{
}
