/**
 * Marker type with no members of its own.
 */
public interface TaskHandler extends Typed {
}
