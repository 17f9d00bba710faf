import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A form the server asks for (its query): the Club folder's sign-up form, asked when it opens. */
public class FormsTest {
    private static Phone phone;
    private static Displayable welcome;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.press(phone.waitFor("AboutForm"), Command.OK);
        phone.press(phone.waitFor("TitledScreen"), Command.OK);
        phone.press(phone.waitFor("AlertScreen"), Command.SCREEN);
        welcome = phone.waitFor("TitledScreen");
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /** Waits for the root channel list, answering the server's welcome message on the way. */
    static SceneCanvas root() throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = phone.current();
            if (d != null && d.getClass().getName().equals("TitledScreen")) {
                phone.press(d, Command.OK);
            } else if (d instanceof SceneCanvas && "Demo catalog".equals(d.getTitle())) {
                return (SceneCanvas) d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no root list; the screen is " + phone.current());
    }

    /** Moves the root list to the folder and opens it. */
    static void open(String id) throws Exception {
        SceneCanvas root = root();
        ItemScreen screen = ChannelManager.getInstance().getRoot();
        for (int i = 0; i < 10 && !id.equals(screen.getSecondaryItem().getId()); i++) {
            root.keyPressed(root.getKeyCode(Canvas.RIGHT));
        }
        root.keyPressed(root.getKeyCode(Canvas.FIRE));
    }

    private static String answers() {
        StringBuilder b = new StringBuilder();
        for (String body : phone.server.received()) {
            if (body.indexOf("queryResponse") >= 0) {
                b.append(body);
            }
        }
        return b.toString();
    }

    /** The server's welcome message (a message of its first answer) is shown, titled as it says. */
    @Test
    public void welcomeMessageIsShown() {
        assertEquals("Demo catalog", welcome.getTitle());
    }

    /**
     * Cancelling the required form leaves the folder shut and answers nothing; opening it again
     * asks again, an empty required field is refused, and the answer goes to the server.
     */
    @Test
    public void signUpFormIsAnsweredToTheServer() throws Exception {
        open("club");
        Form form = (Form) phone.waitFor("InteractionForm");
        assertEquals("Club sign-up", form.getTitle());
        TextField nick = (TextField) form.get(0);
        assertTrue(nick.getLabel(), nick.getLabel().startsWith("Nickname"));
        phone.press(form, Command.CANCEL);
        // the opening ends refused: its notices
        phone.press(phone.waitFor("AlertScreen"), Command.OK);
        for (int i = 0; i < 20 && !(phone.current() instanceof SceneCanvas); i++) {
            if (phone.current() instanceof AlertScreen) {
                phone.press(phone.current(), Command.OK);
            }
            Thread.sleep(100);
        }
        root();
        ItemScreen screen = ChannelManager.getInstance().getRoot();
        assertEquals(null, screen.getSecondarySelected());
        assertEquals("", answers());

        open("club");
        form = (Form) phone.waitFor("InteractionForm");
        phone.press(form, Command.OK);
        phone.press(phone.waitFor("TitledScreen"), Command.OK);
        assertSame(form, phone.waitFor("InteractionForm"));
        ((TextField) form.get(0)).setString("Ann");
        phone.press(form, Command.OK);
        root();
        for (int i = 0; i < 100 && answers().length() == 0; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 50 && screen.getSecondarySelected() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("badge", screen.getSecondarySelected().getId());
        String answer = answers();
        assertTrue(answer, answer.indexOf("<queryResponse namespace=\"demo\" id=\"signup\">"
                + "<bp:response id=\"nick\"><bp:value>Ann</bp:value></bp:response></queryResponse>") >= 0);
        assertEquals(answer, answer.indexOf("<queryResponse"), answer.lastIndexOf("<queryResponse"));
    }
}
