import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/** A form the server asks for (its query): the Club folder's sign-up form, asked when it opens. */
public class FormsTest {
    private static Phone phone;
    private static Displayable welcome;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.answerStart();
        welcome = phone.waitFor("TitledScreen");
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
        Phone.key(phone.toFolder("club"), Canvas.FIRE);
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
        phone.root();
        ItemScreen screen = ChannelManager.getInstance().getRoot();
        assertEquals(null, screen.getSecondarySelected());
        assertEquals("", answers());

        Phone.key(phone.toFolder("club"), Canvas.FIRE);
        form = (Form) phone.waitFor("InteractionForm");
        phone.press(form, Command.OK);
        phone.press(phone.waitFor("TitledScreen"), Command.OK);
        assertSame(form, phone.waitFor("InteractionForm"));
        ((TextField) form.get(0)).setString("Ann");
        phone.press(form, Command.OK);
        phone.root();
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
