/**
 * Marker type with no members of its own.
 */
public interface Marker4 extends Typed {
}
