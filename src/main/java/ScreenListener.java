/*
 * Command listener that is also told when a screen handler shows a new Displayable.
 */
import javax.microedition.lcdui.Displayable;

public interface ScreenListener extends CommandListener2 {

  void onScreenChanged(ScreenCommandHandler screen, Displayable displayable);

}
