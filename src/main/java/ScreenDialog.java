import javax.microedition.lcdui.Displayable;

/**
 * Utility class for displaying simple modal dialogs and message boxes. A ScreenDialog is a screen
 * listener that is pushed together with its screen; it either blocks the calling thread until a
 * command arrives or forwards the commands to a callback listener.
 * 
 * @see ItemScreen
 */
final public class ScreenDialog implements ScreenListener {

    /**
     * Pre-defined waiting dialog.
     */
    static private AlertScreen waitScreen = null;

    /**
     * Pre-defined error panel.
     */
    static private AlertScreen errorScreen = null;

    /**
     * Internal lock for synchronization with the initial screen.
     */
    private Object lock = null;
    
    /**
     * Grabbed option on dialog dismissal.
     */
    private boolean result = false;

    /**
     * The dialog screen.
     */
    private Displayable screen;

    /**
     * Currently allowed command sets.
     */
    private int flags = 0;

    /**
     * Listener over the generated dialog.
     */
    private CommandListener2 listener = null;

    /**
     * Retrieves the internal screen.
     * 
     * @return the internal screen
     */
    public final Displayable getScreen() {
        return screen;
    }

    /**
     * Displays an alert.
     * 
     * @param text the message to display
     */
    static public void showAlert(String text) {
        ScreenManager.getInstance().push(AlertScreen.createAlert(text));
    }

    /**
     * Displays a simple error alert.
     * 
     * @param message the message to display
     */
    static public void showError(String message) {
        ScreenManager.getInstance().push(AlertScreen.createError(message));
    }

    /**
     * Displays a simple warning alert.
     * 
     * @param warning the message to display
     */
    static public void showWarning(String warning) {
        ScreenManager.getInstance().push(AlertScreen.createWarning(warning));
    }

    /**
     * Displays a simple information alert.
     * 
     * @param message the message to display
     */
    static public void showInfo(String message) {
        ScreenManager.getInstance().push(AlertScreen.createInfo(message));
    }

    /**
     * Shows a preset "please wait..." screen.
     */
    static public void showWaitScreen() {
        if ( waitScreen == null ) {
            waitScreen = AlertScreen.createPanel(Strings.get(130), 0);
        }
        
        // FORCED_DISPLAY shows only the spacer command and no listener, so the wait screen cannot
        // be dismissed by a command.
        ScreenDialog.show(waitScreen, ScreenDialog.FORCED_DISPLAY, null);
    }

    /**
     * Hides the preset "please wait..." screen.
     */
    static public void hideWaitScreen() {
        // Does nothing if the wait screen was never created.
        if ( waitScreen != null )
            ScreenManager.getInstance().remove(waitScreen);
    }

    /**
     * Displays the standard error panel; does nothing once it has been created.
     * 
     */
    static public void showErrorScreen() {
        // The error panel is created and shown only once; later calls do nothing, even after it
        // was removed.
        if ( errorScreen == null ) {
            String label = Strings.get(191, new String[]{
                    AppStartupTask.getMessage(294)
            });
            
            errorScreen = AlertScreen.createPanel(label, 0);

            ScreenDialog.show(errorScreen, ScreenDialog.FORCED_DISPLAY, null);
        }
    }

    /**
     * Displays a panel with the specified label.
     * 
     * @param message the message to display
     * @param actions unused
     */
    static public AlertScreen showPanel(String message, int actions) {
        // The actions argument is ignored and the panel is created with 0.
        AlertScreen panel = AlertScreen.createPanel(message, 0);
        ScreenDialog.show(panel, ScreenDialog.FORCED_DISPLAY, null);
        return panel;
    }
    
    /**
     * Displays a panel with the specified label. It also has 
     * a listener that can reply to commands.
     * 
     * @param message the message to display
     * @param actions passed on to the panel
     * @param listener the dialog listener
     */
    static public AlertScreen showPanelWithListener(String message,
            int actions,
            CommandListener2 listener) {
        AlertScreen panel = AlertScreen.createPanel(message, actions);
        // The command flags are always SEARCH_ACTION; actions only configures the panel itself.
        ScreenDialog.show(panel, ScreenDialog.SEARCH_ACTION, listener);
        return panel;
    }

