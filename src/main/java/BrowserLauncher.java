/*
 * Hands a URL to the platform browser and reports the outcome in dialogs. When the platform will
 * only act after the MIDlet exits, a confirm/cancel panel is shown with a fresh launcher as its
 * listener. Its onCommand then either restarts the app through AppStartupTask or withdraws the
 * request.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;

/**
 * Opens a URL through the MIDlet's platformRequest() method.
 */
public final class BrowserLauncher implements CommandListener2 {
    private BrowserLauncher() {
    }

    public static void openUrl(String url) {
        BrowserLauncher launcher = new BrowserLauncher();
        try {
            // A null URL, or one without a colon such as "example", takes the same catch path as a
            // platform refusal and gets the generic message.
            if (url == null || url.indexOf(":") == -1) {
                throw new ConnectionNotFoundException("");
            }
            String message;
            // true means the request is only served after the MIDlet exits
            if (Settings.getMidlet().platformRequest(url)) {
                message = Strings.get(77);
                ScreenDialog.showResourcePanel(message, ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, launcher);
                ScreenManager.getInstance().remove(null);
            }
        } catch (ConnectionNotFoundException ex) {
            String message2 = ex.getMessage();
            String message;
            // Only an exception whose message mentions browser connectivity gets the specific
            // text; a null message falls back to the generic one.
            if ((message2 != null) && (message2.indexOf("browser connectivity") != -1)) {
                message = Strings.get(189);
            } else {
                message = Strings.get(175);
            }
            ScreenDialog.showAlert(message);
            ScreenManager.getInstance().remove(null);
        }
    }

    public final void onCommand(CommandSpec commandSpec, Displayable screen) {
        ScreenManager.getInstance().remove(screen);
        if (commandSpec == MainCommands.CANCEL_ACTION) {
            AppStartupTask.launch(false, false);
            return;
        }
        // an empty URL cancels the pending platform request
        try {
            Settings.getMidlet().platformRequest("");
        } catch (ConnectionNotFoundException ex) {
        }
    }

    public final void onKey(short i, Displayable displayable) {
    }

}
