/*
 * Attaches itself as the CommandListener of one Displayable and relays its commands, visibility
 * changes and, for polled lists, selection changes to a ScreenListener. Commands are rebuilt in
 * rounds: notifySelected lets the listener call showCommand or setSelectCommand, then removes
 * whatever it did not declare again. A poll thread started by enablePolling or onShow calls
 * notifySelected when the list selection moves; commandAction and the poll loop both lock
 * ScreenManager.instanceObject().
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Routes the commands and list selection changes of a screen to its
 * ScreenListener.
 */
public final class ScreenCommandHandler implements Runnable, CommandListener {
    private Displayable screen;
    private ScreenListener listener;
    /**
     * Commands on screen after the last round, keyed by CommandSpec; commandAction looks Commands
     * up here.
     */
    private Hashtable pendingCommands = new Hashtable();
    /**
     * Commands declared during the current round; this table becomes pendingCommands when the
     * round ends.
     */
    private Hashtable activeCommands = new Hashtable();
    private boolean dispatching = false;
    private boolean pollingEnabled = false;
    private Thread pollThread = null;
    /**
     * Passed to the listener and compared with ScreenManager's current screen; setListener can
     * change it, unlike screen.
     */
    private Displayable owner;

    ScreenCommandHandler(Displayable mOwner, ScreenListener mListener) {
        screen = owner = mOwner;
        listener = mListener;
        mOwner.setCommandListener(this);
    }

    final void setListener(ScreenListener mListener, Displayable mOwner) {
        listener = mListener;
        owner = mOwner;
    }

    public final Displayable getScreen() {
        return screen;
    }

    public final ScreenListener getListener() {
        return listener;
    }

    /**
     * Throws outside a notifySelected round. A Command already on screen is reused rather than
     * added again, so a spec shown in consecutive rounds keeps the same Command.
     */
    public final void showCommand(CommandSpec commandSpec) {
        if (!dispatching) {
            throw new IllegalStateException();
        }
        if (!activeCommands.containsKey(commandSpec)) {
            Command list;
            if ((list = (Command) pendingCommands.get(commandSpec)) == null) {
                list = commandSpec.toCommand();
                screen.addCommand(list);
            }
            activeCommands.put(commandSpec, list);
        }
        pendingCommands.remove(commandSpec);
    }

    /**
     * Works only on a List and at most once per spec per round; a spec already active this round
     * throws, but only after the select command has been set.
     */
    public final void setSelectCommand(CommandSpec commandSpec) {
        if (!(screen instanceof List)) {
            throw new IllegalStateException();
        }
        Command commandSpec2;
        if ((commandSpec2 = (Command) pendingCommands.get(commandSpec)) == null) {
            commandSpec2 = commandSpec.toCommand();
        }
        ((List) screen).setSelectCommand(commandSpec2);
        if (activeCommands.put(commandSpec,
                commandSpec2) != null) {
            throw new IllegalStateException();
        }
        pendingCommands.remove(commandSpec);
    }

    public final void commandAction(Command command, Displayable displayable) {
        synchronized (ScreenManager.instanceObject()) {
            // A dismissed alert or a null command removes owner from ScreenManager first; a
            // NullPointerException there is ignored.
            if ((command == Alert.DISMISS_COMMAND) || (command == null)) {
                try {
                    ScreenManager.getInstance().remove(owner);
                } catch (NullPointerException ex) {
                }
            }
            ScreenManager.getInstance().flush();
            if (((listener == null) || (command == null)) || (displayable != screen)) {
            	// nothing to deliver
            } else if (ScreenManager.getInstance().getCurrent() != owner) {
            	// not the current screen: ignored
            } else if (command == List.SELECT_COMMAND) {
                listener.onCommand(CommandSpec.SPACER, owner);
            } else {
                // The first pending spec whose Command equals the received one gets onCommand; an
                // unknown Command is dropped.
                Enumeration enumeration = pendingCommands.keys();
                do {
                    if (!enumeration.hasMoreElements()) {
                        return;
                    }
                    CommandSpec commandSpec = (CommandSpec) enumeration.nextElement();
                    if (command.equals(pendingCommands.get(commandSpec))) {
                        listener.onCommand(commandSpec, owner);
                        return;
                    }
                } while (true);
            }
        }
    }

    /**
     * dispatching is reset and unused commands are removed even if the listener throws.
     */
    final void notifySelected() {
        dispatching = true;
        try {
            if (listener != null) {
                listener.onScreenChanged(this, screen);
            }
        } finally {
            removeAllCommands();
            dispatching = false;
        }
    }

    /**
     * Anything still pending was not declared again this round, so it leaves the screen; the
     * declared set then becomes the pending set.
     */
    private void removeAllCommands() {
        Enumeration commands = pendingCommands.elements();
        while (commands.hasMoreElements()) {
            Command nextElement = (Command) commands.nextElement();
            screen.removeCommand(nextElement);
        }
        pendingCommands = activeCommands;
        activeCommands = new Hashtable();
    }

    final void onShow() {
        startPollThread();
        if (listener != null) {
            listener.onKey((short) 0, owner);
        }
    }

    final void onHide() {
        // Clearing pollThread makes the running poll loop return at its next check; onShow starts
        // a new one.
        pollThread = null;
        if (listener != null) {
            listener.onKey((short) 1, owner);
        }
    }

    final void onDismiss() {
        pollThread = null;
        removeAllCommands();
        if (listener != null) {
            listener.onKey((short) 2, owner);
        }
    }

    public final void enablePolling() {
        if (!(screen instanceof List)) {
            throw new IllegalStateException();
        }
        pollingEnabled = true;
        startPollThread();
    }

    private void startPollThread() {
        if (pollingEnabled && (pollThread == null)) {
            pollThread = new Thread(this);
            pollThread.start();
        }
    }

    public final void run() {
        // i starts at -1, so each new thread reports the first valid selection once; for example,
        // moving from 0 to 2 notifies once, and staying on 2 notifies no more.
        int i = -1;
        while (true) {
            synchronized (ScreenManager.instanceObject()) {
                if (pollThread != Thread.currentThread()) {
                    return;
                }
                int selectedIndex = ((List) screen).getSelectedIndex();
                if ((i != selectedIndex) && (selectedIndex != -1)) {
                    i = selectedIndex;
                    notifySelected();
                }
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {
            }
        }
    }
}
