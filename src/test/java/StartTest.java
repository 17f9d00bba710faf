import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

public class StartTest {
    /** Splash, checks, the first-run dialog, then the root channel list filled from the server. */
    @Test
    public void startShowsTheServersChannels() throws Exception {
        Phone phone = Phone.start();
        try {
            ItemScreen root = root(phone);
            String rows = rows(root);
            assertTrue(rows, rows.startsWith("[Applications, Images, Search"));
        } finally {
            phone.stop();
        }
    }

    /**
     * Walks the first start (About, the confirm, "open the default channel?" yes, the server's
     * welcome message) and waits for the root channel list to show the server's root folder.
     */
    static ItemScreen root(Phone phone) throws Exception {
        phone.press(phone.waitFor("AboutForm"), Command.OK);
        phone.press(phone.waitFor("TitledScreen"), Command.OK);
        phone.press(phone.waitFor("AlertScreen"), Command.SCREEN);
        ItemScreen root = ChannelManager.getInstance().getRoot();
        for (int i = 0; i < 200; i++) {
            Displayable d = phone.current();
            if (d != null && d.getClass().getName().equals("TitledScreen")) {
                phone.press(d, Command.OK);
            } else if (d == root.getDisplay() && "Demo catalog".equals(d.getTitle())) {
                return root;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no root list; the screen is " + phone.current());
    }

    /** The titles of the rows an item screen shows on its current page. */
    static String rows(ItemScreen screen) {
        HistoryNavigator2 navigator = screen.getSelector();
        Vector nodes = navigator.filterChildren(navigator.getCurrentPage());
        String[] rows = new String[nodes.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = HistoryNavigator2.forPage((TreeNode) nodes.elementAt(i)).getTitle();
        }
        return Arrays.asList(rows).toString();
    }
}
