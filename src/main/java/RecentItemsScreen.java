/*
 * Shows the recents list, which is stored as the children of one string store entry, and adds or
 * removes items in it. addRecent puts a copy of the candidate first, trims the list to twenty and
 * persists it. The details command opens a confirm/cancel panel, and a cancel answer removes the
 * selected item. Each change writes the entry back and flushes before a message with the title is
 * shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class RecentItemsScreen extends ItemScreen {

  public RecentItemsScreen() {
    super(new HistoryNavigator2(ChannelManager.RECENTS_CHANNEL, StoreRegistry.getStringStore(),
        (short) 0), new SceneCanvas(), (short) 1, 0, (short) 0);
  }

  private static TreeNode getCurrentSelected() {
    return StoreRegistry.getStringStore().findEntry(ChannelManager.RECENTS_LIST);
  }

  public static void addRecent(TreeNode candidate, ContentSpec channel, boolean unique_check) {
    candidate = candidate.copy();
    TreeNode recent = getCurrentSelected();
    Vector items = recent.getChildList();
    if (items == null) {
      items = new Vector();
    } else {
      // Removing an equal entry first moves it to the front rather than listing it twice.
      items.removeElement(candidate);
    }
    items.insertElementAt(candidate, 0);
    // keep at most 20 recent items
    while (items.size() > 20) {
      items.removeElementAt(items.size() - 1);
    }
    recent.setChildren(items);
    StoreRegistry.getStringStore().putEntry(recent);
    StoreRegistry.getStringStore().flush();

    String title = channel.getTitle();
    if (title == null) {
      title = "";
    }
    String message = Strings.get(285, new String[] { title });
    ScreenDialog.showError(message);
  }

  /**
   * Addable only with a title, a sender other than the recents channel, and a metadata type code
   * other than 18; a failed lookup counts as not special.
   */
  public static boolean isAddable(TreeNode candidate, TreeNode sender) {
    boolean sender_channel = sender != null
        && ChannelManager.RECENTS_CHANNEL.equals(sender.toLocator());
    boolean no_title = candidate.getTitle() == null;
    boolean special = false;
    try {
      special = StoreRegistry.getMdStore().lookup(candidate.getData())
          .getTypeCode() == (short) 18;
    } catch (Exception e) {
    }
    return !no_title && !sender_channel && !special;
  }

  public final synchronized void onScreenChanged(ScreenCommandHandler handler, Displayable screen) {
    TreeNode selected = getSecondarySelected();
    Vector items;
    // Details are offered only in selector mode 0, for a selection still among the stored recents.
    boolean show_details = getSelector().getMode() == 0
        && selected != null && (items = getCurrentSelected().getChildList()) != null
        && items.contains(selected);

    if (show_details) {
      handler.showCommand(MainCommands.DETAILS_ACTION);
    }
    super.onScreenChanged(handler, screen);
  }

  public final void onCommand(CommandSpec cmd, Displayable screen) {
    TreeNode node = getSecondarySelected();
    ContentSpec item = HistoryNavigator2.forPage(node);

    // Commands from this screen handle details and pass the rest to the superclass; others are
    // answers from the panel.
    if (screen == getDisplay()) {
      if (cmd == MainCommands.DETAILS_ACTION) {
        if (node != null) {
          ScreenDialog.showResourcePanel(Strings.get(195, new String[] { item.getTitle() }),
              ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
        }
      } else {
        super.onCommand(cmd, screen);
        return;
      }
    } else {
      if (cmd == MainCommands.CANCEL_ACTION) {
        removeRecents(item, node);
        updateCommands();
        ScreenManager.getInstance().remove(screen);
      } else if (cmd == MainCommands.CONFIRM_ACTION) {
        ScreenManager.getInstance().remove(screen);
      }
    }

  }

  private static void removeRecents(ContentSpec item, TreeNode candidate) {
    candidate = candidate.copy();
    TreeNode recent = getCurrentSelected();
    Vector items = recent.getChildList();
    if (items != null) {
      items.removeElement(candidate);
      recent.setChildren(items);
    } else {
      return;
    }
    StoreRegistry.getStringStore().putEntry(recent);
    StoreRegistry.getStringStore().flush();
    String message = Strings.get(93, new String[] { item.getTitle() });
    ScreenDialog.showError(message);
  }

}
