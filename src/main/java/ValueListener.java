/**
 * Declares no members of its own and only extends Typed.
 */
public interface ValueListener extends Typed {
}
