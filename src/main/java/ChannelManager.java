/**
 * The channels: the master server and its default (root) channel, the screen that browses the
 * channel tree, the search screen and the keys of the records the client keeps for itself.
 */
public final class ChannelManager implements MainView {
    /** Namespace of the records the client makes itself (pages shown from the store). */
    private static final String LOCAL = "<internal>";

    /** The root channel of the master server, as UrlUtil names a locator without id. */
    public static final ItemKey HOME_KEY = new ItemKey("root", "root", null);
    /** The node the search results are gathered under. */
    public static final ItemKey ROOT_ID = new ItemKey("search_root", LOCAL, null);
    public static ItemKey defaultRoot = ROOT_ID;
    public static final ItemKey RECENTS_CHANNEL = new ItemKey("recent", LOCAL, null);
    public static final ItemKey RECENT_KEY = RECENTS_CHANNEL;
    public static final ItemKey RECENTS_LIST = new ItemKey("recentList", LOCAL, null);
    public static final ItemKey SECURITY_KEY = new ItemKey("security", LOCAL, null);
    public static final ItemKey STATS_KEY = new ItemKey("stats", LOCAL, null);
    /** The services root of the master server: its groups of services, each a channel. */
    private static final ItemKey CHANNELS_KEY = new ItemKey("channels", HOME_KEY.getNamespace(), null);
    private static final ItemKey SEARCH_KEY = new ItemKey("search", LOCAL, null);
    /** The record listing the sites the user added by URL. */
    public static final ItemKey downloadRootKey = new ItemKey("download", LOCAL, null);

    private static ChannelManager instance;
    private static ItemKey defaultChannel;

    private ItemScreen root;
    private ItemScreen searchScreen;

    /**
     * The stored channel records come back; the client's own ones are made on the first start: the
     * sites added by URL, and the recent items channel, which lists the recent items record in its
     * place (a selected link).
     */
    private ChannelManager() {
        EntryCache store = StoreRegistry.getStringStore();
        store.loadAll();
        if (store.findEntry(downloadRootKey) == null) {
            store.putEntry(createNode(downloadRootKey.getId(), null, "", false, (byte) 1));
        }
        if (store.findEntry(RECENTS_LIST) == null) {
            TreeNode recent = createNode(RECENTS_CHANNEL.getId(), null, "", false, (byte) 1);
            TreeNode link = createNode(RECENTS_LIST.getId(), null, "", false, (byte) 4);
            link.setSelected(true);
            recent.addChild(link);
            store.putEntry(createNode(RECENTS_LIST.getId(), null, "", false, (byte) 1));
            store.putEntry(recent);
        }
    }

    public static synchronized ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    /**
     * Sets the master server; an http or https URL is required, otherwise
     * IllegalArgumentException is thrown. Its root channel becomes the default channel.
     */
    public static synchronized void setMasterServer(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")) || url.indexOf("://") + 3 >= url.length()) {
            throw new IllegalArgumentException("Invalid master server: " + url);
        }
        defaultChannel = new ItemKey(HOME_KEY.getId(), HOME_KEY.getNamespace(), null, url);
        if (!url.equals(ServerLocation.getRootLocation().getRootUri())) {
            ServerLocation.getRootLocation().setRootUri(url);
        }
    }

    /**
     * Like setMasterServer, but an invalid URL leaves the master server as it was.
     */
    public static void setCurrent(String url) {
        try {
            setMasterServer(url);
        } catch (IllegalArgumentException e) {
            // Keep the current master server
        }
    }

    public static synchronized ItemKey getDefaultChannel() {
        if (defaultChannel == null) {
            setCurrent(Settings.getString((short) 102));
        }
        return defaultChannel != null ? defaultChannel : HOME_KEY;
    }

    /**
     * The services root, named on the master server as the default channel is.
     */
    public static ItemKey getChannelsKey() {
        return new ItemKey(CHANNELS_KEY.getId(), CHANNELS_KEY.getNamespace(), null, getDefaultChannel().getExtra());
    }

    /**
     * The record holding the search categories.
     */
    public static ItemKey getSearchUrl() {
        return SEARCH_KEY;
    }

    /**
     * Where the first update of the "new" and "hot" tabs starts.
     */
    public static ItemKey getUpdateItems() {
        return getDefaultChannel();
    }

    /**
     * Whether the navigator is the root screen's, at the channel it started at, where the main menu
     * applies; elsewhere the screen offers Close (a step back), as the search screen does.
     */
    public static boolean isBrowsable(HistoryNavigator2 navigator) {
        ItemScreen main = getInstance().root;
        return navigator.getHistoryIndex() == 0 && main != null && main.getSelector() == navigator;
    }

    /**
     * A node the client makes itself, in the internal namespace of its own pages.
     */
    public static TreeNode createNode(String id, String title, String checksum, boolean folder, byte kind) {
        TreeNode node = new TreeNode(id, LOCAL);
        node.setTitle(title);
        node.setChecksum(checksum);
        node.setFolder(folder);
        node.setKind(kind);
        return node;
    }

    /**
     * The screen browsing the channel tree from the default channel.
     */
    public final synchronized ItemScreen getRoot() {
        if (root == null) {
            root = new ItemScreen(new HistoryNavigator2(getDefaultChannel(), StoreRegistry.getStringStore(), (short) 0),
                    new SceneCanvas(), (short) 0, 1, (short) 0);
            applyStyle();
        }
        return root;
    }

    /**
     * Lays the root screen out in the style of setting 132: "tabUI", "gridUI" or "listUI".
     */
    public final synchronized void applyStyle() {
        String style = Settings.getString((short) 132);
        if ("gridUI".equals(style)) {
            getRoot().configure((short) 2, 0, (short) 0);
        } else if ("listUI".equals(style)) {
            getRoot().configure((short) 1, 0, (short) 0);
        } else {
            getRoot().configure((short) 0, 1, (short) 0);
        }
    }

    public final HistoryNavigator2 getTree() {
        return getRoot().getSelector();
    }

    public final synchronized ItemScreen getSearchScreen() {
        if (searchScreen == null) {
            searchScreen = new ItemScreen(new HistoryNavigator2(SEARCH_KEY, StoreRegistry.getStringStore(), (short) 2),
                    new SceneCanvas(), (short) 0, 0, (short) 0);
        }
        return searchScreen;
    }

    /**
     * The main view is the root screen, redrawn through this manager.
     */
    public final MainView getMainView() {
        return this;
    }

    /**
     * The channel lists changed: the root screen is laid out again.
     */
    public final synchronized void invalidate() {
        if (root != null) {
            root.relayout();
            ScreenManager.getInstance().refresh(root.getDisplay());
        }
    }

    /**
     * An item's look changed (such as an icon that arrived): the root screen is painted again.
     */
    public final synchronized void repaintItems() {
        if (root != null) {
            root.getDisplay().refresh();
        }
    }

    public final EntryCache getCategoryStore() {
        return StoreRegistry.getStringStore();
    }

    /**
     * After the master server changed: the screens are built again from the new default channel.
     */
    public final synchronized void reload() {
        root = null;
        searchScreen = null;
    }

    /**
     * Saves what the channels hold, so the next start finds it.
     */
    public final void stop() {
        StoreRegistry.resetAll();
    }
}
