/**
 * Declares no members of its own and only extends ResourceHandler.
 */
public interface ResultHandler extends ResourceHandler {
}
