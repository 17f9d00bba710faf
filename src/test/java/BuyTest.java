import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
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
        phone = Phone.startWithFolders().toRoot();
    }

    @Test
    public void paidItemIsBoughtFromItsDetailsAndDownloaded() throws Exception {
        phone.server.markPaid("hello-plus");
        phone.press(details(phone, "apps", "hello-plus"), "#78");
        // the first answer's details, confirmed by the user, then the processed purchase
        phone.press(phone.waitFor("AlertScreen", "#237 Hello Plus, 0.99 EUR, Stand-in billing"), Command.SCREEN);
        phone.waitFor("FileBrowser");
        assertTrue(PurchaseCache.load(new ItemKey("d.hello-plus", "demo", null)).isConfirmed());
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
        phone.press(phone.waitFor("SceneCanvas", "#419"), "#419");
        return phone.waitFor("DetailsView");
    }

    private static void key(Canvas canvas, int action) throws Exception {
        Phone.key(canvas, action);
        Thread.sleep(300);
    }
}
