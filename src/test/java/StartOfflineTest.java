import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

public class StartOfflineTest {
    /** With the catalog server out of reach, opening the default channel at start shows error #147. */
    @Test
    public void unreachableServerShowsAnError() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.press(phone.waitFor("AboutForm"), Command.OK);
            phone.press(phone.waitFor("TitledScreen"), Command.OK);
            Displayable ask = phone.waitFor("AlertScreen");
            phone.stop();
            phone.press(ask, Command.SCREEN);
            for (int i = 0; i < 200; i++) {
                Displayable d = phone.current();
                if (d instanceof Alert && "#147".equals(((Alert) d).getString())) {
                    phone.press(d, Command.OK);
                    assertEquals(null, ChannelManager.getInstance().getTree().getCurrentPage());
                    return;
                }
                Thread.sleep(100);
            }
            throw new AssertionError("no error #147; the screen is " + phone.current());
        } finally {
            phone.stop();
        }
    }
}
