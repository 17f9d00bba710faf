/*
 * Lists the non-subscription purchases from PurchaseCache as CachedEntry rows and acts on the
 * selected one. onScreenChanged picks the commands to show from what the entry offers (a URI, a
 * suite content id, local content paths, stored content info), and onCommand carries them out:
 * SHARE_ACTION builds a details Form, DETAILS_ACTION opens a confirm panel whose CANCEL_ACTION
 * deletes the purchase, and the launch commands start a suite, a media handler, a stream or a
 * browser. The panel and form are kept in fields so later callbacks can tell which displayable
 * they come from.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class TrackDetailScreen extends SceneCanvas implements ScreenListener, Refreshable {

    private Form detailForm;
    private ItemList itemList;
    /**
     * Set when DETAILS_ACTION opens its panel; onCommand compares against it to route that panel's
     * replies.
     */
    private Alert2 dialog = null;
    private MainCommands handler;

    public TrackDetailScreen() {
        this.setTitle(Strings.get(313));
        this.itemList = new ItemList();
        // Commands with no branch in onCommand are passed to this handler with the selected item's
        // key.
        handler = new MainCommands(null);

        this.setScene(itemList);

        this.itemList.clearItems();
        // A null result leaves the list empty; null elements are skipped.
        Vector itemsSortedByDate = PurchaseCache.getNonSubscriptions();
        if (itemsSortedByDate != null) {
            Enumeration en = itemsSortedByDate.elements();
            while (en.hasMoreElements()) {
                Callback2 purchase = (Callback2) en.nextElement();
                if (purchase != null) {
                    CachedEntry item = new CachedEntry(purchase, itemList);
                    itemList.addItem(item);
                }
            }
        }
    }

    public final void refresh() {
        super.refresh();
        ScreenManager.getInstance().refresh(this);
    }

    public final void onScreenChanged(ScreenCommandHandler commandHandler, Displayable displayable) {
        // Refresh is offered on every screen; the details form gets nothing more.
        commandHandler.showCommand(MainCommands.REFRESH_ACTION);
        if (displayable == detailForm) {
            return;
        }
        CachedEntry item = (CachedEntry) itemList.getSelectedItem();
        if (item != null) {
            commandHandler.showCommand(MainCommands.SHARE_ACTION);
            commandHandler.showCommand(MainCommands.RATE_ACTION);
            commandHandler.showCommand(MainCommands.DETAILS_ACTION);
            Callback2 entry = item.getEntry();
            ItemKey itemKey = entry.getPrimaryRef();

            // SAVE_ACTION is offered once any variant's default option has a record in the
            // content-info store; the loop stops at the first hit.
            ContentVariantGroup cvGroup = (ContentVariantGroup) StoreRegistry.getMdStore().load(itemKey);
            if (cvGroup != null) {
                Vector variantCombos = cvGroup.getVariants();
                for (int i = 0; variantCombos != null && i < variantCombos.size(); i++) {
                    Variant variant = (Variant) variantCombos.elementAt(i);
                    ItemKey dvo = variant.getDefaultOption();
                    if (dvo != null) {
                        Object soData = StoreRegistry.getCiStore().load(dvo);
                        if (soData != null) {
                            commandHandler.showCommand(MainCommands.SAVE_ACTION);
                            break;
                        }
                    }
                }
            }
            // A URI always offers APPLICATION_ACTION, a content id offers it only while that suite
            // is active, and only when neither exists are the local content paths checked.
            if (entry.getUri() != null) {
                commandHandler.showCommand(MainCommands.APPLICATION_ACTION);
            }
            else if (entry.hasContentId()) {
                if (SuiteInfo.isSuiteActive(entry.getContentId())) {
                    commandHandler.showCommand(MainCommands.APPLICATION_ACTION);
                }
            }
            else {
                Hashtable clipPaths = entry.getContentPaths();
                if (clipPaths != null && clipPaths.size() > 0) {
                    // One existing file offers a command chosen from its media id; several paths
                    // offer ITEM_ACTION instead.
                    if (clipPaths.size() == 1) {
                        Enumeration paths = clipPaths.elements();
                        String path = (String) paths.nextElement();
                        if (path != null && !"".equals(path)) {
                            if (FileUtils.fileExists(path)) {
                                AppDescriptor hlfChoice = new AppDescriptor();
                                // The media id is the text after the last backslash; with none,
                                // lastIndexOf gives -1 and the whole path is used.
                                String mediaId = path.substring(path.lastIndexOf('\\') + 1);
                                hlfChoice.setKey(mediaId);
                                CommandSpec command = MainCommands.getCommandForMedia(hlfChoice);
                                if (command != null) {
                                    commandHandler.showCommand(command);
                                }
                            }
                        }
                    }
                    else {
                        commandHandler.showCommand(MainCommands.ITEM_ACTION);
                    }
                }
            }
        }
    }

    public final void onCommand(CommandSpec command, Displayable displayable) {

        // The method does not return here, so with an item selected the command goes on through
        // the branches below.
        if (command == MainCommands.REFRESH_ACTION) {
            ScreenManager.getInstance().remove(displayable);
        }

        CachedEntry item = (CachedEntry) itemList.getSelectedItem();
        // With no selection nothing more happens, not even the closing refresh.
        if (item == null) {
            return;
        }
        Callback2 entry = item.getEntry();
        ItemKey itemKey = entry.getPrimaryRef();

        if (displayable == dialog) {
            // Only CANCEL_ACTION deletes; any reply closes the panel afterwards.
            if (command == MainCommands.CANCEL_ACTION) {
                int selectedIndex = itemList.getSelectedIndex();
                try {
                    // The selection moves before the entry is deleted, then each clip key of the
                    // variant's default option is evicted from the Dli store; any missing link in
                    // the chain skips eviction.
                    itemList.moveSelection(selectedIndex);
                    PurchaseCache.delete(item.getEntry());
                    Variant variant;
                    ItemKey optionKey;
                    ContentInfo soData;
                    Vector clips;
                    if ((variant = entry.getVariant()) != null && (optionKey = variant.getDefaultOption()) != null
                            && (soData = (ContentInfo) StoreRegistry.getCiStore().load(optionKey)) != null
                            && (clips = soData.getItems()) != null) {
                        Enumeration en = clips.elements();
                        while (en.hasMoreElements()) {
                            AppDescriptor clip = (AppDescriptor) en.nextElement();
                            ItemKey clipKey = clip.getData();
                            if (clipKey != null) {
                                StoreRegistry.getDliStore().evict(clipKey);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // Cleanup failures are ignored
                }
                // The message naming the item is shown even when cleanup threw, since the
                // exception is swallowed above.
                ScreenDialog.showError(Strings.get(
                        93,
                        new String[]{
                            item.getName()
                        }));
            }
            ScreenManager.getInstance().remove(dialog);
        }
        else if (command == MainCommands.SHARE_ACTION) {
            // Rows are added in order: purchase date, vendor (string 80 when empty), category,
            // status and provider of the first clip, then category again under label 149.
            detailForm = new Form(Strings.get(152));

            String date = AppStartupTask.formatDateTime(
                    entry.getPurchaseDate(),
                    true);
            StringItem dateItem = new StringItem(
                    Strings.get(151),
                    date);
            detailForm.append(dateItem);

            String price = entry.getVendor();
            if (price == null || "".equals(price)) {
                price = Strings.get(80);
            }
            StringItem priceItem = new StringItem(Strings.get(154), price);
            detailForm.append(priceItem);

            String validDate = entry.getCategory();
            if (validDate != null && !"".equals(validDate)) {
                StringItem validDateItem = new StringItem(Strings.get(153), validDate);
                detailForm.append(validDateItem);
            }

            Variant var = entry.getVariant();
            ContentInfo soData = null;
            if (var != null) {
                ItemKey optionKey = var.getDefaultOption();
                if (optionKey != null) {
                    soData = (ContentInfo) StoreRegistry.getCiStore().load(optionKey);
                }
            }
            if (soData != null) {
                Vector clips = soData.getItems();
                if (clips != null && clips.size() > 0) {
                    AppDescriptor hlf = (AppDescriptor) clips.firstElement();
                    String drmSystemId = hlf.getProvider();
                    String state = null;
                    // Status: a missing file gives string 204; with a content id, 233 while the
                    // suite is active, else 204; a path on E:\ gives 223; any other existing file
                    // gives 233.
                    String expUri = hlf.toString();
                    String localPath = entry.getContentPathFor(expUri);
                    boolean playable = FileUtils.fileExists(localPath);
                    if (!playable) {
                        state = Strings.get(204);
                    }
                    else if (entry.hasContentId()) {
                        if (!SuiteInfo.isSuiteActive(entry.getContentId())) {
                            state = Strings.get(204);
                        }
                        else {
                            state = Strings.get(233);
                        }
                    }
                    else if (localPath.startsWith("E:\\")) {
                        state = Strings.get(223);
                    }
                    else {
                        state = Strings.get(233);
                    }
                    if (state != null && !"".equals(state)) {
                        StringItem statusItem = new StringItem(Strings.get(150), state);
                        detailForm.append(statusItem);
                    }
                    if (drmSystemId != null && !"".equals(drmSystemId)) {
                        StringItem drmSoftwareItem = new StringItem(Strings.get(155), drmSystemId);
                        detailForm.append(drmSoftwareItem);
                    }
                }
            }
            String developer = entry.getCategory();
            if (developer != null && !"".equals(developer)) {
                StringItem developerItem = new StringItem(Strings.get(149), developer);
                detailForm.append(developerItem);
            }
            // Pushed with this screen as listener, so its commands return to onCommand, and
            // onScreenChanged shows only refresh for it.
            ScreenManager.getInstance().pushScreen(detailForm, this);
        }
        else if (command == MainCommands.RATE_ACTION) {
            DetailsView.createForKey(itemKey, null, (short) 0);
        }
        else if (command == MainCommands.DETAILS_ACTION) {
            // Stored so the reply is recognized by the dialog check above.
            dialog = ScreenDialog.showResourcePanel(Strings.get(195, new String[]{item.getName()}),
                    ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION,
                    this);
        }
        else if (command == MainCommands.ITEM_ACTION) {
            FileListScreen flv = new FileListScreen(entry);
            ScreenManager.getInstance().push(flv);
        }
        else if (command == MainCommands.APPLICATION_ACTION) {
            // A supported MIME path launches as a suite by content id, refreshes and returns
            // early; other entries fall through to streaming.
            String mediaType = entry.getFirstContentPath();
            if (mediaType != null) {
                MimeValidator.getInstance();
                if (MimeValidator.isSupported(mediaType)) {
                    Factory.getInstance();
                    SuiteInstaller session = Factory.createSession();
                    AppDescriptor2 sInfo = new AppDescriptor2();
                    sInfo.setVersion(entry.getContentId());
                    session.init(sInfo, null, null);
                    session.launch();
                    ScreenManager.getInstance().refresh(this);
                    return;
                }
            }
            Uri streamUri = entry.getUri();
            if (streamUri == null || "".equals(streamUri.getUri())) {
                // With no usable URI, one is built from the content path.
                streamUri = new Uri(entry.getContentPath(), null);
            }
            final Callback2 purchase = entry;
            final Uri streamUri2 = streamUri;
            if (streamUri2 != null) {
                String urlValue = streamUri2.getUri();
                // rtsp and rtp addresses start a PurchaseConfirmation thread; any other address
                // opens in the browser.
                if (!urlValue.startsWith("rtsp://") && !urlValue.startsWith("rtp://")) {
                    BrowserLauncher.openUrl(urlValue);
                }
                else {
                    PurchaseConfirmation st = new PurchaseConfirmation(streamUri2, purchase.getLabel());
                    st.start();
                }
            }
        }
        else if (command == MainCommands.IMAGE_ACTION
                || command == MainCommands.APPLICATION_ACTION
                || command == MainCommands.MEDIA_ACTION) {
            // Entered for IMAGE_ACTION and MEDIA_ACTION. When the namespace has a realm and
            // AlertDispatcher holds a cached record for it, an InstallThread handles the entry;
            // otherwise launchEntry starts it directly.
            String namespaceName = itemKey.getNamespace();
            Namespace namespace = Namespace.forName(namespaceName);
            String icNamespaceName = namespace.getRealm();

            ItemKey icNamespaceKey = null;
            if (icNamespaceName != null) {
                icNamespaceKey = new ItemKey(icNamespaceName, namespaceName, null);
            }
            InteractionElement icRecord = null;
            if (icNamespaceKey != null) {
                AlertDispatcher.getInstance();
                icRecord = AlertDispatcher.getCachedRecord(icNamespaceKey);
            }
            if (icRecord != null) {
                InstallThread instTh = new InstallThread(this, icRecord, entry, icNamespaceKey);
                instTh.start();
            }
            else {
                launchEntry(entry);
            }

        }
        else {
            handler.dispatchCommand(command, null, itemKey, false);
        }
        // Reached by every branch except the early returns, so the screen redraws after each
        // handled command.
        ScreenManager.getInstance().refresh(this);
    }

    /**
     * A content id is launched through a new SuiteInstaller session; otherwise the first content
     * path goes to the file handler.
     */
    private static void launchEntry(Callback2 entry) {
        if (entry.hasContentId()) {
            Factory.getInstance();
            SuiteInstaller session = Factory.createSession();
            AppDescriptor2 sInfo = new AppDescriptor2();
            sInfo.setVersion(entry.getContentId());
            session.init(sInfo, null, null);
            session.launch();
        }
        else {
            Factory.getInstance();
            FileJms playMedia = Factory.createFileHandler();
            playMedia.launch(entry.getFirstContentPath());
        }
    }

    public final void onKey(short keyCode, Displayable displayable) {
        // Key code 0 on this screen refreshes only the selected row.
        if (keyCode == 0 && displayable == this) {
            CachedEntry item = (CachedEntry) itemList.getSelectedItem();
            if (item != null) {
                item.refresh();
            }
        }
    }

    /**
     * Static route for other classes to the same launch as launchEntry.
     */
    static void playItem(Callback2 purchase) {
        launchEntry(purchase);
    }
}
