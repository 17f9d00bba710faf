import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Analytics: the ad session opened at the start records the ad's impression (start, duration)
 * and clicks, and reports itself when it ends. Switching the ads mode in Options ends it and
 * starts a new one; the stored reports reach the ad server stand-in.
 */
public class AnalyticsTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startWithImei().toRoot();
    }

    /** Presses the current screen's command of that label, if it has one now. */
    private static boolean command(String label) throws Exception {
        try {
            phone.press(phone.current(), label);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static void waitUntil(String... texts) throws Exception {
        for (int i = 0; i < 100 && phone.received(texts) == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("the stand-in got no " + java.util.Arrays.asList(texts), phone.received(texts) > 0);
    }

    @Test
    public void adImpressionAndSessionReachTheStandIn() throws Exception {
        // the ad runs while its channel is shown; the user selects it and presses its command
        // (a click that opens its URL), then moves on, which ends its impression
        AdsTest.openAdChannel(phone);
        Thread.sleep(500);
        for (int i = 0; !command("#427"); i++) {
            assertTrue("no ad command", i < 30);
            TreeNode selected = ChannelManager.getInstance().getRoot().getSecondarySelected();
            if (selected == null || !"NADMO".equals(selected.getNamespace())) {
                Phone.key(phone.root(), Canvas.UP);
            }
            Thread.sleep(100);
        }
        Phone.key(phone.root(), Canvas.RIGHT);
        assertEquals(0, phone.received("<reports"));
        // Options, the ads mode, the first mode, the alert, Options' save: the session ends and
        // a new one starts; the reports stored so far go to the stand-in
        phone.press(phone.current(), "#436");
        phone.select((List) phone.waitFor("OptionsMenu"), 0);
        phone.select((List) phone.waitFor("javax.microedition.lcdui.List"), 0);
        phone.press(phone.waitFor("AlertScreen"), Command.OK);
        phone.press(phone.waitFor("OptionsMenu"), "#104");
        waitUntil("<session><publisher publication=\"APP_KEY_PLACEHOLDER\" id=\"APP_ID_PLACEHOLDER\" /><start-time>",
                "<ad-imp ", "id=\"ad-new\"", "creative-id=\"ad-new-image\"", "<channel name=\"apps\" /></metadata></spot><start-time>",
                "<ad-click ", "<action-click id=\"ad-new-action\"");
    }
}
