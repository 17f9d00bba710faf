/**
 * Marker interface that adds nothing to Typed.
 */
public interface TypedItem extends Typed {
}
