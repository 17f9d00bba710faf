/**
 * Marker for a user interface element; ControlSurface extends it. Nothing in the program declares
 * members for it.
 */
public interface UiElement
{
}
