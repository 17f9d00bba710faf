/*
 * Moves through a tree of entries held in an EntryCache and keeps a history stack of ItemKeys. The
 * stack's first element is the constructor's location and its last is the current page. Requests
 * go through execute, which records the action code and location, picks a sync handler, shows a
 * progress panel and starts the handler. The handler's onStatus callback then calls performAction,
 * which may first run a SendTask for a cached record on the page's host channel; applyAction then
 * pushes, pops or refreshes commands. Entries needing no fetch go straight to performAction.
 * setView must be called before any navigation, because these paths use the view.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class HistoryNavigator2 implements StatusListener, CommandListener2 {
    private ItemScreen view;
    private EntryCache store;
    /**
     * Mode 1 builds pages with TreeBuilder from the search query and never creates a handler for
     * action 3.
     */
    private short mode;
    /**
     * Location from the last execute, replayed by onStatus and used in its log entry.
     */
    private ItemKey currentLocation;
    /**
     * Stack of ItemKeys: action 0 pushes, action 1 pops, and goBack never pops the first entry.
     */
    private ObjectList history = new ObjectList();
    /**
     * Action code from the last execute, replayed by onStatus once its handler succeeds.
     */
    private short action;
    private Alert2 progressIndicator;
    /**
     * Handler in flight, which onCommand can cancel; onStatus clears it.
     */
    private AbstractSyncHandler pendingAction = null;
    /**
     * -1 means no scroll position; execute sets another value only in mode 1.
     */
    private int scrollIndex = -1;
    /**
     * Folder-flagged nodes gathered by open for the channels page. onStatus reapplies them after a
     * sync and then clears them.
     */
    private Vector pendingItems = null;

    public HistoryNavigator2(ItemKey location, EntryCache store, short mode) {
        this.store = store;
        this.mode = mode;
        this.history.add(location);
    }

    public final short getMode() {
        return this.mode;
    }

    /**
     * No fetch happens here: the node's locator is applied as action 0, which pushes it onto the
     * history.
     */
    public final void refresh(TreeNode node) {
        this.view.setState((short) 0);
        this.performAction((short) 0, node.toLocator());
    }

    public final void navigateTo(TreeNode node, ItemKey key) {
        if (node == null || node.toLocator() == null) {
            throw new IllegalArgumentException();
        }
        // A fetch runs when the key has no stored entry, or when the entry has a title and
        // canMove. Otherwise the page is shown from the store.
        TreeNode node2 = this.store.findEntry(key);
        if (node2 == null || node2.getTitle() != null && node2.canMove()) {
            this.execute((short) 0, key, node.toLocator(), 0);
        } else {
            this.view.setState((short) 0);
            this.performAction((short) 0, node.toLocator());
        }
    }

    /**
     * Looks at the entry below the current one. With a single entry it returns, and if that entry
     * or its locator is missing nothing happens.
     */
    public final void goBack() {
        ItemKey key;
        if (this.history.size() <= 0) {
            throw new IllegalStateException();
        }
        if (this.history.size() == 1) {
            return;
        }
        TreeNode node = this.store.findEntry(key = this.history.get(this.history.size() - 2));
        if (node == null || node.toLocator() == null) {
            return;
        }
        key = node.toLocator();
        // An untitled or visible entry is popped locally. Otherwise execute fetches it as action
        // 1, and onStatus pops the entry after success.
        if (node.getTitle() == null || node.isVisible()) {
            this.view.setState((short) 1);
            this.performAction((short) 1, key);
        } else {
            this.execute((short) 1, key, key, 0);
        }
    }

    public final void open(ItemKey key) {
        TreeNode node = this.store.findEntry(key);
        // Only the channels page gathers folder-flagged nodes, so that onStatus can restore their
        // flags; an empty result is stored as null.
        if (node == null || !ChannelManager.getChannelsKey().getId().equals(node.getTitle())) {
            this.pendingItems = null;
        } else {
            Vector vector = new Vector();
            TreeNode node2 = StoreRegistry.getStringStore().findEntry(ChannelManager.getChannelsKey());
            Vector children = node2.getChildList();
            Vector vector2;
            if (children == null) {
                vector2 = null;
            } else {
                Enumeration enumeration = children.elements();
                while (enumeration.hasMoreElements()) {
                    this.collectMarked((TreeNode) enumeration.nextElement(), vector);
                }
                vector2 = vector.isEmpty() ? null : vector;
            }
            this.pendingItems = vector2;
        }
        this.execute((short) 2, key, key, 0);
    }

    public final void openWithIndex(ItemKey key, int index) {
        this.execute((short) 2, key, key, index);
    }

    public final void replaceWith(ItemKey key) {
        this.execute((short) 3, key, key, 0);
    }

    public final void refreshWith(ItemKey key) {
        this.execute((short) 4, key, key, 0);
    }

    public final int getScrollIndex() {
        return this.scrollIndex;
    }

    public final void clearScrollIndex() {
        this.scrollIndex = -1;
    }

    /**
     * Walks the subtree depth-first and writes each node back with putEntry after its children. A
     * node whose equal is in vector with the same parent gets its folder flag set. A selected node
     * is followed through resolveEntry instead of through its own children.
     */
    private void visitTree(TreeNode node, Vector vector) {
        int n = vector.indexOf(node);
        if (n != -1) {
            TreeNode node2 = (TreeNode) vector.elementAt(n);
            if (node2.getParent() != null && node2.getParent().equals(node.getParent())) {
                node.setFolder(true);
            }
        }
        if (node.isSelected()) {
            TreeNode node3 = this.store.resolveEntry(node);
            this.visitTree(node3, vector);
        } else {
            Vector vector3;
            if ((vector3 = node.getChildList()) != null) {
                Enumeration enumeration = vector3.elements();
                while (enumeration.hasMoreElements()) {
                    this.visitTree((TreeNode) enumeration.nextElement(), vector);
                }
            }
        }

        this.store.putEntry(node);
    }

    /**
     * Adds the node if it is a folder, then looks at its direct children. Folder children are
     * added without descending into them; selected children are resolved and searched recursively;
     * other children are skipped along with their subtrees.
     */
    private void collectMarked(TreeNode node, Vector vector) {
        if (node.isFolder()) {
            vector.addElement(node);
        }
        Vector vector2;
        if ((vector2 = node.getChildList()) == null) {
            return;
        }
        Enumeration enumeration = vector2.elements();
        while (enumeration.hasMoreElements()) {
            TreeNode node2 = (TreeNode) enumeration.nextElement();
            if (node2.isFolder()) {
                vector.addElement(node2);
                continue;
            }
            if (!node2.isSelected()) {
                continue;
            }
            TreeNode node3 = this.store.resolveEntry(node2);
            this.collectMarked(node3, vector);
        }
    }

    private void execute(short action, ItemKey location, ItemKey playHandle, int scrollIndexHint) {
        AbstractSyncHandler syncHandler = null;
        if (playHandle != null) {
            Vector all = new Vector();
            // Expired tag sets whose value equals the handle's id are opened together in one
            // TopicBrowser before navigation goes on.
            Enumeration enumeration = TagCache.getInstance().getExpired().elements();
            while (enumeration.hasMoreElements()) {
                TagSet tagSet = (TagSet) enumeration.nextElement();
                if (playHandle.getId() == null || !playHandle.getId().equals(tagSet.getValue())) {
                    continue;
                }
                all.addElement(tagSet);
            }
            if (!all.isEmpty()) {
                new TopicBrowser(all, null).start();
            }
        }
        // Reset on every call; the recorded action and location are what onStatus replays.
        this.scrollIndex = -1;
        this.action = action;
        this.currentLocation = playHandle;
        TreeNode node = this.store.findEntry(location);
        if (action == 0 || action == 1 || action == 2) {
            if (this.mode == 1) {
                // For example, with a hint of 3 and 5 mapped children, scrollIndex becomes 4, the
                // last child.
                if (scrollIndexHint > 0 && node != null) {
                    this.scrollIndex = node.getMappedChildren(this.store).size() - 1;
                }
                syncHandler = new TreeBuilder(location, SearchScreen.searchQuery, scrollIndexHint, this);
            } else if (ChannelManager.getChannelsKey().equals(location)) {
                syncHandler = new ListenerSetup(location, this);
            } else if (node == null) {
                syncHandler = new DiscoveryRequest(location, this);
            } else if ("<internal>".equals(node.getNamespace())) {
                // The client's own pages (the "new" and "hot" tabs) have no server: shown from the store
                this.view.setState(action);
                this.performAction(action, playHandle);
            } else {
                syncHandler = new DiscoveryRequest(node, this);
            }
        } else if (action == 3) {
            // Actions 3 and 4 create a handler only when they find keys to fetch. With none,
            // nothing is shown and the view state stays unchanged.
            if (node != null && this.mode != 1) {
                Vector targets = this.collectTargets(node);
                if (targets.size() > 0) {
                    syncHandler = new GroupedListScreen(targets, this);
                }
            }
        } else if (action == 4 && node != null) {
            Vector missing = this.collectMissing(node);
            if (missing.size() > 0) {
                syncHandler = new GroupedListScreen(missing, this);
            }
        }

        if (syncHandler != null) {
            String message;
            // The channels page uses message 132. Actions 0 to 2 use 131, or 133 filled with the
            // spec name when the node's data has a named spec; actions 3 and 4 use 131.
            if (ChannelManager.getChannelsKey().equals(location)) {
                message = Strings.get(132);
            } else if (action != 3 && action != 4) {
                message = Strings.get(131);
                ContentSpec spec;
                if (node != null && node.getData() != null && (spec = (ContentSpec) StoreRegistry.getMdStore().lookup(node.getData())) != null &&
                        !Encoder.isEmpty(spec.getName())) {
                    message = Strings.get(133, new String[]{spec.getName()});
                }
            } else {
                message = Strings.get(131);
            }

            // The new panel is shown before the old one is removed, so a request issued while
            // another is running replaces its panel.
            Alert2 dummyListener = this.progressIndicator;
            this.progressIndicator = ScreenDialog.showPanelWithListener(message, 0, this);
            if (dummyListener != null) {
                ScreenManager.getInstance().remove(dummyListener);
            }
            this.view.setState(action);
            syncHandler.start();
            this.pendingAction = syncHandler;
        }
    }

    /**
     * Returns keys of children with kind 4 and a title, the same kind that filterChildren leaves
     * out. The result is empty when the node or its mapped children are missing.
     */
    private Vector collectTargets(TreeNode node) {
        Vector vector = new Vector();
        if (node == null) {
            return vector;
        }
        Vector vector2 = node.getMappedChildren(this.store);
        if (vector2 == null) {
            return vector;
        }
        Enumeration enumeration = vector2.elements();
        while (enumeration.hasMoreElements()) {
            TreeNode node2 = (TreeNode) enumeration.nextElement();
            if (node2.getKind() != 4 || node2.getTitle() == null) {
                continue;
            }
            ItemKey key = node2.toLocator();
            vector.addElement(key);
        }
        return vector;
    }

    /**
     * Returns data keys of children that have an id but no ContentSpec in the metadata store yet.
     */
    private Vector collectMissing(TreeNode node) {
        Vector vector = new Vector();
        if (node == null) {
            return vector;
        }
        Vector vector2 = node.getMappedChildren(this.store);
        if (vector2 == null) {
            return vector;
        }
        Enumeration enumeration = vector2.elements();
        while (enumeration.hasMoreElements()) {
            ContentSpec specification;
            ItemKey key = ((TreeNode) enumeration.nextElement()).getData();
            if (key == null || key.getId() == null || (specification = (ContentSpec) StoreRegistry.getMdStore().lookup(key)) != null) {
                continue;
            }
            vector.addElement(key);
        }
        return vector;
    }

    private void performAction(short action, ItemKey playHandle) {
        // For actions 0 and 2, the page comes from the view's secondary selection or secondary
        // item, with exceptions ignored. If neither gives a page, the selector's current page is
        // used.
        if (action == 0 || action == 2) {
            TreeNode node = null;
            try {
                if (action == 0) {
                    node = this.view.getSecondarySelected();
                } else if (action == 2) {
                    node = this.view.getSecondaryItem();
                }
            } catch (Exception ignored) {
            }
            if (node == null) {
                node = this.view.getSelector().getCurrentPage();
            }
            ItemKey channelKey = null;
            String link = node.getNamespace();
            Namespace namespace = Namespace.forName(link);
            String host = namespace.getHost();
            // Only a namespace with a host yields a channel key for looking up a cached record.
            if (host != null) {
                channelKey = new ItemKey(host, link, null);
            }
            InteractionElement task = null;
            if (channelKey != null) {
                AlertDispatcher.getInstance();
                task = AlertDispatcher.getCachedRecord(channelKey);
            }
            if (task != null) {
                // The cached record is confirmed on its own thread before the action goes on
                new SendTask(this, task, action, playHandle, channelKey, node).start();
                return;
            }
        }
        this.applyAction(action, playHandle);
        return;
    }

    /**
     * Actions 2 to 4 leave the history unchanged and only update the commands.
     */
    private void applyAction(short action, ItemKey key) {
        switch (action) {
            case 0: {
                this.history.add(key);
                this.view.navigateBack();
                break;
            }
            case 2:
            case 3:
            case 4: {
                this.view.updateCommands();
                break;
            }
            case 1: {
                // goBack issues action 1 only when at least two entries exist.
                int last = this.history.size() - 1;
                this.history.remove(last);
                this.view.navigateBack();
                break;
            }
        }
    }

    public final void setView(ItemScreen view) {
        this.view = view;
    }

    public final TreeNode getCurrentPage() {
        TreeNode node = this.store.findEntry(this.history.last());
        return node;
    }

    /**
     * Returns null when the node has no mapped children. Otherwise the result is a new vector
     * without kind-4 children, and the mapped vector is left as it was.
     */
    public final Vector filterChildren(TreeNode node) {
        Vector vector = node.getMappedChildren(this.store);
        if (vector != null) {
            Vector vector2 = new Vector(vector.size());
            Enumeration enumeration = vector.elements();
            while (enumeration.hasMoreElements()) {
                TreeNode node2 = (TreeNode) enumeration.nextElement();
                if (node2.getKind() == 4) continue;
                vector2.addElement(node2);
            }
            vector = vector2;
        }
        return vector;
    }

    /**
     * 0 at the starting page.
     */
    public final int getHistoryIndex() {
        return this.history.size() - 1;
    }

    /**
     * Status 1 logs a 2101 step with the location's URL when logging is on, shows an info message
     * and only updates commands. Status 3 shows an error and updates commands. Any other status,
     * including 2 after its info message, counts as success: pendingItems are reapplied, log
     * entries are submitted and the recorded action is performed.
     */
    public final void onStatus(int i) {
        try {
            if (i == 1) {
                EventLog eventLog;
                if (LogManager.isActive() &&
                        (eventLog = LogManager.getInstance().getEntry((String) null, true)) != null) {
                    StpEventRecord step = eventLog.addEntry((short) 2101, this.currentLocation, null, null);
                    step.putExtension((byte) 4, UrlUtil.formatUrl(this.currentLocation));
                    LogManager.getInstance().storeEntry(eventLog, false);
                }
                ScreenDialog.showInfo(Strings.get(166));
                this.view.updateCommands();
            } else if (i == 3) {
                ScreenDialog.showError(Strings.get(147));
                this.view.updateCommands();
            } else {
                if (i == 2) {
                    ScreenDialog.showInfo(Strings.get(170));
                }
                if (this.pendingItems != null) {
                    Vector vector = this.pendingItems;
                    TreeNode node = StoreRegistry.getStringStore().findEntry(ChannelManager.getChannelsKey());
                    Vector vector2 = node.getChildList();
                    if (vector2 != null) {
                        Enumeration enumeration = vector2.elements();
                        while (enumeration.hasMoreElements()) {
                            this.visitTree((TreeNode) enumeration.nextElement(), vector);
                        }
                    }
                    this.pendingItems = null;
                }
                if (LogManager.isActive()) {
                    LogManager.getInstance().submitEntries(false);
                }
                this.performAction(this.action, this.currentLocation);
            }
            AppStartupTask.tryNotify();
        } finally {
            ScreenManager.getInstance().remove(this.progressIndicator);
            this.progressIndicator = null;
            this.pendingAction = null;
            ScreenDialog.hideWaitScreen();
        }
    }

    /**
     * Only a non-sync finish shows a message.
     */
    public final void onFinished(boolean sync) {
        if (sync) {
            return;
        }
        ScreenDialog.showInfo(Strings.get(183));
    }

    /**
     * Progress totals are passed to the panel only while one is shown.
     */
    public final void onStart(long total) {
        if (this.progressIndicator != null) {
            this.progressIndicator.onStart(total);
        }
    }

    public final void onEnd(long total) {
        if (this.progressIndicator != null) {
            this.progressIndicator.onEnd(total);
        }
    }

    public static ContentSpec forLocation(ItemKey key) {
        return HistoryNavigator2.resolve(key, null);
    }

    /**
     * A null node resolves to the internal placeholder.
     */
    public static ContentSpec forPage(TreeNode node) {
        if (node != null) {
            return HistoryNavigator2.resolve(node.getData(), node);
        }
        return HistoryNavigator2.resolve(null, node);
    }

    // Falls back to a placeholder spec when none is registered for the key
    private static ContentSpec resolve(ItemKey key, TreeNode fallbackNode) {
        ContentSpec spec = null;
        if (key != null) {
            spec = (ContentSpec) StoreRegistry.getMdStore().lookup(key);
        }
        // A placeholder is built from the key's namespace and extra; failing that, from the node's
        // id and title, with the title as a default Uri; failing that, from the internal
        // namespace. Each placeholder gets icon type 29.
        if (spec == null) {
            ContentVariantGroup group = null;
            if (key != null && key.getExtra() != null) {
                group = new ContentVariantGroup(key.getNamespace(), key.getExtra());
                group.setName(key.getExtra());
            } else if (fallbackNode != null && fallbackNode.getTitle() != null) {
                group = new ContentVariantGroup(fallbackNode.getId(), "-");
                group.setName(fallbackNode.getTitle());
                group.setDefaultValue(new Uri(fallbackNode.getTitle(), null));
            } else {
                group = new ContentVariantGroup("<internal>", "-");
            }
            spec = group;
            group.setIconType((byte) 29);
        }
        return spec;
    }

    /**
     * Walks the history from newest to oldest and returns the first page whose spec is an AdConfig
     * with both primary and secondary set. A page whose spec is not an AdConfig throws
     * ClassCastException and is skipped. Returns null when no page matches.
     */
    public final AdConfig findActiveEntry() {
        int currentIndex = this.history.size() - 1;
        while (currentIndex >= 0) {
            ItemKey key = this.history.get(currentIndex);
            try {
                AdConfig topic;
                TreeNode node = this.store.findEntry(key);
                if ((topic = (AdConfig) HistoryNavigator2.forPage(node)).getPrimary() != null
                        && topic.getSecondary() != null) {
                    return topic;
                }
            } catch (Exception exception) {
            }
            --currentIndex;
        }
        return null;
    }

    /**
     * Only the search action cancels a pending handler; the wait screen shown here is hidden in
     * onStatus's finally block.
     */
    public final void onCommand(CommandSpec command, Displayable displayable) {
        if (command == MainCommands.SEARCH_ACTION && this.pendingAction != null) {
            ScreenDialog.showWaitScreen();
            this.pendingAction.cancel();
        }
    }

    public final void onKey(short keyCode, Displayable displayable) {
    }

    /**
     * Package-private static access to applyAction, for code that holds a navigator outside this
     * class.
     */
    static void runAction(HistoryNavigator2 navigator, short action, ItemKey key) {
        navigator.applyAction(action, key);
    }

    /**
     * Package-private static access to the navigator's view.
     */
    static ItemScreen getView(HistoryNavigator2 navigator) {
        return navigator.view;
    }
}
