import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.Test;

/** The "new" and "hot" tabs: the server's tagged items, fetched on request and ranked. */
public class TabsTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start().toRoot();
    }

    /** Waits for a tab other than the given one to be the current screen. */
    private static TabView tabShown(TabView other) throws Exception {
        Field scene = SceneCanvas.class.getDeclaredField("scene");
        scene.setAccessible(true);
        for (int i = 0; i < 100; i++) {
            Displayable d = phone.current();
            if (d instanceof SceneCanvas && scene.get(d) instanceof TabView && scene.get(d) != other) {
                return (TabView) scene.get(d);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no tab shown; the screen is " + phone.current());
    }

    /** The titles of what a tab shows, once it shows count rows (or after 10 s). */
    private static java.util.List<String> rows(TabView tab, int count) throws Exception {
        java.util.List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 100 && titles.size() != count; i++) {
            Thread.sleep(100);
            titles.clear();
            Vector rows = tab.getSelector().filterChildren(tab.getSelector().getCurrentPage());
            for (int j = 0; rows != null && j < rows.size(); j++) {
                titles.add(HistoryNavigator2.forPage((TreeNode) rows.elementAt(j)).getTitle());
            }
        }
        return titles;
    }

    /**
     * After the user has looked into Applications and Images, the "new" tab, updated on request,
     * lists the server's new items, most important first; the "hot" tab then shows its own.
     */
    @Test
    public void tabsListTheServersTaggedItems() throws Exception {
        SceneCanvas root = phone.root();
        root.keyPressed(root.getKeyCode(Canvas.FIRE));
        Thread.sleep(1500);
        root = phone.root();
        root.keyPressed(root.getKeyCode(Canvas.RIGHT));
        root.keyPressed(root.getKeyCode(Canvas.FIRE));
        Thread.sleep(1500);
        phone.root();

        // what the menu entry with code 5 (CodedRecord) does
        MainCommands.handleKey((short) 5);
        TabView tab = tabShown(null);
        phone.press(tab.getDisplay(), "#410");
        assertEquals(Arrays.asList("Sunset", "Blue Dot", "Hello MIDlet"), rows(tab, 3));

        MainCommands.handleKey((short) 6);
        TabView hot = tabShown(tab);
        assertEquals(Arrays.asList("Sunset", "Hello Plus", "Hello MIDlet"), rows(hot, 3));
        ScreenManager.getInstance().remove(hot.getDisplay());
        ScreenManager.getInstance().remove(tab.getDisplay());
    }

    /** A tag set past its expiry is fetched again from its channel when its tab opens. */
    @Test
    public void expiredTagSetIsFetchedAgainWhenItsTabOpens() throws Exception {
        String server = ChannelManager.getDefaultChannel().getExtra();
        TagCache.getInstance().put(new TagSet("home", "demo", server, "new", new Date(1)));
        MainCommands.handleKey((short) 5);
        for (int i = 0; i < 100 && !TagCache.getInstance().getExpired().isEmpty(); i++) {
            Thread.sleep(100);
        }
        ScreenManager.getInstance().remove(tabShown(null).getDisplay());
        assertEquals(0, TagCache.getInstance().getExpired().size());
        assertEquals(3, TagCache.getInstance().find("new", "home", "demo").getAds().size());
    }

    private static Hashtable attributes(String... pairs) {
        Hashtable attributes = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            attributes.put(pairs[i], pairs[i + 1]);
        }
        return attributes;
    }

    /** The protocol error code of a tagSets answer that holds the given tagSet and then tag. */
    private static int error(Hashtable tagSet, Hashtable tag) throws Exception {
        String server = ChannelManager.getDefaultChannel().getExtra();
        TagSetsHandler handler = new TagSetsHandler(new NcdResponseParser(new ContainerNode(server, "demo",
                new TopicBrowser(ChannelManager.getDefaultChannel(), null))));
        try {
            handler.sendWithParams("tagSet", 0, tagSet, null);
            handler.sendWithParams("tag", 0, tag, null);
        } catch (ProtocolException e) {
            return e.getCode();
        }
        return 0;
    }

    /** A tag set for the root channel itself or without expiry, a tag without precedence or path, are refused. */
    @Test
    public void malformedTagSetsAreRefused() throws Exception {
        Hashtable tag = attributes("precedence", "1", "path", "ncd3:///demo/home ncd3:///demo/apps ncd3:///demo/hello");
        Hashtable tagSet = attributes("objectUri", "ncd3:///demo/home", "name", "new", "expirationDelta", "60");
        assertEquals(0, error(tagSet, tag));
        assertEquals(29, error(attributes("objectUri", "ncd3:///demo/root", "name", "new", "expirationDelta", "60"), tag));
        assertEquals(24, error(attributes("objectUri", "ncd3:///demo/home", "name", "new"), tag));
        assertEquals(25, error(tagSet, attributes("path", "ncd3:///demo/home ncd3:///demo/apps ncd3:///demo/hello")));
        assertEquals(26, error(tagSet, attributes("precedence", "1", "path", " ")));
    }

    private static ObjectList path(String id) {
        ObjectList path = new ObjectList();
        path.add(new ItemKey(id, "test", null));
        return path;
    }

    /** A tab lists the known items of live tag sets only, and leaves folders out. */
    @Test
    public void tabLeavesOutExpiredSetsAndFolders() throws Exception {
        EntryCache store = StoreRegistry.getStringStore();
        for (String id : new String[] {"t-item", "t-old", "t-folder"}) {
            TreeNode node = new TreeNode(id, "test");
            node.setKind((short) (id.equals("t-folder") ? 1 : 0));
            store.putEntry(node);
        }
        TagSet live = new TagSet("t-live", "test", null, "hot", new Date(System.currentTimeMillis() + 600000));
        live.addRecord(new AdRecord(1, path("t-item")));
        live.addRecord(new AdRecord(2, path("t-folder")));
        live.addRecord(new AdRecord(3, path("t-unknown")));
        TagSet expired = new TagSet("t-expired", "test", null, "hot", new Date(1));
        expired.addRecord(new AdRecord(4, path("t-old")));
        TagCache.getInstance().put(live);
        TagCache.getInstance().put(expired);
        try {
            TabView.refreshTags();
            java.util.List<String> ids = new ArrayList<String>();
            Vector rows = store.findEntry(TabView.HOT_TAG).getMappedChildren(store);
            for (int i = 0; i < rows.size(); i++) {
                ids.add(((TreeNode) rows.elementAt(i)).getId());
            }
            assertTrue(ids.toString(), ids.contains("t-item"));
            assertFalse(ids.toString(), ids.contains("t-old") || ids.contains("t-folder") || ids.contains("t-unknown"));
        } finally {
            TagCache.getInstance().remove("hot", "t-live", "test");
            TagCache.getInstance().remove("hot", "t-expired", "test");
            TabView.refreshTags();
        }
    }
}
