import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

public class StartOfflineTest {
    /** With the catalog server out of reach, opening the default channel at start shows error #147. */
    @Test
    public void unreachableServerShowsAnError() throws Exception {
        Phone phone = Phone.start();
        phone.press(phone.waitFor("AboutForm"), Command.OK);
        phone.press(phone.waitFor("TitledScreen"), Command.OK);
        Displayable ask = phone.waitFor("AlertScreen");
        phone.stop();
        phone.press(ask, Command.SCREEN);
        phone.press(phone.alert("#147"), Command.OK);
        assertEquals(null, ChannelManager.getInstance().getTree().getCurrentPage());
    }
}
