import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * This class manages the screens and dialogs shown to the user
 * and handles their commands.
 * 
 */
public final class DisplayController implements CommandListener2
{
    /** selection listener that handles all the selections. */
    private SelectionListener listener;
    /** the main status dialog */
    private Alert2 primary;
    /** the download confirmation dialog */
    private Alert2 secondary;    
    /** the editor dialog */
    private Alert2 tertiary;
    /** the form shown by showForm() */
    private Form form;
    /** the list screen */
    private Displayable alert;
    /** file browser */
    private FileBrowser progressScreen;
    /** mode for browser */
    private byte mode;
    /** receives the selection made from the list screen */
    private Callback2 callback;
    /** the message for pending operations */
    private Alert2 pending;

    public DisplayController(SelectionListener listener)
    {
        this.listener = listener;
    }

    public final void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Shows a progress dialog for the file being downloaded.
     *  
     *  @param str the name of the file currently loading.
     *  @param size the file size.
     */
    public final void showFileProgress(String str, long size)
    {
        // The old status dialog is removed before a new one is made, so only one primary is shown.
        ScreenManager.getInstance().remove(primary);
        primary = ScreenDialog.showPanelWithListener(Strings.format(209, new String[]
                {
                str
                }), 1, this);
        primary.setMaximum(size);
    }

    public final void showStartup()
    {
        // As in showFileProgress(), any previous primary is removed before it is replaced.
        ScreenManager.getInstance().remove(primary);
        primary = ScreenDialog.showPanelWithListener(Strings.get(236), 0, this);
        ScreenManager.getInstance().remove(tertiary);
    }
    
    public final void showPathMessage(String str)
    {
        ScreenManager.getInstance().remove(primary);
        primary = ScreenDialog.showPanelWithListener(Strings.format(218, new String[]
                {
                str
                }), 1, this);        
    }

    public final void showCounter( int current, int total )
    {
        // The previous counter dialog is removed first so counters do not pile up.
        clearPending();
        pending = ScreenDialog.showPanelWithListener(Strings.format(137, new String[]
                {
                   Integer.toString( current ), Integer.toString( total )
                }), 1, this);        
    }

    public final void clearPending()
    {
        if( pending != null )
        {
            ScreenManager.getInstance().remove( pending );
            pending = null;
        }
    }    
    
    public final void showLoading()
    {
        // Replaces primary after removing the old one from the screen manager.
        ScreenManager.getInstance().remove(primary);
        primary = ScreenDialog.showPanelWithListener(Strings.get(300), 0, this);
    }

