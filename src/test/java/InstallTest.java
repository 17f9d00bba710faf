import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A free MIDlet suite from the catalog: download, the destination folder, install, then launched
 * from its item and not installed twice; a suite whose descriptor can't be fetched is refused.
 */
public class InstallTest {

    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startWithFolders();
        toRoot(phone);
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    @Test
    public void freeSuiteIsDownloadedAndInstalled() throws Exception {
        MIDletSuite suite = installHello(phone);
        assertEquals(MIDletSuite.INSTALLED, suite.getMIDletStatus());
        assertArrayEquals(new String[] {"Hello MIDlet"}, suite.getMIDletNames());
        assertEquals(phone.server.getPort(), new java.net.URL(suite.getJADProperty("MIDlet-Jar-URL")).getPort());

        // the catalog item now offers to launch the installed suite
        for (int i = 0; i < 100 && !hasCommand(phone.current(), "#427"); i++) {
            if (phone.current() instanceof Alert && hasCommand(phone.current(), "OK")) {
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
        phone.press(waitFor(phone, "AlertScreen", "#239"), Command.SCREEN);
        phone.press(waitFor(phone, "AlertScreen", "#217"), Command.SCREEN);
        Thread.sleep(500);
        assertEquals(1, MIDletRegistry.getMIDletRegistry().getMIDletSuites().length);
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
        phone.press(waitFor(phone, "AlertScreen", "#219"), Command.OK);
    }

    /** The start, up to the root view (the server's welcome is confirmed). */
    static void toRoot(Phone phone) throws Exception {
        phone.press(phone.waitFor("AboutForm"), Command.OK);
        phone.press(phone.waitFor("TitledScreen"), Command.OK);
        phone.press(phone.waitFor("AlertScreen"), Command.SCREEN);
        for (int stable = 0, i = 0; stable < 4 && i < 100; i++) {
            Thread.sleep(200);
            Displayable d = phone.current();
            if (d != null && d.getClass().getName().equals("TitledScreen")) {
                phone.press(d, Command.OK);
            }
            stable = d instanceof SceneCanvas && "Demo catalog".equals(d.getTitle()) ? stable + 1 : 0;
        }
    }

    /** Opens the root's folder at the index (0 applications, 1 images) with the keys. */
    static Displayable openFolder(Phone phone, int index) throws Exception {
        Canvas root = (Canvas) phone.waitFor("SceneCanvas");
        Method key = SceneCanvas.class.getDeclaredMethod("keyPressed", int.class);
        key.setAccessible(true);
        for (int i = 0; i < index; i++) {
            key.invoke(root, root.getKeyCode(Canvas.RIGHT));
        }
        key.invoke(root, root.getKeyCode(Canvas.FIRE));
        return waitFor(phone, "SceneCanvas", "#78");
    }

    /** Downloads the first application and installs it to the memory card. */
    static MIDletSuite installHello(Phone phone) throws Exception {
        phone.press(openFolder(phone, 0), "#78");
        phone.press(waitFor(phone, "AlertScreen", "#237 Hello MIDlet"), Command.SCREEN);
        phone.choose((List) phone.waitFor("FileBrowser"), 0);
        phone.press(waitFor(phone, "AlertScreen", "#239"), Command.SCREEN);
        phone.press(waitFor(phone, "javax.microedition.lcdui.Form", "#197"), Command.OK);
        for (int i = 0; i < 100; i++) {
            MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite("Demo vendor", "Hello MIDlet");
            if (suite != null) {
                return suite;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not installed; the screen is " + phone.current());
    }

    /**
     * Waits for a screen of the class whose alert text or title starts with the text, or that shows
     * a command labelled so.
     */
    static Displayable waitFor(Phone phone, String className, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = phone.current();
            if (d != null && d.getClass().getName().equals(className)) {
                String shown = d instanceof Alert ? ((Alert) d).getString() : d.getTitle();
                if (shown != null && shown.startsWith(text) || hasCommand(d, text)) {
                    return d;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + className + " " + text + "; the screen is " + phone.current());
    }

    private static boolean hasCommand(Displayable d, String label) throws Exception {
        if (d == null) {
            return false;
        }
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }
}
