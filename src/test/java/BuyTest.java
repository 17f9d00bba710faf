import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Buying from an item's details: the option and payment method are fetched, the server's first
 * answer is confirmed by the user, the paid purchase is processed and its content downloaded.
 */
public class BuyTest {

    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startWithFolders();
        toRoot(phone);
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    @Test
    public void paidItemIsBoughtFromItsDetailsAndDownloaded() throws Exception {
        phone.server.markPaid("hello-plus");
        phone.press(details(phone, "apps", "hello-plus"), "#78");
        // the first answer's details, confirmed by the user, then the processed purchase
        phone.press(waitFor(phone, "AlertScreen", "#237 Hello Plus, 0.99 EUR, Stand-in billing"), Command.SCREEN);
        phone.waitFor("FileBrowser");
        assertTrue(PurchaseCache.load(new ItemKey("d.hello-plus", "demo", null)).isConfirmed());
    }

    /** The start, up to the root view (the server's welcome is confirmed). */
    static void toRoot(Phone phone) throws Exception {
        phone.press(phone.waitFor("AboutForm"), Command.OK);
        phone.press(phone.waitFor("TitledScreen"), Command.OK);
        phone.press(phone.waitFor("AlertScreen"), Command.SCREEN);
        for (int stable = 0, i = 0; stable < 4 && i < 100; i++) {
            Thread.sleep(200);
            Displayable d = phone.current();
            if (d != null && d.getClass().getName().equals("TitledScreen")) {
                phone.press(d, Command.OK);
            }
            stable = d instanceof SceneCanvas && "Demo catalog".equals(d.getTitle()) ? stable + 1 : 0;
        }
    }

    /** From the root, the details of the item in the folder, chosen with the keys. */
    static Displayable details(Phone phone, String folder, String item) throws Exception {
        Canvas canvas = (Canvas) phone.waitFor("SceneCanvas");
        ItemScreen root = ChannelManager.getInstance().getRoot();
        for (int i = 0; i < 6 && !folder.equals(root.getSecondaryItem().getId()); i++) {
            key(canvas, Canvas.RIGHT);
        }
        if (root.getSecondarySelected() == null) {
            key(canvas, Canvas.FIRE);
        }
        for (int i = 0; i < 6 && !item.equals(root.getSecondarySelected().getId()); i++) {
            key(canvas, Canvas.DOWN);
        }
        phone.press(waitFor(phone, "SceneCanvas", "#419"), "#419");
        return phone.waitFor("DetailsView");
    }

    private static void key(Canvas canvas, int action) throws Exception {
        Method key = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        key.setAccessible(true);
        key.invoke(canvas, canvas.getKeyCode(action));
        Thread.sleep(300);
    }

    /** Waits for a screen of the class whose alert text starts with, or whose commands hold, text. */
    static Displayable waitFor(Phone phone, String className, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = phone.current();
            if (d != null && d.getClass().getName().equals(className) && shows(d, text)) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + className + " with " + text + "; the screen is " + phone.current());
    }

    private static boolean shows(Displayable d, String text) throws Exception {
        if (d instanceof Alert) {
            return ((Alert) d).getString() != null && ((Alert) d).getString().startsWith(text);
        }
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(text)) {
                return true;
            }
        }
        return false;
    }
}
