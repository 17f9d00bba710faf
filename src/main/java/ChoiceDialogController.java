import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Puts up download confirmations, error messages and the download menu.
 * The choices are passed on to the download task.
 */
public final class ChoiceDialogController implements ScreenListener {
    /** The class providing context. */
    private DownloadTask host;

    /**
     * Creates object binding to a download task.
     *
     * @param owner the download task
     */
    public ChoiceDialogController(final DownloadTask owner) {
        host = owner;
    }

    /** Active confirmation panel. */
    private AlertScreen dialog;
    /** Active menu. */
    private List menu;

    /**
     * Gets active component.
     *
     * @return a component object
     */
    public Displayable getDisplayable() {
        // Only the confirmation panel is returned, never the menu.
        return dialog;
    }

    /**
     * Puts up a confirmation dialog.
     *
     * @param b selects the message to show
     */
    public void showConfirm(final boolean b) {
        // Removes any previous confirmation so only one is shown.
        dismiss();
        dialog = ScreenDialog.showPanelWithListener(
                      (b) ? Strings.getMessage(399) :
                      Strings.getMessage(236)
                      , 0, this);
    }

    /**
     * Puts up an error dialog.
     *
     * @param msg the text to display
     */
    public void showError(final String msg) {
        ScreenDialog.showInfo(msg);
        // The error replaces any open confirmation panel.
        dismiss();
    }

    /**
     * Puts up the application menu.
     */
    public void showMenu() {
        menu = new List(Strings.getMessage(308), List.IMPLICIT);
        menu.append(Strings.getMessage(78), null);
        menu.append(Strings.getMessage(241), null);
        dismiss();
        ScreenManager.getInstance().pushScreen(
            menu,
            this);
    }

    /**
     * Clears this dialog.
     */
    public void dismiss() {
        if (dialog != null) {
            ScreenManager.getInstance().remove(dialog);
            dialog = null;
        }
    }

    /**
     * Installs softkeys.
     *
     * @param handler the handler to bind callback to
     * @param d object receiving input
     */
    public void onScreenChanged(final ScreenCommandHandler handler, final Displayable d) {
        if (d == menu) {
            handler.showCommand(MainCommands.SEARCH_ACTION);
        }
    }

    /**
     * Handles softkey commands.
     *
     * @param cs the label that was pressed
     * @param d the object receiving input
     */
    public void onCommand(final CommandSpec cs,
                             final Displayable d) {
        // A null displayable ends the dialog. With the options command this cancels the download
        // task.
        if (d == null) {
            if (cs == MainCommands.OPTIONS_ACTION) {
                host.cancel();
            }
            ScreenManager.getInstance().remove(null);
        } else if (d == dialog) {
            if (cs == MainCommands.SEARCH_ACTION) {
                host.cancel();
                dismiss();
            }
        } else if (d == menu) {
            if (cs == CommandSpec.SPACER) {
                // The choice is true only when the selected entry's text equals message 78, which
                // is the first menu entry.
                host.submit(menu.getString(menu.getSelectedIndex()).equals
                        (Strings.getMessage(78)));
            }
            ScreenManager.getInstance().remove(menu);
        }
    }

    /**
     * Processes key events. Nothing is done here.
     *
     * @param code the key code
     * @param d the object to watch
     */
    public void onKey(final short code, final Displayable d) {
    }
}
