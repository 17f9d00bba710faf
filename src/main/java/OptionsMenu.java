/*
 * Shows a settings list whose entries open sub-lists for display options and type options, a mode
 * choice when the private-storage feature is enabled, and an entry that opens a confirm/cancel
 * panel. onCommand routes each command by the screen that sent it. The main list first loads
 * current settings into the sub-lists and then opens the chosen screen or, on refresh, saves and
 * closes itself. Each sub-list writes its selections back to Settings and removes itself. A mode
 * choice also sets modeChanged, which the main list's refresh uses to reconnect the session and
 * log an event.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class OptionsMenu extends List implements ScreenListener {

    /** The options item string. */
    private String optionsItem = null;

    /** The options lists of this screen. */
    private List displayOptions = null;
    private List typeOptions = null;
    private List modeOptions = null;

    /**
     * Holds the panel returned by showResourcePanel. onCommand checks the sender against it first,
     * so commands from the panel are never handled as main-list commands.
     */
    private Alert2 pendingAlert = null;
    /**
     * Set by any selection in the mode list and never cleared in this class. It is read only when
     * the main list gets the refresh action.
     */
    private boolean modeChanged = false;

    public OptionsMenu() {
        super(Strings.get(437), List.IMPLICIT);
        optionsItem = Strings.get(364);

        displayOptions = new List(Strings.get(366),
                List.MULTIPLE);
        displayOptions.append(Strings.get(372), null);
        displayOptions.append(Strings.get(207), null);
        displayOptions.append(Strings.get(367), null);
        displayOptions.setFitPolicy(List.TEXT_WRAP_ON);
        typeOptions = new List(Strings.get(368),
                List.MULTIPLE,
                new String[]{
                    Strings.get(369),
                    Strings.get(370),
                    Strings.get(371)
                },
                null);
        typeOptions.setFitPolicy(List.TEXT_WRAP_ON);

        // The mode list and its main entry exist only when the feature is enabled. That entry is
        // appended first, so the other entries shift by one; onCommand matches entries by text,
        // not position, for this reason.
        if(PrivateStorageCleaner.isFeatureEnabled()) { 
            modeOptions = new List(Strings.get(42),
                    List.IMPLICIT,
                    new String[]{
                        Strings.get(40),
                        Strings.get(38)
                    },
                    null);
            modeOptions.setFitPolicy(List.TEXT_WRAP_ON);
        }
        
        if(PrivateStorageCleaner.isFeatureEnabled()) { 
            append(Strings.get(43), null);
        }

        append(Strings.get(365), null);
        append(Strings.get(368), null);
        append(optionsItem, null);
    }

    /**
     * Shows the refresh command each time a screen change is reported.
     */
    public final void onScreenChanged(ScreenCommandHandler view,
            Displayable screen) {
        view.showCommand(MainCommands.REFRESH_ACTION);
    }

    public final void onCommand(CommandSpec action, Displayable screen) {
        // On the cancel action the session is restarted if key 160 is true, and log entries are
        // submitted when the network is open and logging is active. Key 161 is then set and the
        // startup worker started. Any action from the panel removes it and ends handling.
        if(screen == pendingAlert) {
            if(action == MainCommands.CANCEL_ACTION) {
                if(Settings.isTrue((short) 160)) {
                    SessionManager.getInstance().close();
                    SessionManager.getInstance().connect();
                }
                if(ConnectionManager.isNetworkOpen() && LogManager.isActive()) {
                    LogManager.getInstance().submitEntries(false);
                }               
                Settings.set((short) 161, Settings.TRUE_TEXT);
                AppStartupTask.startWorker();
                ScreenManager.getInstance().remove(pendingAlert);
            }
            ScreenManager.getInstance().remove(pendingAlert);
            return;
        }
        if(screen == this) {
            // The sub-lists are reloaded from Settings whenever the main list gets a command.
            // Ticks left unconfirmed in a sub-list are therefore replaced by stored values before
            // it is shown again.
            displayOptions.setSelectedIndex(0,
                    Settings.isTrue((short) 129));
            displayOptions.setSelectedIndex(1,
                    Settings.isTrue((short) 130));
            displayOptions.setSelectedIndex(2,
                    Settings.isTrue((short) 121));

            typeOptions.setSelectedIndex(0,
                    Settings.isTrue((short) 126));
            typeOptions.setSelectedIndex(1,
                    Settings.isTrue((short) 125));
            typeOptions.setSelectedIndex(2,
                    Settings.isTrue((short) 127));

            if(PrivateStorageCleaner.isFeatureEnabled()) { 
                // When key 166 has no stored string, offline follows key 160; otherwise offline is
                // the inverse of 166. For example, with 166 stored and not true, offline is true
                // whatever 160 holds.
                boolean offline = false;
                if(null == Settings.getString((short) 166)) {
                    offline = Settings.isTrue((short) 160);
                }
                else {
                    offline = (!Settings.isTrue((short) 166));
                }
                
                // Exactly one of the two mode entries ends up selected.
                modeOptions.setSelectedIndex(0, offline);
                modeOptions.setSelectedIndex(1, (!offline));
            }
            
            String item = getString(getSelectedIndex());
            // The SPACER action opens the screen matching the selected entry's text, passing this
            // class as its listener, so that screen's commands come back here.
            if(action == CommandSpec.SPACER) {
                if(item.equals(Strings.get(365))) {
                    ScreenManager.getInstance().pushScreen(displayOptions,
                            this);
                    return;
                }
                else if(item.equals(optionsItem)) {
                    pendingAlert = ScreenDialog.showResourcePanel(
                            Strings.get(86),
                            ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION,
                            this);

                    return;
                }
                else {
                    if(item.equals(Strings.get(368))) {
                        ScreenManager.getInstance()
                                .pushScreen(typeOptions, this);

                        return;
                    }
                    else if(item.equals(Strings.get(43))) {
                        ScreenManager.getInstance()
                        .pushScreen(modeOptions, this);
                        
                        return;
                    }
                }
            }
            else if(action == MainCommands.REFRESH_ACTION) {
                
                // The session is reconnected, resumed and refreshed only when key 160 is true.
                // ChannelManager is stopped whenever the mode changed. Settings are saved and the
                // main list removed on every refresh, changed or not.
                if(modeChanged) {                    
                    boolean connected = false;
                    if(Settings.isTrue((short) 160)) {
                        SessionManager.getInstance().connect();
                        SessionManager.getInstance().getSession().resume();
                        SessionManager.getInstance().refresh();
                        connected = true;
                    }

                    if(LogManager.isActive()) {
                        // The event code depends on whether the reconnect above ran: 1231 when key
                        // 160 was true, 1230 otherwise.
                        int eventcode = connected ? 1231
                                : 1230;

                        EventLog entry = LogManager.getInstance()
                                .getEntry(null, false);

                        // getEntry may return null, and then no event is stored.
                        if(null != entry) {
                            entry.addEntry((short) eventcode, null, null, null);
                            LogManager.getInstance().storeEntry(entry, false);
                        }
                    }
                    
                    ChannelManager.getInstance().stop();                    
                }
                Settings.save();
                ScreenManager.getInstance().remove(this);
            }
        }
        else if(screen == displayOptions) {
            if(action == MainCommands.REFRESH_ACTION) {
                // Each item's text maps to one setting key. Checked items write TRUE_TEXT and
                // unchecked items FALSE_TEXT, so every matched key is rewritten, not only the
                // changed ones.
                for(int i = 0; i < displayOptions.size(); i++) {
                    String item = displayOptions.getString(i);
                    boolean selected = displayOptions.isSelected(i);
                    final String isDisplay = selected ? Settings.TRUE_TEXT
                            : Settings.FALSE_TEXT;

                    if(item.equals(Strings.get(372))) {
                        Settings.set((short) 129, isDisplay);
                    }
                    else if(item.equals(Strings.get(207))) {
                        Settings.set((short) 130, isDisplay);
                    }
                    else if(item.equals(Strings.get(367))) {
                        Settings.set((short) 121, isDisplay);
                    }
                }
                Settings.save();
                ScreenManager.getInstance().remove(displayOptions);
                
                return;
            }
        }
        else if(screen == modeOptions) { 
            // Index 0 is the offline choice: it sets key 160 true and key 166 false. The other
            // choice sets them the other way round and closes the session in the background. The
            // two keys are always written as opposites here, which matches how onCommand derives
            // offline above.
            if(action == CommandSpec.SPACER) {
                modeChanged = true;
                boolean offline = modeOptions.getSelectedIndex() == 0;
                
                if(offline) {
                    Settings.set((short) 160, Settings.TRUE_TEXT);                    
                    Settings.set((short) 166, Settings.FALSE_TEXT);    
                    
                    ScreenDialog.showAlert(Strings.get(41));
                }
                else {
                    Settings.set((short) 160, Settings.FALSE_TEXT);
                    Settings.set((short) 166, Settings.TRUE_TEXT);

                    SessionManager.getInstance().closeInBackground();                  
                    ScreenDialog.showAlert(Strings.get(39));                    
                }
            }
            // Saving and removal happen for any command from the mode list, not only for a
            // selection.
            Settings.save();
            ScreenManager.getInstance().remove(modeOptions);
            
            return;
        }
        else if(screen == typeOptions) {
            if(action == MainCommands.REFRESH_ACTION) {
                // Uses the same per-item mapping as the display list, writing TRUE_TEXT or
                // FALSE_TEXT for each matched item's key.
                for(int i = 0; i < typeOptions.size(); i++) {
                    String item = typeOptions.getString(i);
                    boolean selected = typeOptions.isSelected(i);
                    final String isDisplay = selected ? Settings.TRUE_TEXT
                            : Settings.FALSE_TEXT;

                    if(item.equals(Strings.get(369))) {
                        Settings.set((short) 126, isDisplay);
                    }
                    else if(item.equals(Strings.get(370))) {
                        Settings.set((short) 125, isDisplay);
                    }
                    else if(item.equals(Strings.get(207))) {
                        Settings.set((short) 130, isDisplay);
                    }
                    else if(item.equals(Strings.get(371))) {
                        Settings.set((short) 127, isDisplay);
                    }
                }
                Settings.save();
                ScreenManager.getInstance().remove(typeOptions);
            }
        }
    }

    /**
     * Key events are ignored on every screen.
     */
    public final void onKey(short keyCode, Displayable screen) {
    }
}
