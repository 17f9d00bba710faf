/**
 * Adds no members of its own; it only extends Typed.
 */
public interface ExtendedSource extends Typed {
}
