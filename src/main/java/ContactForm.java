/*
 * Shows one contact's details as a form: the name, an optional heading, the description and the
 * phone number, each appended only when present. The phone number is a hyperlink item whose
 * default command asks the platform to dial it through a tel: request. When that request reports
 * true, a confirm/cancel dialog opens with this form as its listener. As a screen listener, the
 * form offers a refresh command that removes it, and the dialog's answers either relaunch the
 * startup task or just close the dialog.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Contact information form.
 * 
 * 
 */
public final class ContactForm
        extends Form
        implements ScreenListener, ItemCommandListener {
    /**
     * Call command
     */
    private final Command callCommand = new Command(
            Strings.get(91), Command.ITEM, 2);

    private AdConfig contact;

    /**
     * Phone item
     */
    private StringItem phoneItem;

    /**
     * Dialog.
     */
    private Alert2 dialog;

    /**
     * Creates a new <code>ContactForm</code> instance.
     * @param title
     *      screen title.
     * @param adContact
     *      contact information.
     */
    public ContactForm(final String title, AdConfig adContact) {
        super(title);

        this.contact = null;
        this.phoneItem = null;
        this.dialog = null;

        // A null contact fails here, after the Form itself is built but before any item is
        // appended.
        if (adContact == null) {
            throw new IllegalArgumentException();
        }

        this.contact = adContact;

        // append contact information
        boolean appended = true;

        // the name comes first; without a name, a heading precedes
        // description and phone
        StringItem item;

        if (this.contact.getName() != null) {
            item = new StringItem(
                    null,
                    this.contact.getName());
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            append(new Spacer(this.getWidth(), 5));
            // Clearing the flag suppresses the heading below, so the heading appears only when no
            // name was shown.
            appended = false;
        }

        // Encoder.isEmpty is used here, while the blocks below test only for null, so an empty
        // description still gets its own item.
        if (appended &&
                !Encoder.isEmpty(this.contact.getDescription()) &&
                !Encoder.isEmpty(this.contact.getPhone())) {
            append(Strings.get(20));
            append(new Spacer(this.getWidth(), 5));
        }

        if (this.contact.getDescription() != null) {
            item = new StringItem(
                    null,
                    this.contact.getDescription());
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(item);
        }

        if (this.contact.getPhone() != null) {
            this.phoneItem = new StringItem(
                    Strings.get(19),
                    this.contact.getPhone(),
                    Item.HYPERLINK);
            this.phoneItem.setDefaultCommand(this.callCommand);
            // commandAction checks both the command and the item, so dialing starts only from this
            // phone item.
            this.phoneItem.setItemCommandListener(this);
            append(new Spacer(this.getWidth(), 5));
            append(this.phoneItem);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void commandAction(Command command, Item item) {
        if (command == this.callCommand && item == this.phoneItem) {
            try {
                // The stored number is used as is, e.g. a phone of 123 gives the request string
                // tel:123.
                String rawFrame = new StringBuffer().append(
                        "tel:").append(this.contact.getPhone()).toString();
                boolean suceeded = Settings.getMidlet().platformRequest(rawFrame);
                // The dialog appears only when platformRequest returns true; a false result or a
                // ConnectionNotFoundException leaves the form unchanged.
                if (suceeded) {
                    this.dialog = ScreenDialog.showResourcePanel(
                            Strings.get(90),
                            ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION,
                            this);
                }

            } catch (ConnectionNotFoundException conex) {
                // ignore
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onScreenChanged(ScreenCommandHandler parent, Displayable next) {
        if (next == this) {
            // The refresh command shown here is handled in onCommand, where it removes this form
            // rather than reloading it.
            parent.showCommand(MainCommands.REFRESH_ACTION);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onCommand(CommandSpec spec, Displayable next) {
        if (next == this) {
            if (spec == MainCommands.REFRESH_ACTION) {
                ScreenManager.getInstance().remove(this);
            }
        } else if (next == this.dialog) {
            if (spec == MainCommands.CANCEL_ACTION) {
                // Cancelling the call dialog relaunches the startup task with both flags false;
                // confirming only removes the dialog and leaves this form in place.
                AppStartupTask.launch(false, false);
            } else if (spec == MainCommands.CONFIRM_ACTION) {
                ScreenManager.getInstance().remove(this.dialog);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onKey(short key, Displayable next) {
        // nop
    }
}
