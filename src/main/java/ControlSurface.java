/**
 * A UiElement that declares no members of its own.
 */
public interface ControlSurface extends UiElement
{
}
