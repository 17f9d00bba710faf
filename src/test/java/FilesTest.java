import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nokia.mid.impl.jms.core.Launcher;
import java.io.File;
import java.io.FileInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import org.junit.Test;

/**
 * A free image from the catalog is saved on the memory card, listed among the item's files and
 * handed to the phone's viewer from there.
 */
public class FilesTest {

    @Test
    public void downloadedImageIsSavedAndListed() throws Exception {
        Phone phone = Phone.startWithFolders().toRoot();
        phone.press(InstallTest.openFolder(phone, 1), "#78");
        phone.press(phone.waitFor("AlertScreen", "#237 Blue Dot"), Command.SCREEN);
        phone.waitFor("AlertScreen", "#238 blue-dot.png");
        File saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/blue-dot.png");
        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(saved);
        in.read(head);
        in.close();
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));

        // the item's file list, as its files command opens it
        ItemScreen root = ChannelManager.getInstance().getRoot();
        root.onCommand(MainCommands.ITEM_ACTION, root.getDisplay());
        List files = (List) phone.waitFor("FileListScreen");
        assertArrayEquals(new String[] {"blue-dot.png"}, Phone.rows(files));
        phone.press(files, "#439");
        assertEquals("root1\\blue-dot.png", Launcher.getLastContent());
    }
}
