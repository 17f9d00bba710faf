import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class StartTest {
    /** Splash, checks, the first-run dialog, then the root channel list filled from the server. */
    @Test
    public void startShowsTheServersChannels() throws Exception {
        Phone phone = Phone.start().toRoot();
        String rows = rows(ChannelManager.getInstance().getRoot());
        assertTrue(rows, rows.startsWith("[Applications, Images, Search"));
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
