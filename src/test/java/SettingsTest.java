import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The root channel list's menu: the options, the help menu and the exit question. */
public class SettingsTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start().toRoot();
    }

    private static int row(List list, String text) {
        int i = Arrays.asList(Phone.rows(list)).indexOf(text);
        assertTrue(text + " in " + Arrays.asList(Phone.rows(list)), i >= 0);
        return i;
    }

    /** config.xml gives the defaults; the JAD's master-server names the server instead of its own. */
    @Test
    public void jadServerOverridesTheConfigFile() {
        assertEquals("http://localhost:" + phone.server.getPort() + "/catalog", Settings.getString((short) 102));
        assertEquals("file:///root1/", Settings.getString((short) 107));
    }

    /** A display option ticked in the options menu is saved, and a restart reads it back. */
    @Test
    public void optionChangedInTheMenuIsSaved() throws Exception {
        phone.press(phone.root(), "#436");
        List menu = (List) phone.waitFor("OptionsMenu");
        phone.select(menu, row(menu, "#365"));
        List display = (List) phone.waitFor("javax.microedition.lcdui.List");
        int option = row(display, "#207");
        boolean before = Settings.isTrue((short) 130);
        assertEquals(before, display.isSelected(option));
        display.setSelectedIndex(option, !before);
        phone.press(display, "#104");
        phone.press(phone.waitFor("OptionsMenu"), "#104");
        phone.root();
        assertEquals(!before, Settings.isTrue((short) 130));
        // what Settings.init does on the next start
        StoreManager.getInstance().load("Settings");
        assertEquals(!before, Settings.isTrue((short) 130));
    }

    /** The help menu lists its six entries, each with its icon from the skin. */
    @Test
    public void helpMenuShowsItsEntries() throws Exception {
        phone.press(phone.root(), "#423");
        List menu = (List) phone.waitFor("MainMenu");
        assertEquals(Arrays.asList("#247", "#250", "#246", "#251", "#253", "#252"), Arrays.asList(Phone.rows(menu)));
        for (int i = 0; i < menu.size(); i++) {
            assertNotNull(menu.getImage(i));
        }
        phone.press(menu, "#104");
        phone.root();
    }

    /** Exit asks first (setting 121); declining keeps the program on the root list. */
    @Test
    public void exitAsksFirst() throws Exception {
        phone.press(phone.root(), "#421");
        Alert question = (Alert) phone.waitFor("AlertScreen");
        assertTrue(question.getString(), question.getString().startsWith("#190"));
        phone.press(question, "#425");
        phone.root();
    }
}
