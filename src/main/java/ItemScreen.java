/*
 * Shows one navigator page as a carousel with a text line and a details area (view type 0), as a
 * list (1) or as a grid (2). A primary and a secondary ContentSource drive the display; list and
 * grid use one cell view for both. updateSelection reads the navigator's current page into the
 * primary source. In carousel view, loadItems then fills the secondary source with the selected
 * item's children. Both paths end in refreshAdSettings, which may request a skin download, and in
 * show. setState saves selection keys before an action, and navigateBack restores them, possibly
 * switching between carousel and list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ItemScreen extends ComponentGroup implements ScreenListener, NamedSource {
  private short viewType;
  /**
   * History depth at which navigateBack switches between carousel and list. Zero or less leaves
   * the view unchanged.
   */
  private int itemLimit;
  private short variant;
  /**
   * In carousel view this is the carousel and the secondary source is secondaryCell. In list and
   * grid views both fields point at pages.
   */
  private ContentSource primarySource;
  private ContentSource secondarySource;
  protected ItemCellView pages;
  private ItemCarousel carousel;
  private TextBlockItem textBlock;
  private ItemCellView secondaryCell;
  private ScrollBehavior scrollBehavior;
  private HistoryNavigator2 navigator;
  private SceneCanvas scene;
  private MainCommands commands;
  private ItemKey primaryKey = null;
  private ItemKey secondaryKey = null;

  /**
   * Minus one means no action is pending. setState sets it and refreshAdSettings reads it once,
   * then resets it.
   */
  private short pendingAction = -1;

  /**
   * Marks that a splash should show once the requested skin download finishes.
   */
  private boolean pendingRefresh = false;

  private boolean notifiedStartup = false;

  /**
   * The screen registers with the navigator and the scene before configure. configure ends in
   * updateCommands, which reads the navigator's current page and redraws.
   */
  public ItemScreen(HistoryNavigator2 navigator, SceneCanvas scene, short viewType, int itemLimit, short variant) {
    this.scene = scene;

    this.navigator = navigator;
    commands = new MainCommands(this);
    navigator.setView(this);
    scene.setScene(this);

    configure(viewType, itemLimit, variant);
  }

  public final void configure(short viewType, int itemLimit, short variant) {
    this.viewType = viewType;
    this.itemLimit = itemLimit;
    this.variant = variant;

    // Only the local copy is normalised; the field keeps the value passed in.
    if (itemLimit < 1)
      itemLimit = -1;

    if (viewType != 0 && viewType != 1 && viewType != 2)
      throw new IllegalArgumentException("Invalid view type");
    // Grid view with a positive limit is rejected, so viewType 2 with itemLimit 3 throws.
    if (viewType != 0 && viewType != 1 && itemLimit > 0)
      throw new IllegalArgumentException("Only List/tab can be changeable");

    if (this.viewType == 1) {
      int visibleCount = variant == 0
          ? SkinManager.getInstance().getActiveSkin().getInt((short) 116, 5)
          : SkinManager.getInstance().getActiveSkin().getInt((short) 118, 4);

      setupSingleList(1, visibleCount);
    } else if (this.viewType == 2) {
      int grid_icon_x = SkinManager.getInstance().getActiveSkin().getInt((short) 145, 3);
      int grid_icon_y = SkinManager.getInstance().getActiveSkin().getInt((short) 144, 3);
      setupSingleList(grid_icon_x, grid_icon_y);
    } else {
      // Stacks the parts vertically. The carousel takes rows 0 to fontSize1 and the text starts at
      // fontSize1 + spacing. The splitter cell and the details panel are pushed below both. With
      // the defaults 43, 5 and 35, the text starts at 48 and the details top margin is 83.
      int carouselHeight = SkinManager.getInstance().getActiveSkin().getInt((short) 180, 4);
      int detailsHeight = SkinManager.getInstance().getActiveSkin().getInt((short) 181, 4);
      this.removeAll();
      this.pages = null;
      Decoration splitter = new Decoration((short) 119, (short) 120, false, (short) 1, 0);
      this.carousel = new ItemCarousel(carouselHeight);
      this.textBlock = new TextBlockItem();
      this.secondaryCell = new ItemCellView(splitter, 1, detailsHeight, this.variant);
      this.scrollBehavior = new ScrollBehavior(new PanelLayout(), new ProgressBar2(true), AppStartupTask.isRightToLeft());
      Skin skin = SkinManager.getInstance().getActiveSkin();
      int fontSize1 = skin.getInt((short) 184, 43);
      int fontSize2 = skin.getInt((short) 185, 35);
      int spacing = skin.getInt((short) 186, 5);
      int splitterThickness = skin.getInt((short) 187, 5);
      Layout carouselLayout = new Layout();
      carouselLayout.setVerticalBounds(0, fontSize1);
      this.carousel.setLayout(carouselLayout);
      Layout textLayout = new Layout();
      textLayout.setPadding(splitterThickness, splitterThickness);
      textLayout.setVerticalBounds(fontSize1 + spacing, fontSize2);
      this.textBlock.setLayout(textLayout);
      Layout SplitterLayout = new Layout();
      SplitterLayout.setMargins(0, fontSize1 + spacing + fontSize2, 0, 0);
      this.secondaryCell.setLayout(SplitterLayout);
      Layout detailsLayout = new Layout();
      detailsLayout.setMargins(0, fontSize1 + spacing + fontSize2, 0, 0);
      this.scrollBehavior.setLayout(detailsLayout);
      Decoration carouselBorder = new Decoration((short) 182, (short) -1, true, (short) 1, 0);
      this.addChild(carouselBorder, false);
      this.addChild(this.carousel, false);
      // Only the border, carousel and text are added here. show adds either secondaryCell or the
      // scroll panel, depending on the selection.
      this.addChild(this.textBlock, false);
      this.primarySource = this.carousel;
      this.secondarySource = this.secondaryCell;
    }

    updateCommands();
  }

  /**
   * Lays the screen out again (after a new skin) on the same selection; configure alone starts
   * the new carousel at its first item.
   */
  public final void relayout() {
    ItemKey currentKey = ItemKey.of(getCurrentSelected());
    ItemKey selectedKey = ItemKey.of(getSecondarySelected());
    configure(viewType, itemLimit, variant);
    updateSelection(currentKey, selectedKey);
  }

  /**
   * Clears the carousel-only fields. This is why show touches them only when viewType is 0.
   */
  protected void setupSingleList(int visibleCount, int offset) {
    removeAll();
    carousel = null;
    textBlock = null;
    secondaryCell = null;
    scrollBehavior = null;
    pages = new ItemCellView(null, visibleCount, offset, variant);
    Decoration renderer = new Decoration((short) 200, (short) -1, false, (short) 1, 0);
    addChild(renderer, false);
    addChild(pages, false);
    primarySource = pages;
    secondarySource = pages;
  }

  /**
   * In carousel view, show removes both the secondary cell and the details panel and then adds
   * back exactly one. The cell is used for a simple selection; otherwise the panel is scrolled to
   * its start and rebuilt from the selection's page.
   */
  public final void show() {
    if (viewType == 0) {
      String desc = null;
      TreeNode currentSelected = getCurrentSelected();
      if (currentSelected != null) {
        ContentSpec page = HistoryNavigator2.forPage(currentSelected);
        desc = page.getTitle();
      }

      textBlock.setContent(desc, SkinManager.getInstance().getPendingSkin().getStyle((short) 410), 1,
          AppStartupTask.getBufferSize() | 16);
      Vector records = carousel.getItems();
      int secondaryIndex = carousel.getSelectedIndex();
      removeChild(secondaryCell);
      removeChild(this.scrollBehavior);
      if (records != null && records.size() > 0) {
        TreeNode selected = (TreeNode) records.elementAt(secondaryIndex);
        if (selected != null && selected.isSimple()) {
          addChild(secondaryCell, false);
        } else if (selected != null) {
          scrollBehavior.scrollToStart();
          ContentSpec page = HistoryNavigator2.forPage(selected);
          ComponentGroup panelLayout = (ComponentGroup) scrollBehavior.getSource();
          panelLayout.removeAll();
          DetailsView.updateDetailsAreaContent(panelLayout, page, null, false);
          addChild(scrollBehavior, false);
        }
      }
    }

    ScreenManager.getInstance().refresh(scene);
    refresh();
  }

  /**
   * Handles three cases. A carousel item without children opens directly. In mode 1, an item whose
   * kind is not 1 opens in a new list screen that has its own navigator. In every other case the
   * secondary selection is followed.
   */
  public final void handleClick() {
    TreeNode selected = getCurrentSelected();

    if (selected != null) {
      if (viewType == 0 && !selected.hasChildren()) {
        navigator.open(selected.toLocator());
      } else if (navigator.getMode() == 1 && selected.getKind() != 1) {
        HistoryNavigator2 selector = new HistoryNavigator2(selected.toLocator(), StoreRegistry.getStringStore(),
            (short) 0);
        ItemScreen nextItemScreen = new ItemScreen(selector, new SceneCanvas(), (short) 1, 0, (short) 0);
        ScreenManager.getInstance().pushScreen(nextItemScreen.scene, nextItemScreen);
        selector.open(selected.toLocator());
      } else {
        TreeNode secondary = getSecondarySelected();
        // An ad row runs the ad, as the ad's own item command does; it has no page to go to.
        if (secondary != null && HistoryNavigator2.forPage(secondary) instanceof NamedContentSource)
          ((NamedContentSource) HistoryNavigator2.forPage(secondary)).isEnabled();
        else if (secondary != null)
          navigator.navigateTo(selected, secondary.toLocator());
      }
    }

    // Logs event 6001 at most once per screen, and only for variant 0 while logging is active.
    if (!notifiedStartup && variant == 0 && LogManager.isActive()) {
      notifiedStartup = true;
      EventLog evt = LogManager.getInstance().getEntry((String) null, false);

      if (evt != null) {
        evt.addEntry((short) 6001, null, null, null);
        LogManager.getInstance().storeEntry(evt, false);
      }
    }
  }

  public final TreeNode getCurrentItem() {
    return primarySource.getOwner();
  }

  public final TreeNode getSecondaryItem() {
    return secondarySource.getOwner();
  }

  private int getSecondaryIndex() {
    return secondarySource.getSelectedIndex();
  }

  /**
   * The selected index is an index into getItems. It returns null when the list is empty.
   */
  private TreeNode getCurrentSelected() {
    Vector records = primarySource.getItems();

    return (records != null && records.size() > 0) ? (TreeNode) records.elementAt(primarySource.getSelectedIndex()) : null;
  }

  public final TreeNode getSecondarySelected() {
    Vector records = secondarySource.getItems();

    return (records != null && records.size() > 0) ? (TreeNode) records.elementAt(getSecondaryIndex()) : null;
  }

  public final void updateCommands() {
    updateSelection(ItemKey.of(getCurrentSelected()), ItemKey.of(getSecondarySelected()));
  }

  /**
   * Runs under the widget lock so the sources are not repainted halfway through. With no current
   * page, it steps back through the history and returns without refilling, so the sources keep
   * their old content.
   */
  public final void updateSelection(ItemKey currentKey, ItemKey selectedKey) {
    synchronized (Widget.getLock()) {
      TreeNode recordNode = navigator.getCurrentPage();

      if (recordNode == null) {
        // Step back through the history until a page is available.
        while (navigator.getCurrentPage() == null && navigator.getHistoryIndex() > 0)
          navigator.goBack();
        return;
      }

      primarySource.setItems(recordNode, navigator.filterChildren(recordNode));
      if (viewType == 0) {
        primarySource.setKey(currentKey);
        loadItems(selectedKey);
      } else {
        // A saved scroll index wins over the key and is used once, because it is cleared right
        // after.
        if (navigator.getScrollIndex() != -1) {
          secondarySource.setIndex(navigator.getScrollIndex());
          navigator.clearScrollIndex();
        } else
          secondarySource.setKey(selectedKey);
        refreshAdSettings();
        show();
      }
    }
  }

  /**
   * Shows splash image 207 for the skin's duration 170 (default 3000). Nothing is shown if the
   * image is missing or the duration is zero or less.
   */
  private static void startPolling() {
    Skin caller = SkinManager.getInstance().getPendingSkin();
    Bitmap frame = caller.getImage((short) 207);
    long duration = caller.getInt((short) 170, 3000);

    if (frame != null && duration > 0) {
      SplashCanvas poller = new SplashCanvas(frame);
      ScreenManager.getInstance().push(poller);
      poller.showFor(duration);
    }
  }

  private void refreshAdSettings() {
    // The splash is wanted only after actions 0 and 2. The reset means one setState drives one
    // refresh.
    pendingRefresh = pendingAction == 0 || pendingAction == 2;
    pendingAction = -1;

    AdConfig ad = null;

    // A null item or a page that is not an AdConfig is swallowed here. Missing skin names then
    // fall back to the navigator's active entry.
    try {
      if (getSecondaryItem().isSimple())
        ad = (AdConfig) HistoryNavigator2.forPage(getSecondaryItem());
    } catch (Exception ex) {
    }

    if (ad == null || ad.getSkinVariant() == null || ad.getSkinName() == null)
      ad = navigator.findActiveEntry();

    if (ad != null && Settings.isTrue((short) 127)) {
      String configName = ad.getSkinName();
      String cellName = ad.getSkinVariant();
      Skin caller = SkinManager.getInstance().getPendingSkin();

      // Returns without downloading when the pending skin already matches both names.
      if (caller.getSkinName().equals(configName) && caller.getVariant().equals(cellName))
        return;

      // The splash starts only if download returns true and the last action asked for it.
      // Otherwise the download still runs and handleConfig reacts when it finishes.
      if (SkinManager.getInstance().download(configName, cellName, this) && pendingRefresh)
        startPolling();
    } else
      SkinManager.getInstance().download(null, null, this);
  }

  /**
   * Callback for a finished skin download. The flag is read before relayout, because relayout runs
   * refreshAdSettings again, which overwrites pendingRefresh.
   */
  public final void handleConfig(Skin caller) {
    boolean oldPendingVisual = pendingRefresh;
    pendingRefresh = false;
    relayout();

    if (oldPendingVisual)
      startPolling();
  }

  /**
   * Clearing the flag here means a later handleConfig shows no splash.
   */
  public final void handleEntry(String ui, String fileUrl) {
    pendingRefresh = false;
  }

  /**
   * Fills the secondary source with the children of the carousel selection. Under setting 160,
   * when the selection's page has a source URL, the item SessionManager opens for it goes first.
   * This happens only if its source's bindListener(null) returns non-null, and any failure there
   * is ignored. With no selection the secondary source is emptied.
   */
  private void loadItems(ItemKey secondaryKey) {
    synchronized (Widget.getLock()) {
      TreeNode primary = getCurrentSelected();
      if (primary != null) {
        Vector items = navigator.filterChildren(primary);
        String sourceURL = null;
        ContentSpec page = HistoryNavigator2.forPage(getCurrentSelected());
        if (page != null)
          sourceURL = page.getSourceUrl();
        if (items != null && sourceURL != null && Settings.isTrue((short) 160)) {
          TreeNode chatMsg = SessionManager.getInstance().openItem(primary.toLocator());
          if (chatMsg != null) {
            try {
              NamedContentSource source = (NamedContentSource) HistoryNavigator2.forPage(chatMsg);
              if (source != null && source.bindListener((ItemCellView) null) != null)
                items.insertElementAt(chatMsg, 0);
            } catch (Exception ex) {
            }
          }
        }
        secondarySource.setItems(primary, items);
        secondarySource.setKey(secondaryKey);
      } else
        secondarySource.setItems(null, null);
      refreshAdSettings();
      show();
    }
  }

  public final SceneCanvas getDisplay() {
    return scene;
  }

  public final HistoryNavigator2 getSelector() {
    return navigator;
  }

  /**
   * Saves the keys navigateBack restores. Action 0 keeps the secondary selection as primary and no
   * secondary. Action 1 keeps the list owner and its selection. Action 2 keeps both selections.
   * Any other value leaves the saved keys unchanged.
   */
  public final void setState(short nextAction) {
    pendingAction = nextAction;

    switch (pendingAction) {
      case 0:
        primaryKey = ItemKey.of(getSecondarySelected());
        secondaryKey = null;
        return;
      case 1:
        primaryKey = ItemKey.of(getCurrentItem());
        secondaryKey = ItemKey.of(getCurrentSelected());
        return;
      case 2:
        primaryKey = ItemKey.of(getCurrentSelected());
        secondaryKey = ItemKey.of(getSecondarySelected());
        return;
      default:
    }
  }

  /**
   * Example with itemLimit 2: a carousel at history index 3 (3 > 2) turns into a list. A list at
   * index 3 (3 <= 3) turns back into a carousel and steps back. Otherwise the carousel restores
   * both keys, while the list uses primaryKey as its secondary key.
   */
  public void navigateBack() {
    if (viewType == 0 && navigator.getHistoryIndex() > itemLimit) {
      updateSelection(primaryKey, secondaryKey);
      TreeNode currentSelected = getCurrentSelected();
      configure((short) 1, itemLimit, variant);
      navigator.refresh(currentSelected);
    } else if (viewType == 1 && itemLimit > 0 && navigator.getHistoryIndex() <= itemLimit + 1) {
      configure((short) 0, itemLimit, variant);
      updateSelection(primaryKey, secondaryKey);
      navigator.goBack();
    } else {
      if (viewType == 0)
        updateSelection(primaryKey, secondaryKey);
      else
        updateSelection(null, primaryKey);
      navigator.refreshWith(getSecondaryItem().toLocator());
    }
  }

  public final void onKeyPressed(int keyCode, int gameAction) {
    super.onKeyPressed(keyCode, gameAction);

    // Only game actions 2 and 5 reload the carousel's details; FIRE (8) opens the selection.
    // Any other key just redraws the scene.
    if (gameAction == 8) {
      handleClick();
    } else if (viewType == 0 && (gameAction == 2 || gameAction == 5)) {
      // The details are reloaded with no key, so the secondary selection starts at the source's
      // default.
      loadItems(null);
      boolean openCompleteScreen = false;
      if (this.secondarySource != null) {
        Vector items = this.secondarySource.getItems();
        EntryRegistry r = StoreRegistry.getMdStore();
        int index = getSecondaryIndex();
        TreeNode secondaryItem = null;

        if (index != -1 && items != null && index < items.size()) {
          secondaryItem = (TreeNode) items.elementAt(index);

          ItemKey itemData = secondaryItem.getData();

          if (r.lookup(itemData) instanceof NamedContentSource)
            openCompleteScreen = true;
        }
      }
      // If the item at the secondary index is a NamedContentSource in the md store, selection
      // moves to index 1 before the redraw.
      if (openCompleteScreen) {
        secondarySource.setIndex(1);
        ScreenManager.getInstance().refresh(scene);
      }
      navigator.refreshWith(getSecondaryItem().toLocator());
    } else {
      ScreenManager.getInstance().refresh(scene);
    }
  }

  public final void paint(Graphics g) {
    super.paint(g);
    PrivateStorageCleaner.release();
  }

  /**
   * The title comes from the owner page's title. Without an owner, message 342 is used in mode 1
   * and message 294 otherwise.
   */
  public void onScreenChanged(ScreenCommandHandler target, Displayable next) {
    ItemKey records = null;
    if (primarySource.getOwner() != null)
      records = primarySource.getOwner().getData();

    if (records != null) {
      ContentSpec page = HistoryNavigator2.forLocation(records);
      scene.setTitle(page.getTitle());
    } else if (navigator.getMode() == 1)
      scene.setTitle(AppStartupTask.getMessage(342));
    else
      scene.setTitle(AppStartupTask.getMessage(294));

    TreeNode primarySequence = null;
    if (viewType == 0)
      primarySequence = getCurrentSelected();
    if (navigator.getMode() == 1) {
      target.showCommand(MainCommands.REFRESH_ACTION);
    } else if (navigator.getMode() == 0) {
      // Subscribe is shown only for a browsable navigator whose carousel selection is missing or
      // has no title.
      if (ChannelManager.isBrowsable(navigator) && (primarySequence == null || primarySequence.getTitle() == null))
        target.showCommand(MainCommands.SUBSCRIBE_ACTION);
      if (!ChannelManager.isBrowsable(navigator)) {
        target.showCommand(MainCommands.REFRESH_ACTION);
      } else {
        target.showCommand(MainCommands.BROWSE_ACTION);
        target.showCommand(MainCommands.NEW_ACTION);
        target.showCommand(MainCommands.SEARCH_RESULTS_ACTION);
        boolean hasInfo = true;
        try {
          // A missing selection or a spec that is not an ItemBase throws, which leaves Info shown.
          // Only kind 4 hides it.
          ContentSpec mediaItem = (ContentSpec) StoreRegistry.getMdStore().lookup(getSecondarySelected().getData());

          if (((ItemBase) mediaItem).getKind() == 4)
            hasInfo = false;
        } catch (Exception ex) {
        }
        if (hasInfo)
          target.showCommand(MainCommands.INFO_ACTION);
        target.showCommand(MainCommands.ABOUT_ACTION);
        // Open needs setting 139 to be true and string 135 to be present.
        if (Settings.isTrue((short) 139) && Settings.getString((short) 135) != null)
          target.showCommand(MainCommands.OPEN_ACTION);
      }
    } else if (navigator.getMode() == 2) {
      // At history index 0, mode 2 offers search and about. Deeper pages get refresh only.
      if (navigator.getHistoryIndex() == 0) {
        target.showCommand(MainCommands.SEARCH_RESULTS_ACTION);
        target.showCommand(MainCommands.ABOUT_ACTION);
      } else
        target.showCommand(MainCommands.REFRESH_ACTION);
    }

    TreeNode selected = getSecondarySelected();
    TreeNode parent = getSecondaryItem();
    ContentSpec controller = null;

    // Picks the command target. With no carousel selection, or a simple one, the secondary
    // selection is the target. A carousel selection whose kind is not 1 is the target itself, with
    // no parent. Kind 1 gets no target and shows Back instead.
    if (primarySequence == null || primarySequence.isSimple()) {
      controller = HistoryNavigator2.forPage(selected);
    } else if (primarySequence.getKind() != 1) {
      controller = HistoryNavigator2.forPage(primarySequence);
      selected = primarySequence;
      parent = null;
    } else {
      selected = null;
      parent = null;
      target.showCommand(MainCommands.BACK_ACTION);
    }

    commands.addCommands(target, selected, controller, parent, false);
  }

  public void onCommand(CommandSpec commandSpec, Displayable d) {
    // Info (shown beside the main menu) opens the selection, as the select key does
    if (commandSpec == MainCommands.INFO_ACTION) {
      handleClick();
      return;
    }
    TreeNode commandNode = getSecondarySelected();
    ItemKey key = null;

    if (commandNode != null)
      key = commandNode.getData();

    // Matches the target chosen in onScreenChanged. A non-simple carousel selection whose kind is
    // not 1 replaces the secondary selection.
    if (viewType == 0) {
      TreeNode contextItem = getCurrentSelected();
      if (contextItem != null && !contextItem.isSimple() && contextItem.getKind() != 1) {
        commandNode = contextItem;
        key = contextItem.getData();
      }
    }

    commands.dispatchCommand(commandSpec, commandNode, key, false);
  }

  /**
   * Keys reach the screen through onKeyPressed instead, so this does nothing.
   */
  public final void onKey(short keyCode, Displayable d) {
  }
}
