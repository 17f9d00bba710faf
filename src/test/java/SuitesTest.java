import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import java.util.Arrays;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import org.junit.Test;

/**
 * The installed-suites screen (menu code 1): lists the installed suite, launches it, updates it to
 * the newer version its JAD names (Nokia-Update) and removes it.
 */
public class SuitesTest {

    @Test
    public void installedSuiteIsListedUpdatedAndRemoved() throws Exception {
        Phone phone = Phone.startWithFolders().toRoot();
        InstallTest.installHello(phone);
        MainCommands.handleKey((short) 1);
        List suites = (List) phone.waitFor("SuiteListScreen");
        waitForRows(suites, new String[] {"Hello MIDlet"});
        phone.choose(suites, 0);
        for (int i = 0; i < 50 && Launcher.getLastLaunched() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("1,Hello", Launcher.getLastLaunched());

        phone.press(suites, "#431");
        phone.press(phone.waitFor("AlertScreen", "#239"), Command.SCREEN);
        phone.press(phone.waitFor("AlertScreen", "#240 1.0"), Command.SCREEN);
        phone.press(phone.waitFor("javax.microedition.lcdui.Form", "#197"), Command.OK);
        String version = null;
        for (int i = 0; i < 100 && !"1.1".equals(version); i++) {
            Thread.sleep(100);
            version = MIDletRegistry.getMIDletRegistry().findMIDletSuite("Demo vendor", "Hello MIDlet").getJADProperty("MIDlet-Version");
        }
        assertEquals("1.1", version);
        phone.waitFor("SuiteListScreen");

        phone.press(suites, "#427");
        phone.press(phone.waitFor("AlertScreen", "#50 Hello MIDlet"), Command.SCREEN);
        waitForRows(suites, new String[0]);
        assertNull(MIDletRegistry.getMIDletRegistry().findMIDletSuite("Demo vendor", "Hello MIDlet"));
    }

    private static void waitForRows(List list, String[] rows) throws InterruptedException {
        for (int i = 0; i < 100 && !Arrays.equals(Phone.rows(list), rows); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(rows, Phone.rows(list));
    }
}
