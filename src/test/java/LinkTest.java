import javax.microedition.lcdui.Command;
import org.junit.Test;

/** A link the program is started with (scheme-uri), to an id the server doesn't hold. */
public class LinkTest {
    /** The server reports the id missing: the link ends in the program's error dialog, not its progress. */
    @Test
    public void linkToAMissingIdEndsInAnError() throws Exception {
        System.setProperty("scheme-uri", "ncd3:///demo/no-such-id");
        Phone phone = Phone.start();
        phone.answerStart();
        phone.press(phone.waitFor("TitledScreen", "Demo catalog"), Command.OK);
        phone.waitFor("TitledScreen", "#354");
    }
}
