/*
 * Central command handling for item screens: static CommandSpec instances define the commands,
 * addCommands picks which of them a handler shows for the current node and content, and
 * dispatchCommand routes a chosen command to a new screen, the host's selector, a download or
 * preview, a launcher or the sign-out steps. Commands are matched by object identity, so only
 * these exact instances are recognised. The static activeDialog and MESSAGE_ACTION fields are
 * shared by all instances: the dialog opened in dispatchCommand is closed in onCommand, and the
 * command built in addCommands is the one dispatchItemCommand compares against.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MainCommands implements CommandListener2 {

    public static final CommandSpec OPTIONS_ACTION = new CommandSpec(426, Command.OK, 2);

    public static final CommandSpec SEARCH_ACTION = new CommandSpec(415, Command.CANCEL, 3);

    public static final CommandSpec CANCEL_ACTION = new CommandSpec(440, Command.SCREEN, 2);

    public static final CommandSpec CONFIRM_ACTION = new CommandSpec(425, Command.CANCEL, 3);

    public static final CommandSpec BACK_ACTION = new CommandSpec(414, Command.BACK, 3);

    public static final CommandSpec REFRESH_ACTION = new CommandSpec(104, Command.OK, 2);

    public static final CommandSpec PLAY_ACTION = new CommandSpec(244, 318, Command.SCREEN, 3);

    public static final CommandSpec STOP_ACTION = new CommandSpec(245, 319, Command.SCREEN, 3);

    /**
     * Private, so within this class only addCommands shows it, for NamedContentSource content, and
     * only dispatchCommand acts on it.
     */
    private static CommandSpec LOGOUT_ACTION = new CommandSpec(37, 36, Command.ITEM, 7);

    public static final CommandSpec RETRY_ACTION = new CommandSpec(427, 428, Command.ITEM, 5);

    public static final CommandSpec HOME_ACTION = new CommandSpec(434, Command.ITEM, 6);

    /**
     * A command that opens details about an entity.
     */
    public static final CommandSpec DETAILS_ACTION = new CommandSpec(419, Command.ITEM, 7);

    /**
     * Shares its first argument with DETAILS_ACTION and RATE_ACTION but is a distinct instance, so
     * the DETAILS_ACTION branch does not handle it.
     */
    public static final CommandSpec SHARE_ACTION = new CommandSpec(419, 312, Command.ITEM, 7);

    public static final CommandSpec RATE_ACTION = new CommandSpec(419, 156, Command.ITEM, 8);

    public static final CommandSpec MENU_ACTION = new CommandSpec(315, Command.SCREEN, 10);

    private static CommandSpec DELETE_ACTION = new CommandSpec(299, Command.ITEM, 10);

    public static final CommandSpec SEND_ACTION = new CommandSpec(91, Command.ITEM, 2);

    public static final CommandSpec DOWNLOAD_ACTION = new CommandSpec(146, 157, Command.ITEM, 8);

    public static final CommandSpec SAVE_ACTION = new CommandSpec(78, Command.ITEM, 9);

    public static final CommandSpec PAY_ACTION = new CommandSpec(402, Command.ITEM, 10);

    public static final CommandSpec NEXT_ACTION = new CommandSpec(242, Command.ITEM, 15);

    public static final CommandSpec PREVIOUS_ACTION = new CommandSpec(374, Command.ITEM, 16);

    public static final CommandSpec INFO_ACTION = new CommandSpec(375, Command.SCREEN, 17);

    public static final CommandSpec UPDATE_ACTION = new CommandSpec(243, Command.SCREEN, 18);

    public static final CommandSpec REQUEST_ACTION = new CommandSpec(410, 408, Command.SCREEN, 11);

    public static final CommandSpec SUBSCRIBE_ACTION = new CommandSpec(409, 409, Command.SCREEN, 11);

    private static CommandSpec FLAG_ACTION = new CommandSpec(194, 193, Command.ITEM, 14);

    public static final CommandSpec OPEN_ACTION = new CommandSpec(328, Command.SCREEN, 22);

    public static final CommandSpec NEW_ACTION = new CommandSpec(277, 275, Command.SCREEN, 23);

    public static final CommandSpec BROWSE_ACTION = new CommandSpec(436, Command.SCREEN, 33);

    /**
     * Opens the link stored in setting 135.
     */
    public static final CommandSpec ACTION_PLACEHOLDER_A = new CommandSpec(411, Command.SCREEN, 36);

    public static final CommandSpec SEARCH_RESULTS_ACTION = new CommandSpec(423, Command.HELP, 37);

    public static final CommandSpec SETTINGS_ACTION = new CommandSpec(418, Command.SCREEN, 30);

    public static final CommandSpec MEDIA_ACTION = new CommandSpec(298, Command.ITEM, 1);

    public static final CommandSpec UPDATE_SUITE_ACTION = new CommandSpec(431, Command.ITEM, 2);

    public static final CommandSpec EXIT_ACTION = new CommandSpec(380, Command.STOP, 3);

    public static final CommandSpec EDIT_ACTION = new CommandSpec(51, Command.ITEM, 9);

    public static final CommandSpec MESSAGE_BOARD_ACTION = new CommandSpec(418, Command.ITEM, 8);

    /**
     * Built from the same arguments as RETRY_ACTION and APPLICATION_ACTION, yet a separate
     * command, because dispatchCommand compares instances with ==; each of the three takes its own
     * branch there.
     */
    public static final CommandSpec ITEM_ACTION = new CommandSpec(427, 428, Command.ITEM, 2);

    public static final CommandSpec APPLICATION_ACTION = new CommandSpec(427, 428, Command.ITEM, 2);

    public static final CommandSpec IMAGE_ACTION = new CommandSpec(439, 430, Command.ITEM, 3);

    public static final CommandSpec ABOUT_ACTION = new CommandSpec(421, Command.EXIT, 1000);

    // Built per selection in addCommands
    private static CommandSpec MESSAGE_ACTION = null;

    /**
     * Shared by all instances; it is set when the about dialog opens in dispatchCommand and
     * cleared by onCommand, and a new dialog is opened only while it is null.
     */
    private static Alert2 activeDialog;

    /**
     * The screen this listener serves; it may be null, in which case the selector handling, the
     * retry refresh and the open and request commands that need it are skipped.
     */
    private ItemScreen host;

    /**
     * Handles key input. 
     * 
     * @param key keycode
     * @return true if a screen was pushed for keys 0 to 2, false otherwise
     */
    public static boolean handleKey(short key) {
        // Keys 0 to 2 push a screen and return true. Keys 3 to 6 also open screens, but they leave
        // the switch by break and reach the final return false. Any other key returns false
        // without acting.
        switch (key) {
            case 0:
                TrackDetailScreen screen = new TrackDetailScreen();
                ScreenManager.getInstance().push(screen);
                return true;

            case 1:
                FetchScreen fetchScreen = new FetchScreen();
                ScreenManager.getInstance().push(fetchScreen);
                return true;
                
            case 2:
                // Create screen wrapper
                RecentItemsScreen recentScreen = new RecentItemsScreen();
                
                // Add to manager
                ScreenManager.getInstance().pushScreen(recentScreen.getDisplay(), 
                        recentScreen);
                
                // Set channel
                recentScreen.getSelector().open(
                        ChannelManager.RECENT_KEY);
                
                return true;
                
            // Both keys list the children of the channels root with no entry preselected.
            case 3:
            case 4:
                showItemList(null, true);
                break;
                
            // The tab view is pushed first, then its update is started, and only then is the tab
            // selected through its selector; key 6 does the same for the hot tab.
            case 5:
                final TabView tabView0 = 
                        TabView.of("new", false);
                
                // Add tab screen to manager
                ScreenManager.getInstance().pushScreen(tabView0.getDisplay(), 
                        tabView0);
                tabView0.startUpdate();
                
                // Select tab
                tabView0.getSelector().open(
                        TabView.NEW_TAG);
                
                break;

            case 6:
                final TabView tabView1 = 
                        TabView.of("hot", false);

                // Add tab screen to manager
                ScreenManager.getInstance().pushScreen(tabView1.getDisplay(), 
                        tabView1);
                tabView1.startUpdate();

                // Select tab
                tabView1.getSelector().open(
                        TabView.HOT_TAG);
                break;
                
            default:
                return false;
        }
        
        return false;
    }
    
    /**
     * Creates a locator for every child of the channels root node, each
     * carrying the child's title.
     * 
     * @return a Vector of ItemKey objects
     */
    private static Vector collectItems() {
        // Retrieve root node
        final TreeNode root = StoreRegistry.getStringStore().findEntry(
                ChannelManager.getChannelsKey());
        
        // Nothing to do
        if (root == null) {
            // With no channels root the list is empty, which showItemList reports with an alert.
            return new Vector();
        }
        
        // Map children using string db as storage
        Vector children;
        // Children are resolved through the string store, and a null result leaves the returned
        // vector empty; each locator then carries its child's title as its extra value.
        children = root.getMappedChildren(StoreRegistry.getStringStore());

        // Create result vector
        final Vector items = new Vector();

        // Import items to vector
        if (children != null) {
            Enumeration enumeration = children.elements();

            while (enumeration.hasMoreElements()) {
                TreeNode item = (TreeNode) enumeration.nextElement();

                // Create item key
                ItemKey key = item.toLocator();
                // Assign title
                key.setExtra(item.getTitle());
                // Add item to vector
                items.addElement(key);
            }
        }

        // Return items
        return items;
    }

    /**
     * The screen may be null; see host.
     */
    public MainCommands(ItemScreen screen) {
        host = screen;
    }

    /**
     * Command Listener
     * 
     * @param command command to be handled
     * @param baseScreen screen with an associated command listener
     */
    public final void onCommand(CommandSpec command, Displayable baseScreen) {
        // Check current screen
        if (baseScreen == activeDialog) {
            // Dismiss alert
            if (command == CANCEL_ACTION) {
                // Cancel drops the dialog reference before relaunching the startup task; any other
                // command only removes the dialog from the screen manager.
                activeDialog = null;
                AppStartupTask.launch(true, false);
            } else {
                ScreenManager.getInstance().remove(activeDialog);
            }
            
            // Cleared on both paths so the next about command can open a new dialog; events from
            // any other displayable are ignored.
            activeDialog = null;
        }
    }

    /**
     * Key events are ignored by this listener; key navigation goes through the static handleKey.
     */
    public final void onKey(short keyID, Displayable display) {
    }

    /**
     * Dispatches a command to screens, downloads, previews and players.
     *
     * @param command command to be handled
     * @param screen node the command applies to
     * @param locator locator of the selected item
     * @param fromScreen whether screen is used instead of the host's selected node
     */
    public final void dispatchCommand(CommandSpec command, 
            TreeNode screen, ItemKey locator, boolean fromScreen) {
        // These first branches open screens or the about dialog but do not return, so the same
        // command still runs through the host and content steps below.
        if (command == NEW_ACTION) {
            final ChannelListScreen channelListScreen = new ChannelListScreen();
            ScreenManager.getInstance().push(channelListScreen);
        } else if (command == BROWSE_ACTION) {
            final OptionsMenu optionsMenu = new OptionsMenu();
            ScreenManager.getInstance().push(optionsMenu);
        } else if (command == SEARCH_RESULTS_ACTION) {
            final MainMenu mainMenu = new MainMenu();
            ScreenManager.getInstance().push(mainMenu);
        } else if (command == ABOUT_ACTION) {
            // When setting 121 is true, a confirm/cancel dialog is shown once and its answer
            // arrives in onCommand; otherwise the startup task is relaunched at once, with the
            // same arguments that the dialog's cancel path uses.
            if (Settings.isTrue((short) 121)) {
                if (activeDialog == null) {
                    activeDialog = ScreenDialog.showResourcePanel(Strings.get(
                            190) + "\n" + "\n" +
                            AppStartupTask.getMessage(294), 
                            ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
                    activeDialog.setTitle(AppStartupTask.getMessage(294));
                }
            }
            else {
                AppStartupTask.launch(true, false);
            }
        }
        
        // Determine host screen selection
        if (host != null) {
            if (command == BACK_ACTION || command == REFRESH_ACTION) {
               // Back (or Close, which the host shows below its first page) steps up the selector
               // while it has depth, and only removes the host screen at the top level.
               if(host.getSelector().getHistoryIndex() > 0) {
                   host.getSelector().goBack();
               } else {
                   ScreenManager.getInstance().remove(host.getDisplay());
               }
            }
            
            // Determine screen/selection
            final TreeNode selection;

            // fromScreen picks the node passed in; otherwise the host's secondary selection is
            // used, and that may be null.
            if (fromScreen) {
                selection = screen;
            } else {
                selection = host.getSecondarySelected();
            }

            // Only kind 1 nodes get item commands. hosted is true only for a host selection while
            // the host's current item is the home channel, that is, with fromScreen false and
            // HOME_KEY current.
            if ((selection != null) && (selection.getKind() == 1)) {
                dispatchItemCommand(command, selection, !fromScreen &&
                        (ChannelManager.HOME_KEY.equals(ItemKey.of(host.getCurrentItem()))));
            }
        }

        // DetailsView
        if (command == DETAILS_ACTION) {
            // Create a details screen
            DetailsView.createForSource(locator, screen, host);
            return;
        }       

        // Retry ends dispatch here, and without a host it does nothing.
        if (command == RETRY_ACTION) {
            if (host != null) {
                host.refresh();
            }

            return;
        }
        
        // Flagging records the node in the recent items list with a navigator built for the
        // locator; it does not return, so the content steps below still run.
        if ((screen != null) && (command == FLAG_ACTION)) {
            // Add to History
            RecentItemsScreen.addRecent(screen, HistoryNavigator2.forLocation(locator), true);
        }
        
        // Manipulate existing/installed content
        if (locator != null) {
            // Every step below needs a locator; the content stored for it decides the preview and
            // download branches further down.
            ContentSpec runnable = (ContentSpec) StoreRegistry.getMdStore()
            .load(locator);
            
            // Handle command
            if (command == IMAGE_ACTION ||
                command == APPLICATION_ACTION ||
                command == MEDIA_ACTION) {
                
                // Image, application and media commands open the purchased item. If its namespace
                // has a container path and a container record is cached, a WorkerThread gets the
                // container, the item and the container locator; otherwise processItem launches
                // the item directly.
                final Callback2 item = PurchaseCache.load(locator);

                final String namespace = locator.getNamespace();
                final Namespace deviceNamespace = Namespace.forName(namespace);
                final String containerNs = deviceNamespace.getPath();
                ItemKey containerLocator = (containerNs == null) ? null :
                    new ItemKey(containerNs, namespace, null);
                
                final InteractionElement containerItem;
                
                if (containerLocator != null) {
                    AlertDispatcher.getInstance();
                    containerItem = AlertDispatcher.getCachedRecord(
                            containerLocator);
                } else {
                    containerItem = null;
                }

                if (containerItem == null) {
                    // Otherwise handle item
                    processItem(item);
                } else {
                    new WorkerThread(this, containerItem, item, 
                            containerLocator).start();
                }
                
                return;
            }
                
            // Sign-out clears all namespaces, sets setting 166 to the true text, logs event 1230,
            // alerts the user and relayouts the channel root.
            if (command == LOGOUT_ACTION) {
                // Clear account session
                Namespace.clearAll();

                Settings.set((short) 166, 
                        Settings.TRUE_TEXT);

                // Add sign-out to event log
                EventLog log;
 
                // The entry is written and stored only when the manager is active and returns an
                // entry; otherwise logging is skipped.
                if (LogManager.isActive()) {
                    if ((log = LogManager.getInstance().getEntry((String) null, false)) 
                            != null) {
                        // Add entry
                        log.addEntry((short) 1230, null, null, null);

                        // Close and save Log event entry
                        LogManager.getInstance().storeEntry(log, false);
                    }
                }

                // Show alert
                ScreenDialog.showAlert(Strings.get(39));

                ChannelManager manager = 
                        ChannelManager.getInstance();

                manager.getRoot().relayout();
                return;
            }

            // Lists the files of the purchased item in a new screen.
            if (command == ITEM_ACTION) {
                // Create file list screen
                FileListScreen fileListScreen = new FileListScreen(PurchaseCache.load(locator));
                // Add to manager
                ScreenManager.getInstance().push(fileListScreen);
                return;
            }
            
            // Preview or download item
            if (runnable instanceof ContentVariantGroup) {
                // Dispatch ends after this block for a variant group, whatever the command.
                ContentVariantGroup payload = (ContentVariantGroup) runnable;
                
                // Handle command
                if (command == DELETE_ACTION) {
                    // DELETE_ACTION here opens a MediaPreview2 for the payload, with the node's
                    // locator as the container when a node is given.
                    final ItemKey container = (screen != null)
                        ? screen.toLocator()
                        : null;

                    // Preview
                    new MediaPreview2(payload, container);
                } else if (command == DOWNLOAD_ACTION || command == SAVE_ACTION) {
                    DownloadTask thread = null;
                    // The namespace comes from the node when there is one, else from the payload,
                    // and it is resolved to a container exactly as for the image and media
                    // commands above.
                    String catalogUrl = (screen != null) ? screen.getNamespace()
                        : payload.getNamespace();

                    final Namespace deviceNamespace = Namespace.forName(catalogUrl);
                    final String containerNs = deviceNamespace.getPath();
                    ItemKey containerLocator = (containerNs == null) ? null :
                        new ItemKey(containerNs, catalogUrl, null);
                    
                    final InteractionElement containerItem;

                    if (containerLocator != null) {
                        AlertDispatcher.getInstance();
                        containerItem = AlertDispatcher.getCachedRecord(
                                containerLocator);
                    } else {
                        containerItem = null;
                    }

                    // Without a cached container record the DownloadTask starts at once; with one,
                    // WorkerThread2 gets the container and the payload instead.
                    if (containerItem == null) {
                        // Download
                        thread = new DownloadTask(payload, screen, 
                                null);
                                                
                        thread.start();
                    } else {
                        new WorkerThread2(this, containerItem, payload, 
                                screen, containerLocator).start();
                    }
                }

                return;
            }
            
            if (runnable instanceof ItemBase) {
                final ItemBase source = (ItemBase) runnable;

                if (command.getLabel().equals(
                        source.getIdentifier().getLabel())) {
                    source.isEnabled();
                }
            }
        }
    }

    /**
     * 
     * @param command command to be handled
     * @param screen selected node
     * @param hosted whether the host shows the home channel
     */
    private void dispatchItemCommand(CommandSpec command, TreeNode screen, 
            boolean hosted) {
        // Callers must have a host; dispatchCommand calls this only inside its host check.
        if (host == null) {
            throw new IllegalStateException();
        }

        // Open item
        if (command == OPEN_ACTION) {
            // Show resulting screen
            showItemList(screen, hosted);
            return;
        }

        // Request/purchase
        if ((command == REQUEST_ACTION) ||
            (command == SUBSCRIBE_ACTION)) {

            // A hosted node without a title opens the channels list in the host selector; any
            // other node opens its own locator.
            if (hosted && (screen.getTitle() == null)) {
                // Display channels
                host.getSelector().open(
                        ChannelManager.getChannelsKey());
            } else {
                host.getSelector().open(screen.toLocator());
            }
            
            return;
        }
        
        // Message channel creator
        if (command == MESSAGE_ACTION) {
            // MESSAGE_ACTION is the instance last built by addCommands, so only the command shown
            // most recently matches, and none matches while the field is null. An
            // IllegalArgumentException from the lookup or the screen creation is swallowed, so
            // nothing is shown.
            try {
                // Find channel description
                AdConfig channel = AppStartupTask.findFirstAddressed(
                        screen);

                // Create contact screen from configuration
                ContactForm contactScreen = new ContactForm(Strings.format(
                        17, new String[] {
                        channel.getName()}), channel);

                // Add to manager
                ScreenManager.getInstance().push(contactScreen);
            } catch (IllegalArgumentException e) {
                // Not found
            }
            
            return;
        }
        
        // Open URL link
        if (command == ACTION_PLACEHOLDER_A) {
            // Nothing happens when setting 135 holds no link.
            String link = Settings.getString((short) 135);
            
            if (link != null) {
                // Launch browser to specified URL
                BrowserLauncher.openUrl(link);
            }
            
            return;
        }
    }

    /**
     * Tries the launch routes in a fixed order and stops at the first that applies: the content id
     * through a suite installer, then the first content path of a package, then a content path
     * with a supported MIME type, then the URI. If none applies, nothing is launched.
     */
    private static void processItem(Callback2 source) {
        // Launch content view
        if (source.hasContentId()) {
            Factory.getInstance();
            final SuiteInstaller viewer = Factory.createSession();
            final AppDescriptor2 descriptor = new AppDescriptor2();
            descriptor.setVersion(source.getContentId());
            viewer.init(descriptor, null, null);
            viewer.launch();
            return;
        }
        
        // Launch package file
        if (source.hasItems()) {
            Factory.getInstance();
            Factory.createFileHandler().launch(
                    source.getFirstContentPath());
            
            return;
        }
        
        // Handle by file manager
        String uri = source.getContentPath();
        
        if (uri != null) {
            MimeValidator.getInstance();

            if (MimeValidator.isSupported(uri)) {
                Factory.getInstance();
                Factory.createFileHandler().launch(uri);
                return;
            }
        }
        
        // Launch media player or browser
        final Uri link = source.getUri();

        if (link != null) {
            final String url = link.getUri();

            if (url.startsWith("rtsp://") ||
                    url.startsWith("rtp://")) {
                PurchaseConfirmation request = new PurchaseConfirmation(
                        link, source.getLabel());

                request.start();
                return;
            }

            BrowserLauncher.openUrl(url);
        }
    }
    
    /**
     *
     * @param screen selected node
     * @param hosted true to list the children of the channels root node
     */
    private static void showItemList(TreeNode screen, boolean hosted) {
        // Unhosted calls need a node with a locator and a title, and throw
        // IllegalArgumentException otherwise; hosted calls accept null, which is what handleKey
        // passes.
        if (!hosted && ((screen == null) || 
                        (screen.toLocator() == null) ||
                        (screen.getTitle() == null))) {
            throw new IllegalArgumentException();
        }
        
        // Create a single item list
        final Vector itemList = (!hosted) ? new Vector() : null;

        // Open registered items
        if (hosted) {
            // Collect items
            Vector result = collectItems();

            // Ensure items
            if (!result.isEmpty()) {
                // A titled node is passed as the entry to preselect; an untitled or null node
                // gives no preselection.
                ItemKey mapped = null;
                
                if ((screen != null) && (screen.getTitle() != null)) {
                    mapped = screen.toLocator();
                }
                
                // Show item screen
                try {
                    // Hosted lists use mode 0x02 with the preselection, while the single-item list
                    // below uses 0x00 without one; an IllegalArgumentException from the screen
                    // becomes alert 161, and an empty channel list gives alert 162.
                    final SearchScreen browser = new SearchScreen(result, 
                        (byte)0x02, null, true, mapped);
                    browser.show();
                } catch (IllegalArgumentException e) {
                    ScreenDialog.showAlert(Strings.get(161));
                }
            } else {
                // Warn
                ScreenDialog.showAlert(Strings.get(162));
            }

            // The hosted path ends here, so the single-item list below is built only for unhosted
            // calls.
            return;
        } else {
            // Add item
            itemList.addElement(screen.toLocator());
        }
        
        // Show item screen
        final SearchScreen browser = new SearchScreen(itemList, 
                (byte) 0x00, null, false, null);
        browser.show();
    }
    
    /**
     * 
     * @param handler handler the commands are shown on
     * @param screen current node
     * @param item content of the selection
     * @param selectedNode selected node
     * @param selected whether screen is the selection
     */
    public final void addCommands(ScreenCommandHandler handler, TreeNode screen, 
            ContentSpec item, TreeNode selectedNode, boolean selected) {
        // Commands come in three groups: content commands when item is set, open and request when
        // the host's selector is not in mode 1, and a message command when the node is not the
        // selection.
        AdConfig source;

        if (item != null) {
            // Add item commands
            item.addCommands(handler);

            // Only variant groups with a max value get DELETE_ACTION.
            if ((item instanceof ContentVariantGroup) &&
                ((ContentVariantGroup) item).getMaxValue() != null) {
                handler.showCommand(
                        DELETE_ACTION);
            }

            // Apply command groups
            if ((screen != null) && (item != null)) {
                boolean isAuth = false;

                // Authenticated content gets the sign-out command in place of flag and details.
                if (item instanceof NamedContentSource) {
                    isAuth = true;

                    // Add sign-out command
                    handler.showCommand(LOGOUT_ACTION);
                }

                if (!isAuth) {
                    // Show flag command
                    if (RecentItemsScreen.isAddable(
                        screen, selectedNode)) {
                        handler.showCommand(
                                FLAG_ACTION);
                    }
                    
                    // Show details command
                    if (!selected) {
                        // Details is offered only when the current node is not itself the
                        // selection.
                        handler.showCommand(
                                DETAILS_ACTION);
                    }
                }
            }
        }
        
        // The node checked is screen when selected is true, else selectedNode; only a titled kind
        // 1 node gets OPEN_ACTION and REQUEST_ACTION.
        if ((host != null) && (host.getSelector().getMode() != 1)) {
            // Determine selection
            TreeNode currentScreen = (selected) ? screen : selectedNode;

            if ((currentScreen != null) &&
                (currentScreen.getTitle() != null) &&
                (currentScreen.getKind() == 1)) {
                handler.showCommand(OPEN_ACTION);
                
                // Purchase
                handler.showCommand(REQUEST_ACTION);
            }
        }

        // Show message target
        if (!selected) {
            // A new MESSAGE_ACTION is built each time a target is found and is stored in the
            // shared static field, replacing the one that dispatchItemCommand compares against by
            // identity; with no target the previous instance stays.
            source = AppStartupTask
                .findFirstAddressed(selectedNode);

            // Add to command handler
            if (source != null) {
                // Create command 
                MESSAGE_ACTION = new CommandSpec(17, 
                        new String[] {source.getName()}, 1, 99);
                
                handler.showCommand(MESSAGE_ACTION);
            }
        }
    }
    
    /**
     * Picks the command for a descriptor from its MIME type, or from the
     * file extension when no MIME type is set, and its category.
     * 
     * @param descriptor descriptor to inspect
     * @return the matching command or null
     */
    public static CommandSpec getCommandForMedia(AppDescriptor descriptor) {
        // The provider string serves as the category, compared below with names such as music or
        // wallpaper, while the jar URL field is read as the MIME type.
        final String type = descriptor.getProvider();
        String mime = descriptor.getJarUrl();

        // Determine MIME type from extension
        if ((mime == null) || "".equals(mime)) {
            // With no MIME type the key's extension decides. For example, a key ending in .MP3 is
            // lowercased to .mp3, becomes audio/mpeg3 and gives MEDIA_ACTION. An unknown extension
            // or a null key leaves an empty type, so only the category can match.
            String link = descriptor.getKey();

            if (link != null) {
                // Format for checking
                link = link.toLowerCase();
                
                // Determine file type from extension
                if (link.endsWith(".jpg") || link.endsWith(
                        ".jpeg") || link.endsWith(".jpe")) {
                    mime = "image/jpeg";
                } else if (link.endsWith(".png")) {
                    mime = "image/png";
                } else if (link.endsWith(".gif")) {
                    mime = "image/gif";
                } else if (link.endsWith(".bmp")) {
                    mime = "image/bmp";
                } else if (link.endsWith(".svg")) {
                    mime = "image/svg+xml";
                } else if (link.endsWith(".wav")) {
                    mime = "audio/wav";
                } else if (link.endsWith(".mid")) {
                    mime = "audio/midi";
                } else if (link.endsWith(".mp3")) {
                    mime = "audio/mpeg3";
                } else if (link.endsWith(".mp4")) {
                    mime = "audio/mpeg4";
                } else if (link.endsWith(".au")) {
                    mime = "audio/basic";
                } else if (link.endsWith(".awb")) {
                    mime = "audio/amr-wb";
                } else if (link.endsWith(".amr")) {
                    mime = "audio/amr";
                } else if (link.endsWith(".aac")) {
                    mime = "audio/mp4";
                } else if (link.endsWith(".wma")) {
                    mime = "audio/x-ms-wma";
                } else if (link.endsWith(".3gp")) {
                    mime = "video/3gpp";
                } else if (link.endsWith(".3g2")) {
                    mime = "video/3gpp2";
                } else if (link.endsWith(".txt")) {
                    mime = "text/plain";
                } else if (link.endsWith(".swf")) {
                    mime = "application/x-shockwave-flash";
                } else {
                    mime = "";
                }
            } else {
                // Not set
                mime = "";
            }
        }

        // Determine command 
        if (((mime != null) && (mime.startsWith("image") || mime.startsWith(
                "text"))) ||
            "picture".equals(type) || "wallpaper".equals(type)) {
            return IMAGE_ACTION;
        }

        // The checks run in order, so .txt (text/plain) gives IMAGE_ACTION, and .swf
        // (application/x-shockwave-flash) returns MEDIA_ACTION before the general application
        // check is reached.
        if (((mime != null) && (mime.startsWith("video") || 
            mime.startsWith("audio") || 
            mime.startsWith("application/vnd.nokia.ringing-tone") || 
            mime.startsWith("application/x-shockwave-flash"))) ||
            "music".equals(type) ||
            "ringtone".equals(type)) {
            return MEDIA_ACTION;
        }

        if (((mime != null) && mime.startsWith("application")) ||
             "application".equals(type) ||
             "add-on".equals(type)) {
            return APPLICATION_ACTION;
        }
        
        // Reached when neither the type nor the category matched, for example an empty type with a
        // null category.
        return null;
    }

    /**
     * Package-level entry to processItem that needs no instance.
     */
    static void handleItem(Callback2 item) {
        processItem(item);
    }
}
