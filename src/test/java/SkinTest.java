import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/** Skins: the bundled one, and a folder's own skin that the server names and serves. */
public class SkinTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.answerStart();
    }

    private static Skin skinOf(String suffix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Skin skin = SkinManager.getInstance().getPendingSkin();
            if (skin.getSkinName().endsWith(suffix)) {
                return skin;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the skin is " + SkinManager.getInstance().getPendingSkin().getSkinName());
    }

    /** Ticks or unticks the skins option (setting 127) in the options menu. */
    private static void skins(boolean on) throws Exception {
        phone.press(phone.root(), "#436");
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) phone.waitFor("OptionsMenu");
        phone.select(menu, java.util.Arrays.asList(Phone.rows(menu)).indexOf("#368"));
        javax.microedition.lcdui.List types = (javax.microedition.lcdui.List) phone.waitFor("javax.microedition.lcdui.List");
        types.setSelectedIndex(java.util.Arrays.asList(Phone.rows(types)).indexOf("#371"), on);
        phone.press(types, "#104");
        phone.press(phone.waitFor("OptionsMenu"), "#104");
        assertEquals(on, Settings.isTrue((short) 127));
    }

    /**
     * The Club folder names a skin of its own: with skins turned off in the options it keeps the
     * bundled one; turned on, selecting the folder fetches its skin, keeps it in the store and
     * shows the folder with it, and a folder without a skin goes back to the bundled one.
     */
    @Test
    public void folderSkinIsFetchedAndApplied() throws Exception {
        assertEquals("_preinstalled", SkinManager.getInstance().getPendingSkin().getSkinName());
        skins(false);
        Phone.key(phone.toFolder("club"), Canvas.FIRE);
        // the folder asks its sign-up form first (FormsTest)
        Form form = (Form) phone.waitFor("InteractionForm");
        ((TextField) form.get(0)).setString("Ann");
        phone.press(form, Command.OK);
        phone.root();
        Thread.sleep(1000);
        assertEquals("_preinstalled", SkinManager.getInstance().getPendingSkin().getSkinName());

        skins(true);
        phone.toFolder("apps");
        phone.toFolder("club");
        Skin club = skinOf("/catalog/files/club.skin");
        assertEquals(0x224466, club.getInt((short) 101, -1));
        assertNotNull(StoreManager.getInstance().loadBytes(SkinManager.skinKey(club.getSkinName(), club.getVariant())));
        // values the folder's skin lacks come from the bundled skin
        assertNotNull(club.getStyle((short) 400));

        phone.toFolder("apps");
        skinOf("_preinstalled");
    }

    /**
     * The bundled skin draws the home and folders: both screen backgrounds (the tab style's 182,
     * the list and grid styles' 200) load, and a selected row's title stands out from its fill.
     */
    @Test
    public void homeIsDrawnWithTheBundledSkin() throws Exception {
        Skin skin = SkinManager.getInstance().getActiveSkin();
        assertNotNull(skin.getImage((short) 182));
        assertNotNull(skin.getImage((short) 200));

        Image row = Image.createImage(120, 30);
        RowPainter.paintRow(row.getGraphics(), skin, true, 120, 30, null, null, null, "WWWWWW", null, null, 0);
        int[] pixels = new int[120 * 30];
        row.getRGB(pixels, 0, 120, 0, 0, 120, 30);
        int title = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != pixels[0]) {
                title++;
            }
        }
        assertTrue("the selected row's title is drawn in its fill colour", title > 0);
    }

    private static Skin read(byte[] file) throws IOException {
        Skin skin = new Skin("test", "");
        skin.load(new DataInputStream(new ByteArrayInputStream(file)));
        return skin;
    }

    /** The skin file format: its version string, images in groups, and lengths that must hold. */
    @Test
    public void skinFileRules() throws Exception {
        InputStream in = SkinTest.class.getResourceAsStream("/resource/skin.skin");
        byte[] bundled = StreamUtils.readBytes(in);
        Skin skin = read(bundled);
        assertNotNull(skin.getImage((short) 204));
        assertEquals(null, skin.getImage((short) 205));

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeUTF("NCD_Skin_4.1");
        out.writeShort(101);
        out.writeShort(0);
        out.writeInt(0x123456);
        try {
            read(buf.toByteArray());
            fail("another format version was read");
        } catch (IOException expected) {
        }

        buf.reset();
        out.writeUTF("NCD_Skin_4.2");
        out.writeShort(207);
        out.writeShort(4);
        out.writeShort(1);
        out.writeInt(1);
        out.writeShort(1004);
        out.writeShort(3);
        out.writeInt(-5);
        try {
            read(buf.toByteArray());
            fail("a negative block length was read");
        } catch (IOException expected) {
        }
        buf.reset();
        out.writeUTF("NCD_Skin_4.2");
        out.writeShort(1004);
        out.writeShort(3);
        out.writeInt(1000);
        out.write(new byte[10]);
        try {
            read(buf.toByteArray());
            fail("a block shorter than its length was read");
        } catch (IOException expected) {
        }
    }
}
