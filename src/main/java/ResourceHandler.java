/**
 * Marker interface: adds no members of its own to Typed.
 */
public interface ResourceHandler extends Typed {
}