    /**
     * Displays a panel with the specified message. It also has 
     * a listener that can reply to commands.
     * 
     * @param messageResource the message to display
     * @param actions allowed actions
     * @param listener the dialog listener
     */
    static public AlertScreen showResourcePanel(String messageResource,
            int actions,
            CommandListener2 listener) {
        AlertScreen panel = AlertScreen.createMessage(messageResource);
        ScreenDialog.show(panel, actions, listener);
        return panel;
    }
    
    /**
     * Displays a table with the specified title and text.
     * 
     * @param title the title
     * @param text the text
     * @param actions allowed actions
     * @param listener the dialog listener; may be null
     */
    static public Displayable showDisplayable(String title,
            String text,
            int actions,
            CommandListener2 listener) {
        Displayable screen = ScreenDialog.createTextScreen(title, text);
        ScreenDialog.show(screen, actions, listener);
        return screen;
    }

    /**
     * Shows the specified screen and handles it with the specified listener.
     * 
     * @param screen the Displayable to display
     * @see CommandListener2
     */
    static public void show(Displayable screen, int actions, CommandListener2 listener) {
        ScreenManager.getInstance().pushScreen(screen, new ScreenDialog(screen, actions, listener));
    }

    /**
     * Shows a confirmation dialog with the specified title and text and blocks until it is dismissed.
     * 
     * @param title the title
     * @param text the text
     * @param actions enabled commands
     * @return true if confirmed
     */
    static public boolean confirm(String title, String text, int actions) {
        Displayable displayable = ScreenDialog.createTextScreen(title, text);
        ScreenDialog dialog = new ScreenDialog(displayable, actions, null);

        return dialog.showAndWait();
    }

    /**
     * Shows the appropriate confirmation dialog for an incoming language element.
     * 
     * @param message message to display
     * @return true if the user confirmed
     */
    static public boolean confirmMessage(InteractionElement message) {
        // Disclaimers additionally get the SEARCH command.
        int flags = ScreenDialog.OPTIONS_ACTION;
        if ( "disclaimer".equals(message.getSemantics()) ) {
            flags = ScreenDialog.SEARCH_ACTION | ScreenDialog.OPTIONS_ACTION;
        }
        
        return confirm(message.getIcon(), message.getText(), flags);
    }
    
    /**
     * Shows a message dialog with the specified text and blocks until it is dismissed.
     * 
     * @param text the text displayed
     * @param actions enabled commands
     * @return true if confirmed
     */
    static public boolean confirmResource(String text, int actions) {
        return (new ScreenDialog(AlertScreen.createMessage( text ), actions, null)).showAndWait();
    }
   
    static private Displayable createTextScreen(String title, String text) {
        return new TitledScreen(title, null, text, true);
    }
    
    /**
     * Creates a new command listener to be used as a modal dialog. 
     * 
     * @param displayable the dialog screen
     * @param actions enabled commands
     * @param listener the dialog listener; may be null
     * @throws IllegalArgumentException if <code>displayable</code> is null
     */
    public ScreenDialog(Displayable displayable, int actions, CommandListener2 listener) {
        if ( displayable == null ) throw new IllegalArgumentException();

        this.screen = displayable;
        this.flags = actions;
        this.listener = listener;
    }

    /**
     * Shows the given underlying screen and blocks the current thread until a command arrives.
     * Calling this method on the UI thread will block all rendering of the screen.
     * 
     * @return true if the user selected a confirming command
     */
    public final boolean showAndWait() {
        // A non-null lock makes onCommand notify the waiter instead of forwarding to a listener.
        // The lock stays set after the wait ends.
        lock = new Object();
        ScreenManager.getInstance().pushScreen(screen, this);
        
        try {
            synchronized ( lock ) {
                // Returns on the first notify or on an interrupt. After an interrupt the result is
                // whatever was last stored, initially false.
                lock.wait();
            }
        } catch ( InterruptedException e ) {
        }
        
        Thread.currentThread();
        Thread.yield();
        
        // The waiting thread removes the screen, not onCommand.
        ScreenManager.getInstance().remove(screen);
        
        return result;
    }

