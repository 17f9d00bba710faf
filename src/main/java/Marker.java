/**
 * Declares no members of its own, so implementors only need to satisfy ResourceHandler.
 */
public interface Marker extends ResourceHandler {
    
}
