import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * The <code>TabView</code> class implements the view used to display ads in "New" and "Hot" tabs.
 */
public final class TabView extends ItemScreen implements StatusListener, Runnable {
    
    /**
     * The loader implementation.
     */
    private TopicBrowser loader = null;
    
    /**
     * The wait screen where the user can cancel the update.
     */
    private Alert2 waitScreen = null;
    
    /**
     * The list of items that have to be updated. <code>null</code> indicates that all items are updated.
     */
    private Vector pendingItems = null;
    
    /**
     * Whether it is necessary to require the client's confirmation.
     */
    private boolean confirmRequired = false;
    
    /**
     * Whether the user has confirmed the operation.
     */
    private boolean confirmed = false;
    
    /**
     * The operation mode. 0 - A new initial update. 1- A refresh operation.
     */
    private byte mode = 0;
    
    /**
     * The "New" tab item key.
     */
    public static final ItemKey NEW_TAG = new ItemKey("tag_new", "<internal>", null, null);
    
    /**
     * The "Hot" tab item key.
     */
    public static final ItemKey HOT_TAG = new ItemKey("tag_hot", "<internal>", null, null);
    
    /**
     * Creates a new tab view.
     * 
     * @param tag the ad tag branch ("new", "hot").
     * @param confirmRequired whether the client's confirmation is required before the first load.
     * @return the new tab view.
     */
    public static TabView of(final String tag, final boolean confirmRequired) {
        TabView view;
        if ("new".equals(tag)) {
            // New items
            rebuildTag(NEW_TAG, tag, Strings.get(273));
            view = new TabView(NEW_TAG);
        } else if ("hot".equals(tag)) {
            // Hot items
            rebuildTag(HOT_TAG, tag, Strings.get(271));
            view = new TabView(HOT_TAG);
        } else {
            throw new IllegalArgumentException();
        }
        view.confirmRequired = confirmRequired;
        return view;
    }
    
    /**
     * Refreshes the tab ads.
     * 
     * @return false when there are no expired ads and thus must not start an update.
     */
    public boolean startUpdate() {
        // Determine the expired tag sets (HOT, NEW)
        pendingItems = TagCache.getInstance().getExpired();
        // An empty expired set leaves pendingItems null so onStatus deletes nothing.
        if (pendingItems.isEmpty()) {
            pendingItems = null;
            return false;
        } else {
            mode = 1;
            new Thread(this).start();
            return true;
        }
    }
    
    /**
     * Creates the tab view for the given tab key.
     * 
     * @param itemKey the item portal key.
     */
    private TabView(final ItemKey itemKey) {
        super(new HistoryNavigator2(itemKey, StoreRegistry.getStringStore(), (short) 0), new SceneCanvas(),
                (short) 1, 0, (short) 2);
    }
    
    /**
     * Returns the number of items given a tag.
     * 
     * @param tag the tag.
     * @return the number of items.
     */
    public static int loadItems(final ItemKey tag) {
        int count = 0;
        final TreeNode tabNode = StoreRegistry.getStringStore().findEntry(tag);
        if (tabNode != null) {
            final Vector items = tabNode.getMappedChildren(StoreRegistry.getStringStore());
            if (items != null) {
                count = items.size();
            }
        }
        return count;
    }
    
    /**
     * Rebuilds the ads associated to the recent tabs.
     */
    public static void refreshTags() {
        rebuildTag(NEW_TAG, "new", Strings.get(273));
        rebuildTag(HOT_TAG, "hot", Strings.get(271));
    }
    
