import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules a purchase rests on: the billing's unpaid answer refuses it, an option with several
 * payment methods lets the user choose, a declined confirmation ends it, and an outside payment
 * provider's purchase stops at the licence check, which nothing passes.
 */
public class BuyRulesTest {

    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startWithFolders().toRoot();
    }

    @Test
    public void unpaidItemIsRefused() throws Exception {
        phone.press(BuyTest.details(phone, "images", "gold-dot"), "#78");
        phone.press(phone.waitFor("AlertScreen", "#237 Gold Dot, 0.49 EUR, Stand-in billing"), Command.SCREEN);
        phone.press(phone.waitFor("AlertScreen", "#167"), Command.OK);
        phone.press(phone.waitFor("AlertScreen", "Payment required"), Command.OK);
        phone.press(phone.waitFor("DetailsView"), "#104");
        assertNull(PurchaseCache.load(new ItemKey("d.gold-dot", "demo", null)));
    }

    @Test
    public void paymentMethodIsChosenAndOutsideProviderStopsAtTheLicenceCheck() throws Exception {
        phone.server.markPaid("clock");
        Displayable details = BuyTest.details(phone, "apps", "clock");
        phone.press(details, "#78");
        List methods = (List) phone.waitFor("javax.microedition.lcdui.List");
        assertEquals(Arrays.asList("1.49 EUR, Stand-in billing", "1.49 EUR, Stand-in provider"),
                Arrays.asList(Phone.rows(methods)));
        phone.select(methods, 0);
        // declined: the purchase ends there, paid or not
        phone.press(phone.waitFor("AlertScreen", "#237 Pocket Clock, 1.49 EUR, Stand-in billing"), Command.CANCEL);
        phone.waitFor("DetailsView");
        assertFalse(Purchase.isInProgress());

        // the provider's page opens outside the program; once the user is back, the licence
        // check refuses and the purchase ends without a confirmation
        phone.press(details, "#78");
        phone.select((List) phone.waitFor("javax.microedition.lcdui.List"), 1);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 30 && (i == 0 || Purchase.isInProgress()); i++) {
            display.setCurrent(new Form("provider"));
            Thread.sleep(300);
            display.setCurrent(details);
            Thread.sleep(300);
        }
        assertFalse(Purchase.isInProgress());
        Thread.sleep(1000);
        assertEquals(details, phone.current());
        assertNull(PurchaseCache.load(new ItemKey("d.clock", "demo", null)));
        phone.press(details, "#104");
    }
}
