import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    /**
     * Splash, checks, the first-run dialog, then the root channel list filled from the server; a
     * pause and resume keeps it, and the end shows no error.
     */
    @Test
    public void startShowsTheServersChannels() throws Exception {
        Phone phone = Phone.start().toRoot();
        String rows = rows(ChannelManager.getInstance().getRoot());
        assertTrue(rows, rows.startsWith("[Applications, Images, Search"));

        // paused and resumed, the program goes on where it was: no second start
        Displayable root = phone.current();
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
        Thread.sleep(1000);
        assertSame(root, phone.current());

        // the host's destroy saves and stops everything, with no error shown
        access.destroyApp(false);
        assertFalse(String.valueOf(ScreenManager.getInstance().getCurrent()),
                ScreenManager.getInstance().getCurrent() instanceof AlertScreen);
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