    /**
     * Rebuilds the ads associated to a tab.
     * 
     * @param itemKey the key associated to the tab.
     * @param key the ad tag.
     * @param title the tag description.
     */
    private static void rebuildTag(final ItemKey itemKey, final String key, final String title) {
        final TreeNode rootNode = ChannelManager.createNode(itemKey.getId(), title, "", false, (byte) 0);
        final Vector references = new Vector();
        for (Enumeration bucketIt = TagCache.getInstance().getEntries(); bucketIt.hasMoreElements();) {
            final Vector bucket = (Vector) bucketIt.nextElement();
            for (Enumeration entryIt = bucket.elements(); entryIt.hasMoreElements();) {
                final TagSet entry = (TagSet) entryIt.nextElement();
                // Expired tag sets are skipped; only live sets matching this tag give ads.
                final boolean expired = entry.getExpiry().getTime() < System.currentTimeMillis();
                if (!expired) {
                    if (key.equals(entry.getTag())) {
                        for (Enumeration adIt = entry.getAds().elements(); adIt.hasMoreElements();) {
                            // Sort the references by state (descending order)
                            insertSorted(references, (AdRecord) adIt.nextElement());
                        }
                    }
                }
            }
        }
        final Vector adNodes = new Vector();
        for (Enumeration referenceIt = references.elements(); referenceIt.hasMoreElements();) {
            final AdRecord adRecord = (AdRecord) referenceIt.nextElement();
            final ItemKey adKey = adRecord.getSpotType();
            if (adKey != null) {
                // Only ads present in the store are listed
                final TreeNode adNode = StoreRegistry.getStringStore().findEntry(adKey);
                if (adNode != null) {
                    final int adType = adNode.getKind();
                    // Nodes of kind 1 are left out; each listed node is a copy carrying the key's
                    // id, namespace and extra as title.
                    if (adType != 1) {
                        final TreeNode cachedNode = new TreeNode(adKey.getId(), adKey.getNamespace());
                        cachedNode.setTitle(adKey.getExtra());
                        adNodes.addElement(cachedNode.copy());
                    }
                }
            }
            
        }
        // Replaces the tab root node, including its children, in the store.
        rootNode.setChildren(adNodes);
        StoreRegistry.getStringStore().putEntry(rootNode);
    }
    
    /**
     * Inserts an ad record keeping the collection in descending state order.
     * 
     * @param nodes the nodes collection to be sorted.
     * @param node reference to be sorted.
     */
    private static void insertSorted(final Vector nodes, final AdRecord node) {
        int index = 0;
        int begin = 0;
        int end = nodes.size();
        final int state = node.getState();
        // Binary search for the first index whose state is not greater; equal states go in front
        // of earlier ones. Example: states [5,3,3,1] with new state 3 gives index 1.
        while (begin != end) {
            index = (begin + end) / 2;
            final AdRecord nodeAt = (AdRecord) nodes.elementAt(index);
            if (nodeAt.getState() > state) {
                begin = index + 1;
            } else {
                end = index;
            }
        }
        nodes.insertElementAt(node, begin);
    }
    
    /**
     * Setups the list contents from the data.
     * 
     * @param sourceIndex the source index.
     * @param screenIndex the screen index.
     */
    protected void setupSingleList(final int sourceIndex, final int screenIndex) {
        super.setupSingleList(sourceIndex, screenIndex);
        // Mode 1 for the Hot tab, 2 for New, chosen after the base list is set up.
        if (getSelector().getCurrentPage().toLocator().equals(HOT_TAG)) {
            pages.setFilter((byte) 1);
        } else if (getSelector().getCurrentPage().toLocator().equals(NEW_TAG)) {
            pages.setFilter((byte) 2);
        }
    }
    
    /**
     * Navigates back to the parent item using the navigator.
     */
    public void navigateBack() {
        
        // At the root the screen is configured with last argument 2 and deeper with 0, before the
        // base class moves back.
        if (getSelector().getHistoryIndex() == 0) {
            configure((short) 1, 0, (short) 2);
        } else {
            configure((short) 1, 0, (short) 0);
        }
        super.navigateBack();
    }
    
    /**
     * Updates the screen and the current command state if necessary.
     * 
     * @param s the screen command handler.
     * @param d the displayable that has changed.
     */
    public synchronized void onScreenChanged(final ScreenCommandHandler s, final Displayable d) {
        if (getSelector().getHistoryIndex() == 0) {
            // Associate a function key to refresh the browser
            s.showCommand(MainCommands.REQUEST_ACTION);
        }
        super.onScreenChanged(s, d);
    }
    
