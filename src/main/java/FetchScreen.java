import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Opens the installed-suites screen from the menu: once shown it starts the suite list task,
 * which puts the suite list screen in its place.
 */
public final class FetchScreen extends Form implements ScreenListener {

    private boolean started = false;

    public FetchScreen() {
        super(Strings.getMessage(47));
    }

    public final void onScreenChanged(ScreenCommandHandler handler, Displayable d) {
    }

    public final void onCommand(CommandSpec spec, Displayable d) {
    }

    /**
     * Event 0 is the screen being shown.
     */
    public final void onKey(short key, Displayable d) {
        if (key == 0 && !started) {
            started = true;
            MidletSuiteTask.startList();
        }
    }
}
