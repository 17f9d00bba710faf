import javax.microedition.lcdui.Displayable;

/**
 * Receives command and key events together with the Displayable they came from.
 */
public interface CommandListener2 {
     
     /**
     * An event triggered on a command
     *
     * @param spec specific command
     * @param display Displayable object that triggered the event
     */
    void onCommand(CommandSpec spec, Displayable display);
    
    /**
     * An event triggered on a key
     *
     * @param keyID affected key
     * @param display Displayable object of an event's target
     */
    void onKey(short keyID, Displayable display);
}