    /**
     * Updates the browser or opens an item using a command.
     * 
     * @param command the command to process.
     * @param d the source displayable.
     */
    public void onCommand(final CommandSpec command, final Displayable d) {
        
        if (d == getDisplay()) {
            if (command == MainCommands.REQUEST_ACTION && getSelector().getHistoryIndex() == 0) {
                // Objective: Update all items
                mode = 0;
                new Thread(this).start();
            } else if (command == MainCommands.REFRESH_ACTION) {
                // Confirmation is only asked for at the root when the view was built to require
                // it.
                if (!confirmRequired || getSelector().getHistoryIndex() != 0) {
                    // Lay the channel screens out again
                    ChannelManager.getInstance().invalidate();
                    super.onCommand(command, d);
                } else {
                    // Request confirmation
                    super.onCommand(MainCommands.ABOUT_ACTION, d);
                }
            } else {
                super.onCommand(command, d);
            }
        } else if (d == waitScreen && command == MainCommands.SEARCH_ACTION) {
            // Client's cancellation
            ScreenDialog.showWaitScreen();
            // Assumes a load is running; loader is set in run before the wait screen appears.
            loader.cancel();
        }
    }
    
    /**
     * Handles the final status of an update.
     * 
     * @param code the notification line code.
     */
    public void onStatus(final int code) {
        if (AbstractSyncHandler.isTerminalCode(code)) {
            if (code == 2) {
                ScreenDialog.showInfo(Strings.get(170));
            }
            
            // Delete the cached tags that have not been updated
            if (pendingItems != null) {
                Vector deleted = new Vector();
                final Enumeration expiredIt = TagCache.getInstance().getExpired().elements();
                while (expiredIt.hasMoreElements()) {
                    final TagSet entry = (TagSet) expiredIt.nextElement();
                    // Deletion is gathered first and done afterwards so the cache is not changed
                    // while its expired list is being walked.
                    if (pendingItems.contains(entry)) {
                        deleted.addElement(entry);
                    }
                }
                final Enumeration deletedIt = deleted.elements();
                while (deletedIt.hasMoreElements()) {
                    final TagSet entry = (TagSet) deletedIt.nextElement();
                    TagCache.getInstance().remove(entry.getTag(), entry.getChannelId(), entry.getCategoryId());
                }
                pendingItems = null;
            }
            
            updateSelection((ItemKey) null, (ItemKey) null);
        } else if (code == 1) {
            ScreenDialog.showInfo(Strings.get(166));
        } else if (code == 3) {
            ScreenDialog.showError(Strings.get(147));
        }
        // Cleanup runs for every code, terminal or not.
        ScreenManager.getInstance().remove(waitScreen);
        waitScreen = null;
        loader = null;
        ScreenDialog.hideWaitScreen();
    }
    
    /**
     * Shows a message when the operation did not succeed.
     * 
     * @param success whether the finish operation was successful.
     */
    public void onFinished(final boolean success) {
        if (!success) {
            ScreenDialog.showInfo(Strings.get(183));
        }
    }
    
    /**
     * Passes the total byte count to the wait screen.
     * 
     * @param totalBytes the total byte count.
     */
    public void onStart(final long totalBytes) {
        if (waitScreen != null) {
            waitScreen.setTotal(totalBytes);
        }
    }
    
    /**
     * Increase the number of downloaded bytes.
     * 
     * @param bytes the byte count.
     */
    public void onEnd(final long bytes) {
        // The wait screen is null before run shows it and after onStatus clears it, so progress
        // calls outside that span are ignored.
        if (waitScreen != null) {
            waitScreen.advance(bytes);
        }
    }
    
    /**
     * Updates the tab using an asynchronous thread.
     */
    public void run() {
        // Confirmation is asked at most once per view; a refusal ends the thread with no load.
        if (confirmRequired && !confirmed) {
            // Client's confirmation
            if (!ScreenDialog.confirmResource(Strings.get(108), ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION)) {
                return;
            }
            confirmed = true;
        }
        // Mode 1 reloads only the pending tag sets, mode 0 every update item with a full-update
        // mark.
        if (mode == 1) {
            // Volatile tags are updated - Partial update
            loader = new TopicBrowser(pendingItems, this);
        } else if (mode == 0) {
            // First update
            loader = new TopicBrowser(ChannelManager.getUpdateItems(), this);
            loader.markForced(true);
        }
        
        waitScreen = ScreenDialog.showPanelWithListener(Strings.get(269), 0, this);
        
        // Synchronous load
        loader.load();
        
    }
    
}
