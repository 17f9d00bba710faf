/**
 * Marker interface with no members of its own.
 */
public interface ListenerHandler extends Typed {
}
