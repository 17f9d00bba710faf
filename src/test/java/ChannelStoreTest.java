import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;
import org.junit.Test;

/** The rules of the channel store (EntryCache) that browsing, recent items and channels rest on. */
public class ChannelStoreTest {
    private static TreeNode node(String id, short kind) {
        TreeNode node = new TreeNode(id, "demo");
        node.setKind(kind);
        return node;
    }

    private static TreeNode folder(String id, TreeNode[] children) {
        TreeNode folder = node(id, (short) 1);
        Vector list = new Vector();
        for (int i = 0; i < children.length; i++) {
            list.addElement(children[i]);
        }
        folder.setChildren(list);
        return folder;
    }

    /** A stored folder's children are found by their keys; a reloaded child replaces the old one in its parent. */
    @Test
    public void childrenAreIndexedAndReplacedInPlace() {
        EntryCache store = new EntryCache(false, null);
        TreeNode apps = folder("apps", new TreeNode[] {node("hello", (short) 0), node("clock", (short) 0)});
        store.putEntry(folder("root", new TreeNode[] {apps}));
        assertSame(apps, store.findEntry(new ItemKey("apps", "demo", null)));
        TreeNode reloaded = folder("apps", new TreeNode[] {node("hello", (short) 0)});
        store.putEntry(reloaded);
        assertSame(reloaded, store.findEntry(new ItemKey("root", "demo", null)).getChildList().elementAt(0));
        assertNull(store.findEntry(new ItemKey("clock", "demo", null)));
        store.removeEntry(new ItemKey("apps", "demo", null));
        assertEquals(0, store.findEntry(new ItemKey("root", "demo", null)).getChildList().size());
    }

    /** Links are never stored themselves; a selected link lists the linked node's children in its place. */
    @Test
    public void linksResolveToTheStoredNode() {
        EntryCache store = new EntryCache(false, null);
        TreeNode hello = node("hello", (short) 0);
        store.putEntry(folder("apps", new TreeNode[] {hello}));
        TreeNode list = folder("recentList", new TreeNode[] {hello.copy()});
        store.putEntry(list);
        assertSame(hello, store.findEntry(new ItemKey("hello", "demo", null)));
        TreeNode link = node("recentList", (short) 4);
        link.setSelected(true);
        TreeNode recent = folder("recent", new TreeNode[] {link});
        store.putEntry(recent);
        assertSame(list, store.findEntry(new ItemKey("recentList", "demo", null)));
        Vector shown = recent.getMappedChildren(store);
        assertEquals(1, shown.size());
        assertSame(hello, shown.elementAt(0));
    }
}