    public final void onScreenChanged(ScreenCommandHandler handler, Displayable previous) {
        // Each set flag bit adds its command. DEFAULT makes OPTIONS the select command, and
        // FORCED_DISPLAY adds only a spacer.
        if ( (flags & OPTIONS_ACTION) != 0 ) {
            handler.showCommand(MainCommands.OPTIONS_ACTION);
        }
        
        if ( (flags & CANCEL_ACTION) != 0 ) {
            handler.showCommand(MainCommands.CANCEL_ACTION);
        }
        
        if ( (flags & REQUEST_ACTION) != 0 ) {
            handler.showCommand(MainCommands.REQUEST_ACTION);
        }
        
        if ( (flags & IMAGE_ACTION) != 0 ) {
            handler.showCommand(MainCommands.IMAGE_ACTION);
        }

        if ( (flags & DEFAULT_ACTION) != 0 ) {
            handler.setSelectCommand(MainCommands.OPTIONS_ACTION);
        }

        if ( (flags & BACK_ACTION) != 0 ) {
            handler.showCommand(MainCommands.BACK_ACTION);
        }

        if ( (flags & EXIT_ACTION) != 0 ) {
            handler.showCommand(MainCommands.EXIT_ACTION);
        }

        if ( (flags & SEARCH_ACTION) != 0 ) {
            handler.showCommand(MainCommands.SEARCH_ACTION);
        }

        if (( flags & CONFIRM_ACTION ) != 0 ) {
            handler.showCommand( MainCommands.CONFIRM_ACTION );
        }

        if (( flags & REFRESH_ACTION ) != 0 ) {
            handler.showCommand( MainCommands.REFRESH_ACTION );
        }

        if (( flags & ABOUT_ACTION ) != 0 ) {
            handler.showCommand( MainCommands.ABOUT_ACTION );
        }

        if (( flags & FORCED_DISPLAY ) != 0 ) {
            handler.showCommand( CommandSpec.SPACER );
        }
    }

    /**
     * <p>Dismisses the dialog with the specified parameters. If a wait lock is present, the thread
     * that calls the <code>showAndWait</code> method is notified with the result.
     * 
     * <p>Otherwise, if a callback listener is present, the command is passed on to it; it is therefore
     * up to the callback listener what chain of screens will actually follow the dialog.
     */
    public final void onCommand(CommandSpec command, Displayable previous) {
        // Priority order: a blocking wait, then a callback listener, then built-in dismissal for
        // OPTIONS, REFRESH and SEARCH only.
        if ( lock != null ) {
            synchronized ( lock ) {
                // normalize return values
                if ( command == MainCommands.OPTIONS_ACTION
                        || command == MainCommands.CANCEL_ACTION
                        || command == MainCommands.REQUEST_ACTION
                        || command == MainCommands.IMAGE_ACTION 
                        || command == MainCommands.HOME_ACTION )
                    result = true;
                else
                    result = false;
                
                // Wakes the single thread waiting in showAndWait.
                lock.notify();
            }
        } else if ( listener != null ) {
            listener.onCommand(command, previous);
        } else if ( (( command == MainCommands.OPTIONS_ACTION ) || ( command == MainCommands.REFRESH_ACTION ) || (command == MainCommands.SEARCH_ACTION ))
                && (ScreenManager.getInstance() != null ) ) {
                ScreenManager.getInstance().remove(previous);
        }
    }
    
    public final void onKey(short key, Displayable previous) {
        // Keys reach only a callback listener; blocking dialogs ignore them.
        if ( listener != null ) {
            listener.onKey(key, previous);
        }
    }

    /**
     * Shows the spacer command.
     */
    static public final int FORCED_DISPLAY = 2048;

    /**
     * Selects OPTIONS. 
     */
    static public final int OPTIONS_ACTION = 1;

    /**
     * Selects CANCEL.
     */
    static public final int CANCEL_ACTION = 2;

    /**
     * Selects REQUEST.
     */
    static public final int REQUEST_ACTION = 4;
    
    /**
     * Selects IMAGE.
     */
    static public final int IMAGE_ACTION = 8;
    
    /**
     * Selects OPTIONS as the default command.
     */
    static public final int DEFAULT_ACTION = 16;

    /**
     * Selects BACK.
     */
    static public final int BACK_ACTION = 32;

    /**
     * Selects EXIT.
     */
    static public final int EXIT_ACTION = 64;

    /**
     * Selects SEARCH.
     */
    static public final int SEARCH_ACTION = 128;

    /**
     * Selects CONFIRM.
     */
    static public final int CONFIRM_ACTION = 256;

    /**
     * Flags are combined with | and tested with &, so every constant must be a distinct power of
     * two; REFRESH and ABOUT continue the sequence after CONFIRM.
     */
    static public final int REFRESH_ACTION = 512;

    static public final int ABOUT_ACTION = 1024;
}
