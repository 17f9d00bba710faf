import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text message of a send-SMS action to its number. When the action has labelled
 * parameters, a form asks for their values first; they are appended to the message in the order
 * of their keys, each after a space.
 */
final class Submitter extends Form implements ScreenListener, Runnable {

    private final AccountInfo action;

    /** One text field for each parameter, in key order. */
    private final Vector fields = new Vector(2);

    private String text;

    Submitter(AccountInfo action) {
        super(action.getTitle());
        this.action = action;
        Hashtable labels = action.getProperties();
        if (labels != null) {
            Vector keys = new Vector(labels.size());
            Enumeration e = labels.keys();
            while (e.hasMoreElements()) {
                Integer key = (Integer) e.nextElement();
                int i = 0;
                while (i < keys.size() && ((Integer) keys.elementAt(i)).intValue() < key.intValue()) {
                    i++;
                }
                keys.insertElementAt(key, i);
            }
            for (int i = 0; i < keys.size(); i++) {
                TextField field = new TextField((String) labels.get(keys.elementAt(i)), null, 100, TextField.ANY);
                this.fields.addElement(field);
                append(field);
            }
        }
    }

    /**
     * Sends at once, or shows the parameter form first.
     */
    public final void submit() {
        if (this.fields.isEmpty()) {
            send();
        } else {
            ScreenManager.getInstance().pushScreen(this, this);
        }
    }

    private void send() {
        StringBuffer message = new StringBuffer();
        if (this.action.getSecret() != null) {
            message.append(this.action.getSecret());
        }
        for (int i = 0; i < this.fields.size(); i++) {
            message.append(' ').append(((TextField) this.fields.elementAt(i)).getString().trim());
        }
        this.text = message.toString();
        new Thread(this).start();
    }

    /**
     * Sending blocks, so it runs on its own thread.
     */
    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + this.action.getAlias());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.text);
            connection.send(message);
        } catch (Exception e) {
            ScreenDialog.showError(Strings.get(147));
        } finally {
            StreamUtils.closeQuietly(connection);
        }
    }

    public final void onScreenChanged(ScreenCommandHandler commands, Displayable displayable) {
        commands.showCommand(MainCommands.OPTIONS_ACTION);
        commands.showCommand(MainCommands.SEARCH_ACTION);
    }

    /**
     * OPTIONS sends with the values entered, SEARCH cancels; both close the form.
     */
    public final void onCommand(CommandSpec command, Displayable displayable) {
        if (command == MainCommands.OPTIONS_ACTION) {
            ScreenManager.getInstance().remove(this);
            send();
        } else if (command == MainCommands.SEARCH_ACTION) {
            ScreenManager.getInstance().remove(this);
        }
    }

    public final void onKey(short key, Displayable displayable) {
    }
}
