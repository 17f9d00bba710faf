/*
 * Shows the details of one content item: title, an image or icon, subtitle, description and, for
 * variant groups, attribute, catalog, purchase and subscription sections. The static factories go
 * through build, which either proceeds at once or, when the item is keyed but not yet in the
 * metadata store, first fetches it with a GroupedListScreen behind a progress dialog and continues
 * in onStatus. initView may start a DownloadRequest for a preview image, whose result arrives in
 * onTaskFinished or onTaskFailed; each path ends in redraw, which rebuilds the whole widget tree
 * from item and the current image state.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class DetailsView extends TitledScreen implements StatusListener, ScreenListener, TaskListener {
    /**
     * Static, so shared by all views: appendExtraFields sets it when it adds the section heading
     * and appendTimingFields reads it, so that heading appears once per item.
     */
    private static boolean headerShown = false;
    private ItemKey key;
    private ContentSpec item;
    private TreeNode descriptor;
    private ItemScreen source;
    /**
     * With no source screen, mode 2 makes onScreenChanged offer ABOUT_ACTION instead of
     * REFRESH_ACTION.
     */
    private short mode;
    /**
     * loader and imageLayout are non-null only while the preview download runs; imageLayout is the
     * placeholder drawn in the image's place.
     */
    private DownloadRequest loader;
    private Decoration image;
    private ProgressBar imageLayout;
    /**
     * progress and asyncLoader exist only while build's fetch of an unstored item runs; onStatus
     * clears both.
     */
    private Alert2 progress;
    private GroupedListScreen asyncLoader;
    private MainCommands commands;

    public static DetailsView createForSource(ItemKey key, TreeNode descriptor, ItemScreen source) {
        return build(key, descriptor, source, source.getSelector().getMode());
    }

    public static DetailsView createForKey(ItemKey key, TreeNode descriptor, short mode) {
        return build(key, descriptor, (ItemScreen) null, mode);
    }

    /**
     * With a null key the item comes from the descriptor's page and a source screen is required;
     * otherwise it is looked up in the metadata store and may be null, leaving initView to
     * onStatus.
     */
    private DetailsView(ItemKey key, TreeNode descriptor, ItemScreen source, short mode) {
        super(Texts.get(422), false);
        this.key = key;
        this.descriptor = descriptor;
        this.source = source;
        this.mode = mode;
        this.commands = new MainCommands(source);
        if (key == null) {
            if (source == null) {
                throw new IllegalArgumentException();
            }

            this.item = HistoryNavigator2.forPage(descriptor);
        } else {
            this.item = (ContentSpec) StoreRegistry.getMdStore().lookup(key);
        }

        if (this.item != null) {
            this.initView();
        }

    }

    /**
     * The store lookup is repeated here to choose the path: a keyed item missing from the store
     * starts an asynchronous fetch, any other case goes straight to startLoading.
     */
    private static DetailsView build(ItemKey key, TreeNode descriptor, ItemScreen source, short mode) {
        DetailsView view = new DetailsView(key, descriptor, source, mode);
        ContentSpec cached = null;
        if (key != null) {
            cached = (ContentSpec) StoreRegistry.getMdStore().lookup(key);
        }

        if (cached == null && key != null) {
            // Item is not stored locally yet: fetch it and show a progress dialog meanwhile
            Vector keys;
            (keys = new Vector(1)).addElement(key);
            view.asyncLoader = new GroupedListScreen(keys, view);
            view.asyncLoader.start();
            // The dialog is kept in progress so onStatus can remove it and onStart and onEnd can
            // forward to it.
            view.progress = ScreenDialog.showPanelWithListener(Texts.get(131), 0, view);
        } else {
            startLoading(view);
        }

        return view;
    }

    /**
     * Pushes the view directly unless the descriptor's namespace has a user and AlertDispatcher
     * holds a cached record for that user's key; then the view goes to a RegistrationThread and is
     * not pushed here.
     */
    private static void startLoading(DetailsView view) {
        TreeNode descriptor;
        if ((descriptor = view.descriptor) != null) {
            String path = descriptor.getNamespace();
            Namespace namespace = Namespace.forName(path);
            String user = namespace.getUser();
            // A namespace without a user yields no record key, which leads to the direct push.
            ItemKey recordKey = user == null ? null : new ItemKey(user, path, (String) null);
            InteractionElement record;
            if (recordKey != null) {
                AlertDispatcher.getInstance();
                record = AlertDispatcher.getCachedRecord(recordKey);
            } else {
                record = null;
            }

            if (record == null) {
                ScreenManager.getInstance().pushScreen(view, view);
                return;
            }

            new RegistrationThread(record, view, recordKey).start();
        } else {
            ScreenManager.getInstance().pushScreen(view, view);
        }

    }

    /**
     * A preview download starts only for variant groups with a default value and setting 125 on;
     * the ProgressBar stands in for the image until onTaskFinished or onTaskFailed clears it.
     */
    private void initView() {
        if (this.item instanceof ContentVariantGroup) {
            ContentVariantGroup group = (ContentVariantGroup) this.item;
            if (Settings.isTrue((short) 125) && group.getDefaultValue() != null) {
                String url = group.getDefaultValue().getUri();
                this.imageLayout = new ProgressBar();
                Layout layout;
                (layout = new Layout()).setMargin(10, 10);
                layout.setSize(0, 10);
                this.imageLayout.setLayout(layout);
                this.loader = new DownloadRequest(url, this, this.imageLayout);
                TaskManager manager;
                (manager = TaskManager.getInstance()).addTask(this.loader);
            }
        }

        this.redraw();
    }

    private void redraw() {
        // The whole tree is rebuilt while holding Widget.getLock(); the screen refreshes run after
        // the lock is released.
        synchronized (Widget.getLock()) {
            ComponentGroup root;
            (root = this.getRootContainer()).removeAll();
            addText(root, this.item.getTitle(), SkinManager.getInstance().getPendingSkin().getStyle((short) 410), 2, 17);
            // Order of preference: decoded preview image, then the download placeholder, then
            // null, which makes updateDetailsAreaContent fall back to the item's icon.
            if (this.image != null) {
                updateDetailsAreaContent(root, this.item, this.image, true);
            } else if (this.imageLayout != null) {
                updateDetailsAreaContent(root, this.item, this.imageLayout, true);
            } else {
                updateDetailsAreaContent(root, this.item, (Widget) null, true);
            }

            this.getRootContainer().getView().clearChanged();
        }

        ScreenManager.getInstance().refresh(this);
        this.refresh();
    }

    /**
     * A null item leaves the area unchanged; with full false, an AdConfig item gets a text block
     * in place of the image.
     */
    public static void updateDetailsAreaContent(ComponentGroup area, ContentSpec item, Widget content, boolean full) {
        if (area == null) {
            throw new IllegalArgumentException("DetailsView::updateDetailsAreaContent area null");
        }
        if (item != null) {
            if (content == null) {
                CachedResource icon;
                Bitmap bitmap;
                // When loadIcon or its bitmap returns null, no image is added.
                if ((icon = item.loadIcon((Stoppable) null, true)) != null && (bitmap = icon.getContent()) != null) {
                    content = createImageView(bitmap, -1, -1);
                }
            }

            if (!full && item instanceof AdConfig) {
                addTextBlock(area, Texts.get(109), SkinManager.getInstance().getPendingSkin().getStyle((short) 411),
                        Integer.MAX_VALUE, 17, 20, 20);
            } else if (content != null) {
                area.addChild(content, false);
            }

            // The subtitle line is skipped when it is null or empty, or when the item's source is
            // "<internal>".
            if (item.getSubtitle() != null && !"<internal>".equals(item.getSource()) && !"".equals(item.getSubtitle())) {
                addTitle(area, "\n" + Texts.format(304, new String[]{item.getSubtitle()}),
                        SkinManager.getInstance().getPendingSkin());
            }

            String description;
            if ((description = item.getDescription()) != null) {
                addTitle(area, "\n" + item.getDescription(), SkinManager.getInstance().getPendingSkin());
            }

            if (item instanceof ContentVariantGroup) {
                // Cleared so a heading flag left by an earlier item does not suppress this item's
                // section heading.
                headerShown = false;
                appendExtraFields(area, item, SkinManager.getInstance().getPendingSkin());
                appendTimingFields(area, item, SkinManager.getInstance().getPendingSkin());
                Skin purchaseSkin = SkinManager.getInstance().getPendingSkin();
                Callback2 purchase;
                if ((purchase = PurchaseCache.load(item.getKey())) != null) {
                    appendHeader(area, "\n" + Texts.get(309), purchaseSkin);
                    if (purchase.getPurchaseDate() != null) {
                        addTitle(area, AppStartupTask.formatDateTime(purchase.getPurchaseDate(), true), purchaseSkin);
                    }

                    addTitle(area, purchase.getPaymentMethod(), purchaseSkin);
                }

                Skin subscriptionSkin = SkinManager.getInstance().getPendingSkin();
                Callback2 subscription;
                // The subscription line needs every link: the option in the purchase-option store,
                // its access info in the subscription store, a variant, and non-null variant name
                // and service label; any missing link skips the section.
                if ((subscription = PurchaseCache.load(item.getKey())) != null) {
                    ItemKey optionKey = subscription.getPurchaseOptionRef();
                    Variant variant = subscription.getVariant();
                    PurchaseOption option;
                    ItemKey accessKey;
                    ServiceNamespace service;
                    if (optionKey != null && (option = (PurchaseOption) StoreRegistry.getPoStore().lookup(optionKey)) != null
                            && (accessKey = option.getAccessInfo()) != null
                            && (service = (ServiceNamespace) StoreRegistry.getSubStore().lookup(accessKey)) != null
                            && variant != null) {
                        String label = service.getLabel();
                        if (variant.getName() != null && label != null) {
                            appendHeader(area, "\n" + Texts.get(391), subscriptionSkin);
                            addCaption(area, variant.getName(), label, subscriptionSkin);
                        }
                    }
                }
            }
        }
    }

    private static void appendExtraFields(ComponentGroup area, ContentSpec item, Skin skin) {
        Hashtable attributes;
        // Entries appear in Hashtable enumeration order, not insertion order; names with a
        // FieldCodeTable code are replaced by the localized text for that code.
        if ((attributes = item.getAttributes()) != null && attributes.size() > 0) {
            appendHeader(area, "\n" + Texts.get(34), SkinManager.getInstance().getPendingSkin());
            headerShown = true;
            Enumeration keys = attributes.keys();

            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String value = (String) attributes.get(name);
                int code;
                if ((code = FieldCodeTable.getCode(name)) != -1) {
                    name = Texts.get(code);
                }

                addCaption(area, name, value, skin);
            }
        }

    }

    private static void appendTimingFields(ComponentGroup area, ContentSpec item, Skin skin) {
        ContentVariantGroup group = (ContentVariantGroup) item;
        Vector variants;
        if ((variants = group.getVariants()) != null && variants.size() != 0) {
            boolean found = false;
            Hashtable fields = new Hashtable();
            Enumeration elements = variants.elements();
            // Only the first variant with a stored catalog entry contributes
            while (elements.hasMoreElements() && !found) {
                Variant variant = (Variant) elements.nextElement();
                ItemKey optionKey;
                ContentInfo entry;
                if ((optionKey = variant.getDefaultOption()) != null
                        && (entry = (ContentInfo) StoreRegistry.getCiStore().lookup(optionKey)) != null) {
                    long lifetime;
                    // Lifetime is divided by 1000 and shown as a whole number, e.g. 90500 becomes
                    // "90"; zero or negative lifetimes are left out.
                    if ((lifetime = entry.getLifetime()) > 0L) {
                        fields.put(Texts.get(262), String.valueOf(lifetime / 1000L));
                    }

                    Vector items = entry.getItems();
                    // Provider and version come only from the first element of the entry's item
                    // list.
                    AppDescriptor first = null;
                    if (items.size() != 0) {
                        first = (AppDescriptor) items.firstElement();
                    }

                    if (first != null) {
                        String provider;
                        if ((provider = first.getProvider()) != null && !"".equals(provider)) {
                            fields.put(Texts.get(263), provider);
                        }

                        String version;
                        if ((version = first.getVersion()) != null && !"".equals(version)) {
                            fields.put(Texts.get(264), version);
                        }
                    }

                    // Set even when no field was added, so later variants are never consulted.
                    found = true;
                }
            }

            // The heading is added here only if appendExtraFields did not already add it for this
            // item.
            if (!fields.isEmpty()) {
                if (!headerShown) {
                    appendHeader(area, "\n" + Texts.get(34), SkinManager.getInstance().getPendingSkin());
                }

                Enumeration keys = fields.keys();

                while (keys.hasMoreElements()) {
                    String name = (String) keys.nextElement();
                    addCaption(area, name, (String) fields.get(name), skin);
                }
            }

        }
    }

    /**
     * Non-positive limits mean no clamp; e.g. a 300x200 bitmap with limits 240 and 320 gets a
     * layout 240 wide and 200 high. The bitmap itself is not scaled here.
     */
    private static Decoration createImageView(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (maxWidth > 0 && maxWidth < width) {
            width = maxWidth;
        }

        if (maxHeight > 0 && maxHeight < height) {
            height = maxHeight;
        }

        Decoration decoration = new Decoration(bitmap, (short) 2, 6);
        Layout layout;
        (layout = new Layout()).setSize(10, height);
        layout.setWidth(width);
        decoration.setLayout(layout);
        return decoration;
    }

    public final void onTaskStarted(CancellableTask task) {
    }

    /**
     * The task is cast to DownloadRequest, matching the loader started in initView; loader and
     * imageLayout are cleared first so redraw shows the decoded image, or the icon when decoding
     * returns null.
     */
    public final void onTaskFinished(CancellableTask task, Vector results) {
        this.loader = null;
        this.imageLayout = null;
        byte[] data = ((DownloadRequest) task).getData();
        Bitmap bitmap;
        if ((bitmap = ImageUtil.loadImage(data, (String) null)) != null) {
            this.image = createImageView(bitmap, this.getWidth(), this.getHeight());
        }

        this.redraw();
    }

    public final void onTaskFailed(CancellableTask task, Exception error) {
        this.loader = null;
        this.imageLayout = null;
        this.redraw();
    }

    private static void appendHeader(ComponentGroup area, String text, Skin skin) {
        if (text != null) {
            addText(area, text, skin.getStyle((short) 410), 2, AppStartupTask.getBufferSize() | 16);
        }

    }

    /**
     * The item is looked up again: status 0 with a stored item builds and shows the view, 3 shows
     * an error, any other value an information message. The finally block always removes the
     * progress dialog and hides the wait screen that a cancel from that dialog may have shown.
     */
    public final void onStatus(int status) {
        try {
            this.item = (ContentSpec) StoreRegistry.getMdStore().lookup(this.key);
            if (status == 0 && this.item != null) {
                this.initView();
                startLoading(this);
            } else if (status == 3) {
                ScreenDialog.showError(Texts.get(147));
            } else {
                ScreenDialog.showInfo(Texts.get(170));
            }
        } finally {
            ScreenManager.getInstance().remove(this.progress);
            this.progress = null;
            this.asyncLoader = null;
            ScreenDialog.hideWaitScreen();
        }

    }

    public final void onFinished(boolean success) {
        if (!success) {
            ScreenDialog.showInfo(Texts.get(183));
        }

    }

    /**
     * Progress events go to the fetch dialog only while it exists.
     */
    public final void onStart(long time) {
        if (this.progress != null) {
            this.progress.onStart(time);
        }

    }

    public final void onEnd(long time) {
        if (this.progress != null) {
            this.progress.onEnd(time);
        }

    }

    /**
     * SEARCH_ACTION is offered only while the preview download runs, because onCommand uses it to
     * cancel that download.
     */
    public final void onScreenChanged(ScreenCommandHandler handler, Displayable displayable) {
        if (this.imageLayout != null) {
            handler.showCommand(MainCommands.SEARCH_ACTION);
        }

        if (this.source == null && this.mode == 2) {
            handler.showCommand(MainCommands.ABOUT_ACTION);
        } else {
            handler.showCommand(MainCommands.REFRESH_ACTION);
        }

        TreeNode secondary = null;
        if (this.source != null) {
            secondary = this.source.getSecondaryItem();
        }

        this.commands.addCommands(handler, this.descriptor, this.item, secondary, true);
    }

    public final void onCommand(CommandSpec command, Displayable displayable) {
        // Commands from the fetch dialog are handled apart: SEARCH_ACTION there shows the wait
        // screen and cancels the fetch, and onStatus later hides the wait screen.
        if (displayable == this.progress) {
            if (command == MainCommands.SEARCH_ACTION && this.asyncLoader != null) {
                ScreenDialog.showWaitScreen();
                this.asyncLoader.cancel();
            }

        } else if (command == MainCommands.SEARCH_ACTION) {
            if (this.loader != null) {
                this.loader.cancel();
            }

        } else if (command == MainCommands.REFRESH_ACTION) {
            ScreenManager.getInstance().remove(this);
        } else if (command == MainCommands.BACK_ACTION) {
            if (this.source != null) {
                this.commands.dispatchCommand(command, this.descriptor, this.key, true);
            } else if (this.descriptor != null) {
                HistoryNavigator2 navigator = new HistoryNavigator2(this.descriptor.toLocator(), StoreRegistry.getStringStore(), this.mode);
                ItemScreen screen = new ItemScreen(navigator, new SceneCanvas(), (short) 1, 0, (short) 0);
                ScreenManager.getInstance().pushScreen(screen.getDisplay(), screen);
            }

            ScreenManager.getInstance().remove(this);
        } else {
            this.commands.dispatchCommand(command, this.descriptor, this.key, true);
            // After dispatching, the view closes itself when the command is the identifier of a
            // CounterRecord item.
            if (this.item != null && this.item instanceof CounterRecord
                    && command == ((CounterRecord) this.item).getIdentifier()) {
                ScreenManager.getInstance().remove(this);
            }

        }
    }

    /**
     * Key code 0 triggers a full rebuild of the content.
     */
    public final void onKey(short keyCode, Displayable displayable) {
        if (keyCode == 0 && this.item != null) {
            this.redraw();
        }
    }
}
