/**
 * Marker for a user interface element; ControlSurface extends it.
 */
public interface UiElement
{
}
