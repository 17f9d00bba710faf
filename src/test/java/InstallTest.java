import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A free MIDlet suite from the catalog: download, the destination folder, install, then launched
 * from its item and not installed twice; a suite whose update failed is installed again after one
 * question; a suite whose descriptor can't be fetched is refused.
 */
public class InstallTest {

    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startWithFolders().toRoot();
    }

    @Test
    public void freeSuiteIsDownloadedAndInstalled() throws Exception {
        MIDletSuite suite = installHello(phone);
        assertEquals(MIDletSuite.INSTALLED, suite.getMIDletStatus());
        assertArrayEquals(new String[] {"Hello MIDlet"}, suite.getMIDletNames());
        assertEquals(phone.server.getPort(), new java.net.URL(suite.getJADProperty("MIDlet-Jar-URL")).getPort());
        // the install status (900, success) is posted to the JAD's MIDlet-Install-Notify address
        for (int i = 0; i < 50 && phone.received("/catalog/notify 900") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, phone.received("/catalog/notify 900"));

        // the catalog item now offers to launch the installed suite
        for (int i = 0; i < 100 && Phone.command(phone.current(), "#427") == null; i++) {
            if (phone.current() instanceof Alert && Phone.command(phone.current(), "OK") != null) {
                phone.press(phone.current(), Command.OK);
            }
            Thread.sleep(100);
        }
        phone.press(phone.current(), "#427");
        for (int i = 0; i < 50 && Launcher.getLastLaunched() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(suite.getMIDletId() + ",Hello", Launcher.getLastLaunched());

        // the same version again is not installed twice: the phone asks, then launches the one it has
        phone.press(phone.current(), "#78");
        phone.choose((List) phone.waitFor("FileBrowser"), 0);
        phone.press(phone.waitFor("AlertScreen", "#239"), Command.SCREEN);
        phone.press(phone.waitFor("AlertScreen", "#217"), Command.SCREEN);
        Thread.sleep(500);
        assertEquals(1, MIDletRegistry.getMIDletRegistry().getMIDletSuites().length);

        // a suite whose update failed (status 8): the phone asks once, then installs it again
        java.io.FileOutputStream status = new java.io.FileOutputStream(new java.io.File(suite.getPath(), "status"));
        status.write(8);
        status.close();
        phone.press(phone.current(), Command.CANCEL);
        phone.press(phone.waitFor("SceneCanvas", "#78"), "#78");
        phone.choose((List) phone.waitFor("FileBrowser"), 0);
        phone.press(phone.waitFor("AlertScreen", "#235"), Command.SCREEN);
        phone.press(phone.waitFor("AlertScreen", "#239"), Command.SCREEN);
        phone.waitFor("AlertScreen", "#217");
    }

    @Test
    public void descriptorThatCannotBeFetchedEndsInAnError() throws Exception {
        final int[] error = {0};
        InstallListener listener = new InstallListener() {
            public void onSuccess(String message) {
            }

            public void onError(int code) {
                error[0] = code;
            }

            public void onCancel() {
            }

            public void onNotice(String message) {
            }
        };
        String jad = "http://localhost:" + phone.server.getPort() + "/catalog/files/none.jad";
        new InstallController(listener).setDescriptor(RequestFactory.fromUri(jad, null, null), true);
        assertEquals(903, error[0]);
        phone.press(phone.waitFor("AlertScreen", "#219"), Command.OK);
    }

    /** Opens the root's folder at the index (0 applications, 1 images) with the keys. */
    static Displayable openFolder(Phone phone, int index) throws Exception {
        Canvas root = (Canvas) phone.waitFor("SceneCanvas");
        for (int i = 0; i < index; i++) {
            Phone.key(root, Canvas.RIGHT);
        }
        Phone.key(root, Canvas.FIRE);
        return phone.waitFor("SceneCanvas", "#78");
    }

    /** Downloads the first application and installs it to the memory card. */
    static MIDletSuite installHello(Phone phone) throws Exception {
        phone.press(openFolder(phone, 0), "#78");
        phone.press(phone.waitFor("AlertScreen", "#237 Hello MIDlet"), Command.SCREEN);
        phone.choose((List) phone.waitFor("FileBrowser"), 0);
        phone.press(phone.waitFor("AlertScreen", "#239"), Command.SCREEN);
        phone.press(phone.waitFor("javax.microedition.lcdui.Form", "#197"), Command.OK);
        for (int i = 0; i < 100; i++) {
            MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite("Demo vendor", "Hello MIDlet");
            if (suite != null) {
                return suite;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not installed; the screen is " + phone.current());
    }
}
