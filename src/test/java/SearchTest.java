import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.Test;

/** The catalog's search action ("find" on the root list): its form, the search, the results. */
public class SearchTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start().toRoot();
    }

    /** Moves to the root's "Search" entry (Applications, Images, Search) and opens its form. */
    private static Form openSearchForm() throws Exception {
        SceneCanvas root = phone.root();
        root.keyPressed(root.getKeyCode(Canvas.RIGHT));
        root.keyPressed(root.getKeyCode(Canvas.RIGHT));
        phone.press(root, "#29");
        return (Form) phone.waitFor("javax.microedition.lcdui.Form");
    }

    /** The titles of the rows of the search's current page, once it has some. */
    private static java.util.List<String> rows(int count) throws Exception {
        java.util.List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 100 && titles.size() < count; i++) {
            Thread.sleep(100);
            titles.clear();
            HistoryNavigator2 engine = SearchScreen.getCurrentEngine();
            TreeNode page = engine.getCurrentPage();
            Vector children = page == null ? null : engine.filterChildren(page);
            for (int j = 0; children != null && j < children.size(); j++) {
                titles.add(HistoryNavigator2.forPage((TreeNode) children.elementAt(j)).getTitle());
            }
        }
        return titles;
    }

    /**
     * The form refuses a search with no category; searching only the images then finds the
     * server's three images, and opening the result lists them.
     */
    @Test
    public void searchActionFindsTheItemsOfTheChosenCategory() throws Exception {
        Form form = openSearchForm();
        ChoiceGroup categories = (ChoiceGroup) form.get(0);
        assertEquals(Arrays.asList("#326", "Applications", "Images"),
                Arrays.asList(categories.getString(0), categories.getString(1), categories.getString(2)));
        for (int i = 0; i < categories.size(); i++) {
            categories.setSelectedIndex(i, false);
        }
        phone.press(form, "#375");
        Displayable alert = phone.waitFor("AlertScreen");
        assertEquals("#331", ((Alert) alert).getString());
        phone.press(alert, Command.OK);
        assertTrue(phone.waitFor("javax.microedition.lcdui.Form") == form);

        categories.setSelectedIndex(2, true);
        phone.press(form, "#375");
        Displayable results = phone.waitFor("SceneCanvas");
        assertEquals("#342", results.getTitle());
        assertEquals(Arrays.asList("Images"), rows(1));
        ((SceneCanvas) results).keyPressed(((SceneCanvas) results).getKeyCode(Canvas.FIRE));
        assertEquals(Arrays.asList("Blue Dot", "Gold Dot", "Sunset"), rows(3));
    }

    /** The search action is kept in the store with its roots, selection and rule, and read back whole. */
    @Test
    public void storedSearchActionKeepsItsRule() throws Exception {
        SyncRequest action = new SyncRequest("find", "demo");
        MatchRule rule = new MatchRule("name like '%dot%'");
        rule.setCriteria((byte) 3);
        rule.setIncludeArchived(false);
        action.setHandler(rule);
        Vector roots = new Vector();
        roots.addElement(new ItemKey("images", "demo", null));
        action.setItems(roots);
        action.setType((byte) 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectCodec.writeObject(action, new DataOutputStream(bytes));
        SyncRequest read = (SyncRequest) ObjectCodec.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, read.getType());
        assertEquals(roots, read.getItems());
        assertEquals(rule.toString(), read.getHandler().toString());
    }
}