    /**
     * Asks the user to confirm downloading a file.
     * 
     * @param str the name of the file to download.
     * @param size the size of the file to download.
     */
    public final void showConfirm(String str, String size)
    {
        secondary = ScreenDialog.showResourcePanel(Strings.format(237, new String[]
                {
                str, size
                }), ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
        // Every other dialog is removed, keeping only the confirmation.
        hideOthers(secondary);
    }

    /**
     * Shows the given lines. Its image command opens a file list
     * screen with the given handler.
     *
     * @param list the lines to show.
     * @param handler the handler passed to the file list screen.
     */
    public final void showList(Vector list, Callback2 handler)
    {
        String str = "";
        for (int i = 0; i < list.size(); i++)
        {
            str += (String) list.elementAt(i) + "\n";
        }
        // Stored for the image command in onCommand(), which opens a FileListScreen with it.
        callback = handler;
        // hideOthers() runs before the text screen is created, so it does not remove the new
        // screen.
        hideOthers(null);
        alert = ScreenDialog.showDisplayable(Strings.get(144), str, ScreenDialog.SEARCH_ACTION | ScreenDialog.IMAGE_ACTION, this);
    }

    /**
     * Shows the editor dialog for the given text.
     *
     * @param str the text to show in the dialog.
     */
    public final void showPrompt(String str)
    {
        tertiary = ScreenDialog.showResourcePanel(Strings.format(216, new String[]
                {
                str
                }), ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
        hideOthers(tertiary);
    }

    /**
     * Shows an error alert with the given message.
     * 
     *@param str the message to pass to the alert.
     */
    public final void showError(String str)
    {
        ScreenDialog.showError(str);
        hideOthers(null);
    }
    
    /**
     * Shows an information alert with the given message.
     * 
     *@param str the message to pass to the alert.
     */
    public final void showMessage(String str)
    {
        ScreenDialog.showInfo(str);
        hideOthers(null);
    }    
    
    
    /**
     * Chooses the target path for the given mode and opens the file browser.
     *
     * @param size
     * @param mode
     */
    public final void openBrowser(long size, byte mode)
    {
        this.mode = mode;
        // Only modes 0 and 1 pick a target path; other modes open the browser directly.
        if (this.mode == 1 || this.mode == 0)
        {
            String device;
            // choose candidate to save into
            device = FileUtils.getAppDirPath();
            // Falls back to the first root when the app directory lacks room; if that also lacks
            // room, index 0 is selected but the first root is still used.
            if (!FileUtils.isLargerThan(device, size))
            {
                //pick next root
                device = FileUtils.rootDirPaths[0];
                if (!FileUtils.isLargerThan(device, size))
                {
                    listener.setIndex(0);
                }
            }

            // now set the selected path
            if (this.mode == 0)
            {
                listener.setText(device);
            }
            else
            {
                // In mode 1 the target is a "temp.pre" file appended to the directory path.
                device = device + "temp.pre";
            }
            // try to "lock it" by creating a file
            if (FileUtils.createOrTruncateFile(device))
            {
                listener.setText(device);
            }
            else
            {
                listener.setIndex(1);
            }
        }
        progressScreen = new FileBrowser(listener, this.mode, size);
        ScreenManager.getInstance().push(progressScreen);
        // The primary dialog is removed after the browser is pushed, but the field still refers to
        // it.
        ScreenManager.getInstance().remove(primary);
    }

    /**
     * Replaces the editor dialog with one showing the given text.
     *
     * @param str the text to show.
     */
    public final void showQuestion(String str)
    {
        Alert2 old = this.tertiary;
        // The new dialog is created before the old one is removed.
        this.tertiary = ScreenDialog.showResourcePanel(str, ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
        ScreenManager.getInstance().remove(old);
    }

    /**
     * Shows a form with the given text.
     * 
     *@param str
     */
    public final void showInstallPrompt(String str)
    {
        form = new Form(Strings.get(197));
        form.append(str);
        ScreenDialog.show(form, ScreenDialog.SEARCH_ACTION | ScreenDialog.OPTIONS_ACTION, this);
        hideOthers(form);
    }

    /**
     * Removes all screens except the pending dialog, or
     * except the primary one if there is no pending dialog.
     */
    public final void showCurrent()
    {
        if (pending != null)
        {
            hideOthers(pending);
        }
        else
        {
            hideOthers(primary);
        }
    }

    /**
     * Removes all the screens except the given one.
     * 
     * @param d the current <code>Displayable</code>.
     */
    public final void hideOthers(Displayable d)
    {

        // Only primary, progressScreen and pending are cleared after removal; secondary, tertiary
        // and form keep their references, so onCommand() can still match them.
        if (primary != null && !primary.equals(d))
        {
            ScreenManager.getInstance().remove(primary);
            primary = null;
        }

        if (secondary != null && !secondary.equals(d))
        {
            ScreenManager.getInstance().remove(secondary);
        }

        if (tertiary != null && !tertiary.equals(d))
        {
            ScreenManager.getInstance().remove(tertiary);
        }

        if (form != null && !form.equals(d))
        {
            ScreenManager.getInstance().remove(form);
        }

        if (progressScreen != null && !progressScreen.equals(d))
        {
            ScreenManager.getInstance().remove(progressScreen);
            progressScreen = null;
        }

        if (pending != null && !pending.equals(d))
        {
            ScreenManager.getInstance().remove(pending);
            pending = null;
        }
    }

    public final void onCommand(CommandSpec cmd, Displayable s)
    {
        // Only the search command is handled for the status dialogs; other commands are ignored.
        if ((s == primary) || (s == pending ))
        {
            if (cmd == MainCommands.SEARCH_ACTION)
            {
                listener.show();
            }
        }
        else if (s == tertiary)
        {
            if (cmd == MainCommands.CONFIRM_ACTION)
            {
                ScreenManager.getInstance().remove(tertiary);
                listener.show();
            }
            else
            {
                listener.hide();
            }
        }
        else if (s == secondary)
        {
            if (cmd == MainCommands.CANCEL_ACTION)
            {
                ScreenManager.getInstance().remove(secondary);
                listener.hide();
            }
            else
            {
                // Here the listener is called before the dialog is removed; on CANCEL_ACTION the
                // order is reversed.
                listener.show();
                ScreenManager.getInstance().remove(secondary);
            }
        }
        else if (s == form)
        {
            if (cmd == MainCommands.OPTIONS_ACTION)
            {
                listener.hide();
            }
            else
            {
                listener.show();
            }
        }
        else if (s == alert)
        {
            if (cmd == MainCommands.IMAGE_ACTION)
            {
                FileListScreen fls = new FileListScreen(callback);
                ScreenManager.getInstance().push(fls);
            }
            // The text screen is removed whatever the command, after any file list is pushed.
            ScreenManager.getInstance().remove(alert);
        }
    }

    /**
     * Called by a connection once its stream is open: the status dialog gets its progress gauge.
     */
    public final void onConnected()
    {
        refresh();
    }

    public final void onKey(short keyCode, Displayable s)
    {
        // empty
    }

    /**
     * Recreates the primary dialog with its current text.
     */
    public final void refresh()
    {
        if (primary != null)
        {
            ScreenManager.getInstance().remove(primary);
            // The text is read from the old dialog after it was removed from the screen manager.
            primary = ScreenDialog.showPanelWithListener(primary.getString(), 1, this);
        }
    }

    /**
     * Updates the progress inside a loading dialog
     * @param num current bytes
     * @param len total bytes to arrive
     */
    public final void updateProgress(long num, long len)
    {
        if (primary != null)
        {
            // The maximum is set before the progress so the progress is measured against the new
            // total.
            primary.setMaximum(len);
            primary.setProgress(num);
        }
        if (pending != null)
        {
            pending.setMaximum(len);
            pending.setProgress(num);
        }
    }
}
