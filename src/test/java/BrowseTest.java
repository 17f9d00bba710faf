import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.junit.BeforeClass;
import org.junit.Test;

/** Browsing the catalog's channels and folders, item details, recent items and managing channels. */
public class BrowseTest {
    private static Phone phone;
    private static ItemScreen root;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start().toRoot();
        root = ChannelManager.getInstance().getRoot();
    }

    /** The select key opens the chosen channel's folder; Close goes back to the root list. */
    @Test
    public void openAFolderAndGoBack() throws Exception {
        openApplications(false);
        assertEquals("[Hello MIDlet, Hello Plus, Pocket Clock]", StartTest.rows(root));
        phone.press(root.getDisplay(), "#104");
        page("Demo catalog");
        assertTrue(StartTest.rows(root).startsWith("[Applications, Images, Search"));
    }

    /**
     * Opened with Info, the details of the selected item show its name and its description, which
     * holds an entity.
     */
    @Test
    public void itemDetails() throws Exception {
        openApplications(true);
        phone.press(root.getDisplay(), "#419");
        Displayable details = phone.waitFor("DetailsView");
        String texts = texts(((DetailsView) details).getRootContainer());
        assertTrue(texts, texts.indexOf("Hello MIDlet") >= 0 && texts.indexOf("A tiny MIDlet suite that starts & ends.") >= 0);
        phone.press(details, "#104");
        page("Applications");
        phone.press(root.getDisplay(), "#104");
        page("Demo catalog");
    }

    /**
     * An item added to the recent items shows in the recent items list (menu entry code 2), and
     * can be removed from it there.
     */
    @Test
    public void recentItems() throws Exception {
        openApplications(false);
        phone.press(root.getDisplay(), "#194");
        phone.press(phone.alert("#285 Hello MIDlet"), Command.OK);
        page("Applications");
        phone.press(root.getDisplay(), "#104");
        page("Demo catalog");
        MainCommands.handleKey((short) 2);
        Displayable recents = phone.waitFor("SceneCanvas");
        for (int i = 0; i < 50 && recents == root.getDisplay(); i++) {
            Thread.sleep(100);
            recents = phone.current();
        }
        ItemScreen screen = (ItemScreen) ((ScreenCommandHandler) listener(recents)).getListener();
        assertTrue(screen instanceof RecentItemsScreen);
        assertEquals("[Hello MIDlet]", StartTest.rows(screen));
        phone.press(recents, "#419");
        phone.press(phone.alert("#195 Hello MIDlet"), "#440");
        phone.press(phone.alert("#93 Hello MIDlet"), Command.OK);
        assertEquals("[]", StartTest.rows(screen));
        phone.press(recents, "#104");
        page("Demo catalog");
    }

    /**
     * The channel list shows the server's services (its services root, opened from the home's
     * last tab) and a channel added by its address (#289).
     * Hide, select all and none change it, and the home's search over the services ("#328" on a
     * folder row, shown as rows in the list style the server's configuration can set) follows:
     * nothing to search while all are hidden; then an empty query is refused, a word finds the
     * items that hold it and one that nothing holds finds none. The added channel can be removed.
     */
    @Test
    public void manageChannels() throws Exception {
        assertTrue(StartTest.rows(root), StartTest.rows(root).endsWith("Club, Channels]"));
        SceneCanvas canvas = root.getDisplay();
        for (int i = 0; i < 4; i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        }
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        for (int i = 0; i < 100 && root.getSecondarySelected() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Featured channels", HistoryNavigator2.forPage(root.getSecondarySelected()).getTitle());
        phone.press(phone.root(), "#277");
        List channels = (List) phone.waitFor("ChannelListScreen");
        phone.press(channels, "#33");
        TextBox address = (TextBox) phone.waitFor("javax.microedition.lcdui.TextBox");
        address.setString("ncd3:///demo/images");
        phone.press(address, Command.OK);
        phone.press(phone.alert("#92 Images"), Command.OK);
        phone.waitFor("ChannelListScreen");
        assertEquals("[#276 Applications, Featured channels, #276 Images, Featured channels, #276 Images, #289]",
                java.util.Arrays.asList(Phone.rows(channels)).toString());
        phone.press(channels, "#91");
        assertTrue(Phone.command(channels, "#91") == null && Phone.command(channels, "#402") != null);
        phone.press(channels, "#374");
        assertTrue(Phone.command(channels, "#374") == null && Phone.command(channels, "#242") != null);
        phone.press(channels, "#104");
        style("listUI");
        phone.press(phone.root(), "#328");
        phone.press(phone.alert("#162"), Command.OK);
        phone.press(phone.root(), "#277");
        channels = (List) phone.waitFor("ChannelListScreen");
        phone.press(channels, "#242");
        assertTrue(Phone.command(channels, "#91") != null && Phone.command(channels, "#242") == null);
        phone.press(channels, "#104");
        phone.press(phone.root(), "#328");
        Form form = (Form) phone.waitFor("javax.microedition.lcdui.Form");
        assertEquals("Featured channels", ((ChoiceGroup) form.get(1)).getString(1));
        phone.press(form, "#375");
        phone.press(phone.alert("#330"), Command.OK);
        ((TextField) form.get(0)).setString("zzz");
        phone.press(form, "#375");
        phone.press(phone.alert("#341"), Command.OK);
        ((TextField) form.get(0)).setString("dot");
        phone.press(form, "#375");
        Displayable found = phone.waitFor("SceneCanvas", "#342");
        assertEquals("[Images]", StartTest.rows((ItemScreen) ((ScreenCommandHandler) listener(found)).getListener()));
        phone.press(found, "#104");
        phone.press(form, "#104");
        style("tabUI");
        phone.press(phone.root(), "#277");
        channels = (List) phone.waitFor("ChannelListScreen");
        channels.setSelectedIndex(2, true);
        phone.press(channels, "#418");
        phone.press(phone.alert("#94 Images"), "#440");
        phone.press(phone.alert("#93 Images"), Command.OK);
        phone.waitFor("ChannelListScreen");
        assertEquals(2, channels.size());
        phone.press(channels, "#104");
        page("Demo catalog");
    }

    /** The home node can't be added, and an address the server doesn't know adds nothing. */
    @Test
    public void addressesThatNameNoChannelAreRefused() throws Exception {
        phone.press(root.getDisplay(), "#277");
        List channels = (List) phone.waitFor("ChannelListScreen");
        int listed = channels.size();
        phone.press(channels, "#33");
        TextBox address = (TextBox) phone.waitFor("javax.microedition.lcdui.TextBox");
        address.setString("ncd3:///demo/root");
        phone.press(address, Command.OK);
        phone.press(phone.alert("#164"), Command.OK);
        address.setString("ncd3:///demo/nothing");
        phone.press(phone.waitFor("javax.microedition.lcdui.TextBox"), Command.OK);
        phone.press(phone.alert("#286"), Command.OK);
        phone.waitFor("ChannelListScreen");
        assertEquals(listed, channels.size());
        phone.press(channels, "#104");
        page("Demo catalog");
    }

    /**
     * Club names its contact: with its Lounge folder selected, "#17" shows the contact's form,
     * whose call command asks the host to call the number.
     */
    @Test
    public void folderContactIsShownAndCalled() throws Exception {
        final StringBuffer asked = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                asked.append(text);
            }
        });
        openClubLounge(false);
        phone.press(root.getDisplay(), "#17 Club");
        ContactForm contact = (ContactForm) phone.waitFor("ContactForm");
        StringItem number = (StringItem) contact.get(contact.size() - 1);
        assertEquals("+15550100", number.getText());
        Field call = ContactForm.class.getDeclaredField("callCommand");
        call.setAccessible(true);
        contact.commandAction((Command) call.get(contact), number);
        for (int i = 0; i < 50 && asked.indexOf("tel:+15550100") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(asked.toString(), asked.indexOf("tel:+15550100") >= 0);
        phone.press(contact, "#104");
        phone.toFolder("apps");
    }

    /** Club's Lounge asks for login: a blank password is refused, the data file's credentials open it. */
    @Test
    public void guardedFolderOpensAfterLogin() throws Exception {
        openClubLounge(true);
        Form login = (Form) phone.waitFor("AuthForm");
        ((TextField) login.get(1)).setString("member");
        phone.press(login, "#426");
        phone.press(phone.waitFor("TitledScreen", "#254"), Command.OK);
        ((TextField) login.get(2)).setString("club-pass");
        phone.press(phone.waitFor("AuthForm"), "#426");
        for (int i = 0; i < 100 && !"pin".equals(root.getSecondarySelected() == null ? null : root.getSecondarySelected().getId()); i++) {
            Thread.sleep(100);
        }
        assertEquals("pin", root.getSecondarySelected().getId());
        phone.press(root.getDisplay(), "#104");
        page("Demo catalog");
        phone.toFolder("apps");
    }

    /** Opens Club in the root list (answering its sign-up form) and selects its Lounge folder; open opens that. */
    private static void openClubLounge(boolean open) throws Exception {
        phone.toFolder("club");
        if (root.getSecondarySelected() == null) {
            // not loaded yet: loading it asks its sign-up form
            Phone.key(root.getDisplay(), Canvas.FIRE);
            Form form = (Form) phone.waitFor("InteractionForm");
            ((TextField) form.get(0)).setString("Ann");
            phone.press(form, Command.OK);
        }
        phone.waitFor("SceneCanvas", "#17 Club");
        Phone.key(root.getDisplay(), Canvas.DOWN);
        if (open) {
            Phone.key(root.getDisplay(), Canvas.FIRE);
        }
    }

    /**
     * From the root list: the select key (or the Info command, with byCommand) loads the
     * Applications channel, then opens it.
     */
    private static void openApplications(boolean byCommand) throws Exception {
        SceneCanvas canvas = root.getDisplay();
        for (int step = 0; step < 2; step++) {
            if (byCommand) {
                phone.press(canvas, "#375");
            } else {
                canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            }
            for (int i = 0; i < 100 && step == 0 && root.getSecondarySelected() == null; i++) {
                Thread.sleep(100);
            }
        }
        page("Applications");
    }

    /** Waits for the root screen to be shown on the page with the given title. */
    private static void page(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (phone.current() == root.getDisplay() && title.equals(root.getDisplay().getTitle())) {
                return;
            }
            Thread.sleep(100);
        }
        Displayable d = phone.current();
        throw new AssertionError("no page " + title + "; the screen is " + d + " " + d.getTitle()
                + (d instanceof Alert ? ((Alert) d).getString() : ""));
    }

    /**
     * Lays the root screen out in the style of setting 132, on the event thread: the host reads a
     * screen's commands there when it is shown, and a change from another thread at that moment
     * kills the thread.
     */
    private static void style(String name) throws Exception {
        Settings.set((short) 132, name);
        final boolean[] done = {false};
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                ChannelManager.getInstance().applyStyle();
                done[0] = true;
            }
        });
        for (int i = 0; i < 50 && !done[0]; i++) {
            Thread.sleep(100);
        }
    }

    private static Object listener(Displayable d) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** The texts a group of widgets shows. */
    private static String texts(ComponentGroup group) throws Exception {
        StringBuffer b = new StringBuffer();
        Field text = TextBlockItem.class.getDeclaredField("text");
        text.setAccessible(true);
        for (Enumeration e = group.getChildren(); e.hasMoreElements();) {
            Object w = e.nextElement();
            if (w instanceof TextBlockItem) {
                b.append(text.get(w)).append('|');
            } else if (w instanceof ComponentGroup) {
                b.append(texts((ComponentGroup) w));
            }
        }
        return b.toString();
    }
}
