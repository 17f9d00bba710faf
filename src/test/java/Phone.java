import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import server.CatalogServer;

/**
 * The program as MicroEmulator starts it (its headless device), against the catalog server
 * replacement on this machine; a test presses the commands a person would.
 */
final class Phone {
    final CatalogServer server;

    private Phone(CatalogServer server) {
        this.server = server;
    }

    /** Starts the server and the program, with a JAD whose master-server is the server. */
    static Phone start() throws Exception {
        final CatalogServer server = CatalogServer.start(0);
        // each test class runs in a JVM of its own: its end stops the server
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        File dir = File.createTempFile("phone", "");
        dir.delete();
        dir.mkdirs();
        System.setProperty("jms.root", new File(dir, "jms").getPath());
        // MicroEmulator's file connections (JSR-75) see the roots under user.home
        System.setProperty("user.home", dir.getPath());
        new File(dir, ".microemulator/filesystem/root1").mkdirs();
        File jad = new File(dir, "catalog.jad");
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-Name: Catalog\nMIDlet-Vendor: Catalog\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Catalog, , MainMidlet\n"
                + "master-server: http://localhost:" + server.getPort() + "/catalog\n").getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] {"--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad.getPath(), "MainMidlet"});
        return new Phone(server);
    }

    Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 60 s for a screen of the given class name to be shown. */
    Displayable waitFor(String className) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Displayable d = current();
            if (d != null && d.getClass().getName().equals(className)) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + className + " shown; the screen is " + current());
    }

    /** Presses the screen's first command of the given type (Command.OK, BACK, ...). */
    void press(Displayable screen, int type) throws Exception {
        Vector commands = (Vector) call(screen, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getCommandType() == type) {
                fire(screen, c);
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + screen);
    }

    /** Selects a row of a list and presses its select command. */
    void select(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        fire(list, List.SELECT_COMMAND);
    }

    /**
     * Fires the command as a key press would: on a screen of the program's stack, once it is on top
     * again (a wait screen the program shows for a moment would take the key).
     */
    void fire(Displayable screen, Command c) throws Exception {
        CommandListener listener = (CommandListener) call(screen, "getCommandListener");
        for (int i = 0; i < 50 && listener instanceof ScreenCommandHandler && ScreenManager.getInstance().getCurrent() != screen; i++) {
            Thread.sleep(100);
        }
        listener.commandAction(c, screen);
    }

    static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    private static Object call(Displayable screen, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    void stop() {
        server.stop();
    }

    /** Presses the screen's command with the given label (an id placeholder such as "#436"). */
    void press(Displayable screen, String label) throws Exception {
        Command c = command(screen, label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + screen);
        }
        fire(screen, c);
    }

    /** The screen's command with the given label, or null. */
    static Command command(Displayable screen, String label) throws Exception {
        Vector commands = screen == null ? new Vector() : (Vector) call(screen, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Starts as start() does, on a device that names its JSR-75 folders (fileconn.dir.*, which
     * MicroEmulator leaves unset) as folders of its file root root1.
     */
    static Phone startWithFolders() throws Exception {
        String[] names = {"memorycard", "", "photos", "Images/", "videos", "Videos/", "graphics", "Graphics/",
                "tones", "Tones/", "music", "Music/", "recordings", "Recordings/"};
        for (int i = 0; i < names.length; i += 2) {
            System.setProperty("fileconn.dir." + names[i], "file:///root1/" + names[i + 1]);
            System.setProperty("fileconn.dir." + names[i] + ".name", names[i]);
        }
        Phone phone = start();
        for (int i = 0; i < names.length; i += 2) {
            new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/" + names[i + 1]).mkdirs();
        }
        return phone;
    }

    /** Selects a row of a list and presses the list's select command (its own, if it set one). */
    void choose(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        java.lang.reflect.Field f = List.class.getDeclaredField("selCommand");
        f.setAccessible(true);
        fire(list, (Command) f.get(list));
    }

    /** Starts as start() does, on a device with an IMEI (the ad session needs one) and the ad cache's JSR-75 folders. */
    static Phone startWithImei() throws Exception {
        System.setProperty("com.nokia.mid.imei", "490154203237518");
        System.setProperty("fileconn.dir.private", "file:///root1/");
        System.setProperty("fileconn.dir.tones", "file:///root1/");
        return start();
    }

    /** The start's questions: About (OK), the confirm (OK), "open the default channel?" (#314, yes). */
    void answerStart() throws Exception {
        press(waitFor("AboutForm"), Command.OK);
        press(waitFor("TitledScreen"), Command.OK);
        press(waitFor("AlertScreen"), Command.SCREEN);
    }

    /** The start, up to the root channel list once it stays shown (the server's welcome answered); returns this. */
    Phone toRoot() throws Exception {
        answerStart();
        for (int stable = 0, i = 0; stable < 4 && i < 100; i++) {
            Thread.sleep(200);
            Displayable d = current();
            if (d != null && d.getClass().getName().equals("TitledScreen")) {
                press(d, Command.OK);
            }
            stable = d instanceof SceneCanvas && "Demo catalog".equals(d.getTitle()) ? stable + 1 : 0;
        }
        root();
        return this;
    }

    /** Waits for the root channel list, answering the server's welcome message on the way. */
    SceneCanvas root() throws Exception {
        for (int i = 0; i < 600; i++) {
            Displayable d = current();
            if (d != null && d.getClass().getName().equals("TitledScreen")) {
                press(d, Command.OK);
            } else if (d instanceof SceneCanvas && "Demo catalog".equals(d.getTitle())) {
                return (SceneCanvas) d;
            }
            Thread.sleep(100);
        }
        Displayable d = current();
        throw new AssertionError("no root list; the screen is " + d + (d instanceof Alert ? ((Alert) d).getString() : ""));
    }

    /** Moves the root list to the folder with the given id; returns the root list. */
    SceneCanvas toFolder(String id) throws Exception {
        SceneCanvas root = root();
        ItemScreen screen = ChannelManager.getInstance().getRoot();
        for (int i = 0; i < 10 && !id.equals(screen.getSecondaryItem().getId()); i++) {
            root.keyPressed(root.getKeyCode(Canvas.RIGHT));
        }
        return root;
    }

    /** Presses the key of a game action (Canvas.FIRE, LEFT, ...) on a canvas. */
    static void key(Canvas canvas, int action) throws Exception {
        Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(canvas, canvas.getKeyCode(action));
    }

    /**
     * Waits for a screen of the class whose alert text or title starts with the text, or that shows
     * a command labelled so.
     */
    Displayable waitFor(String className, String text) throws Exception {
        for (int i = 0; i < 600; i++) {
            Displayable d = current();
            if (d != null && d.getClass().getName().equals(className)) {
                String shown = d instanceof Alert ? ((Alert) d).getString() : d.getTitle();
                if (shown != null && shown.startsWith(text) || command(d, text) != null) {
                    return d;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + className + " " + text + "; the screen is " + current());
    }

    /** Waits up to 60 s for an alert with the given text. */
    Alert alert(String text) throws Exception {
        for (int i = 0; i < 600; i++) {
            Displayable d = current();
            if (d instanceof Alert && text.equals(((Alert) d).getString())) {
                return (Alert) d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert " + text + "; the screen is " + current());
    }

    /** The number of bodies the server received that hold all the texts. */
    int received(String... texts) {
        int n = 0;
        for (String body : server.received()) {
            int found = 0;
            for (String t : texts) {
                found += body.indexOf(t) >= 0 ? 1 : 0;
            }
            n += found == texts.length ? 1 : 0;
        }
        return n;
    }
}
