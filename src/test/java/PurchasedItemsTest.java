import static org.junit.Assert.assertEquals;

import com.nokia.mid.impl.jms.core.Launcher;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The purchased-items screen: empty at first, then it lists a bought item with its purchase
 * details, and deletes it on request; a saved image is opened in the phone's viewer.
 */
public class PurchasedItemsTest {

    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startWithFolders().toRoot();
    }

    @Test
    public void boughtItemIsListedWithItsDetailsAndDeleted() throws Exception {
        // the menu entry's action (CodedRecord.isEnabled); nothing is bought yet
        MainCommands.handleKey((short) 0);
        assertEquals(1, commandCount(null));
        phone.press(phone.current(), "#104");

        // a free image saved, then a priced suite bought
        phone.press(InstallTest.openFolder(phone, 1), "#78");
        phone.press(phone.waitFor("AlertScreen", "#237 Blue Dot"), Command.SCREEN);
        phone.press(phone.waitFor("AlertScreen", "#238 blue-dot.png"), Command.OK);
        phone.press(phone.waitFor("AlertScreen", "#107"), Command.OK);
        phone.server.markPaid("hello-plus");
        phone.press(BuyTest.details(phone, "apps", "hello-plus"), "#78");
        phone.press(phone.waitFor("AlertScreen", "#237 Hello Plus"), Command.SCREEN);
        phone.waitFor("FileBrowser");

        MainCommands.handleKey((short) 0);
        TrackDetailScreen purchases = (TrackDetailScreen) phone.waitFor("TrackDetailScreen");
        // SHARE, RATE and DETAILS carry the same label here, so the listener gets the spec itself
        purchases.onCommand(MainCommands.SHARE_ACTION, purchases);
        Form form = (Form) phone.waitFor("javax.microedition.lcdui.Form");
        assertEquals("#152", form.getTitle());
        assertEquals("0.99 EUR", ((StringItem) form.get(1)).getText());
        phone.press(form, "#104");

        purchases.onCommand(MainCommands.DETAILS_ACTION, purchases);
        phone.press(phone.waitFor("AlertScreen", "#195 Hello Plus"), Command.SCREEN);
        phone.press(phone.waitFor("AlertScreen", "#93 Hello Plus"), Command.OK);
        // the saved image is left, and "#439" hands its file to the phone's viewer
        phone.press(phone.waitFor("TrackDetailScreen", "#439"), "#439");
        assertEquals("root1\\blue-dot.png", Launcher.getLastContent());
    }

    /** The number of commands of the purchased-items screen shown after the given one. */
    private static int commandCount(Displayable before) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Displayable d = phone.current();
        for (int i = 0; i < 50 && (d == before || !(d instanceof TrackDetailScreen) || ((java.util.Vector) m.invoke(d)).size() == 0); i++) {
            Thread.sleep(100);
            d = phone.current();
        }
        return ((java.util.Vector) m.invoke(d)).size();
    }
}
