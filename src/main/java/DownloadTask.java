/*
 * Drives the download of one content group's variants. It first fetches any purchase options or
 * content infos missing from the local stores, then decides whether the user gets free content,
 * paid content or a menu to choose between them, and finally opens a payment selector or starts
 * the download. Network work runs as tasks queued on TaskManager, one at a time in currentRequest.
 * Results arrive through addSource and addNotice, and completion through onTaskFinished and
 * onTaskFailed, which store what was gathered and start a TaskRunner thread. The shared controller
 * shows every confirmation, menu and error, and most steps check the cancelled flag before queuing
 * a task or showing a dialog.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class DownloadTask implements TaskListener, ResultSink2
{
    /**
     * Group being downloaded; its key looks up the cached purchase info in PurchaseCache.
     */
    private ContentVariantGroup source;
    /**
     * Variant list read once in the constructor and walked by every step; getMissingItems reads
     * the source's list again instead.
     */
    private Vector variants;
    /**
     * Content infos gathered by addNotice while a DependencyDelivery runs; null means none
     * arrived, which onTaskFinished reports as an error.
     */
    private Vector definitions;
    /**
     * Purchase options gathered by addSource while a PurchaseRequest runs; null means none
     * arrived.
     */
    private Vector resources;
    private boolean cancelled;
    /**
     * Task currently queued, kept so cancel() can pass it to TaskManager.
     */
    private EventBase currentRequest;
    private ChoiceDialogController controller;
    /**
     * Cached purchase info loaded by downloadNext and handed to the TaskRunner started in mode 6.
     */
    private Callback2 downloadInfo;
    /**
     * Set by handleDownloadInfo when the chosen purchase option had to be fetched; onTaskFinished
     * then takes the mode 6 paths.
     */
    private boolean isNewEntry;
    private String uri;
    /**
     * True when the source is a ServiceNamespace; downloadNext then skips the price scan and
     * submits as a purchase.
     */
    private boolean localOnly;
    
    /**
     * The URI comes from the tree node's title when a node is given, else from the cached purchase
     * info's primary reference, else from requestUri. Example: no node, no cached info and
     * requestUri "u" gives uri "u"; a null result throws before any other field is set.
     */
    public DownloadTask(final ContentVariantGroup source, final TreeNode treeNode, final String requestUri) {
        this.cancelled = false;
        this.isNewEntry = false;
        this.localOnly = false;
        if (treeNode == null) {
            Callback2 info = null;
            if (source != null) {
                info = PurchaseCache.load(source.getKey());
            }
            if (info != null) {
                this.uri = info.getPrimaryRef().getExtra();
            }
            else {
                this.uri = requestUri;
            }
        }
        else {
            this.uri = treeNode.getTitle();
        }
        if (this.uri == null) {
            throw new IllegalArgumentException("Uri must be found.");
        }
        this.source = source;
        this.variants = this.source.getVariants();
        this.controller = new ChoiceDialogController(this);
    }
    
    /**
     * Queues at most one network request: missing purchase options are fetched first, then missing
     * content infos, and only when nothing is missing does it go straight to downloadNext. Later
     * steps resume from onTaskFinished.
     */
    public final void start() {
        if (AppStartupTask.isSuspicious()) {
            // Trimming the cache may clear the condition; only if it still holds is the user told
            // and the download abandoned.
            CachedResource.trimCache();
            if (AppStartupTask.isSuspicious()) {
                ScreenDialog.showDisplayable(Strings.get(354), Strings.get(176), ScreenDialog.OPTIONS_ACTION, null);
                return;
            }
        }
        this.localOnly = this.source instanceof ServiceNamespace;
        // The confirmation is shown before any lookup, so the dialog is already up when a later
        // step shows a menu or error.
        this.controller.showConfirm(this.localOnly);
        final EntryRegistry poRegistry = StoreRegistry.getPoStore();
        final Vector missing = new Vector();
        for (int j = 0; j < this.variants.size(); ++j) {
            final Variant cvar = (Variant)this.variants.elementAt(j);
            final Vector opts = cvar.getOptions();
            int k = 0;
            while (opts != null && k < opts.size()) {
                final ItemKey id = (ItemKey)opts.elementAt(k);
                // An option counts as missing when the purchase-option store has no entry for its
                // key.
                if (poRegistry.load(id) == null) {
                    missing.addElement(id);
                }
                ++k;
            }
        }
        final Vector toDownload = missing;
        final Vector missingMetaData = this.getMissingItems();
        // Missing content infos are not fetched here when options are missing; after the
        // PurchaseRequest, onTaskFinished decides the next mode from getMissingItems.
        if (toDownload.size() > 0) {
            this.downloadItems(toDownload);
            return;
        }
        if (missingMetaData != null && missingMetaData.size() > 0) {
            this.downloadVariants(missingMetaData);
            return;
        }
        this.downloadNext();
    }
    
    /**
     * With a null argument the missing list is recomputed. Service and token come from the first
     * variant whose default option has both; the break guarantees both are non-null only when
     * found together on one key.
     */
    protected final void downloadVariants(final Vector toDownload) {
        final Vector itemIds = (toDownload != null) ? toDownload : this.getMissingItems();
        // getMissingItems returns null only when the source has no variant vector, and then
        // nothing is queued and downloadNext is not reached.
        if (itemIds != null) {
            String service = null;
            String token = null;
            for (int j = 0; j < this.variants.size(); ++j) {
                final Variant var = (Variant)this.variants.elementAt(j);
                final ItemKey key = var.getDefaultOption();
                if (key != null) {
                    service = key.getExtra();
                    token = key.getNamespace();
                    if (service != null && token != null) {
                        break;
                    }
                }
            }
            if (this.cancelled) {
                return;
            }
            if (service != null && token != null) {
                (this.currentRequest = new DependencyDelivery(service, token, itemIds, this)).setStateListener(this);
                TaskManager.getInstance().addTask(this.currentRequest);
            }
            else {
                // Without a usable service and token the metadata fetch is skipped and the flow
                // continues with what is stored.
                this.downloadNext();
            }
        }
    }
    
    /**
     * Service and token are taken only from the options of the first variant, so the variant list
     * must not be empty. Without both, an error is shown and no request is queued.
     */
    private void downloadItems(final Vector items) {
        String service = null;
        String token = null;
        final Variant var = (Variant)this.variants.elementAt(0);
        final Vector opts = var.getOptions();
        for (int i = 0; opts != null && i < opts.size(); ++i) {
            final ItemKey key = (ItemKey)opts.elementAt(i);
            if (key != null) {
                service = key.getExtra();
                token = key.getNamespace();
                if (service != null && token != null) {
                    break;
                }
            }
        }
        if (this.cancelled) {
            return;
        }
        if (service == null || token == null) {
            this.controller.showError(Strings.get(213));
            return;
        }
        (this.currentRequest = new PurchaseRequest(items, service, token, this)).setStateListener(this);
        TaskManager.getInstance().addTask(this.currentRequest);
    }
    
    /**
     * Decides between free and paid delivery. A confirmed cached purchase whose downloads are all
     * present and valid counts as free content. Example: two variants, one option priced "1.99"
     * and one with an empty price, set both flags and show the menu; any option missing from the
     * store shows an error and stops.
     */
    protected final void downloadNext() {
        if (this.localOnly) {
            this.submit(true);
            return;
        }
        this.downloadInfo = PurchaseCache.load(this.source.getKey());
        boolean hasFree = false;
        boolean hasCharge = false;
        boolean broken = false;
        if (this.downloadInfo != null && this.downloadInfo.isConfirmed()) {
            final Variant confirmedVariant = this.downloadInfo.getVariant();
            // markVariantsReady throws when the confirmed info carries no variant.
            hasFree = markVariantsReady(confirmedVariant);
        }
        int j = 0;
    variantLoop:
        while (j < this.variants.size() && !broken) {
            final Variant var = (Variant)this.variants.elementAt(j);
            final Vector opts = var.getOptions();
            // Checked once per variant so a cancel during the scan returns without showing a
            // dialog.
            if (this.cancelled) {
                return;
            }
            if (opts != null && !opts.isEmpty()) {
                for (int k = 0; k < opts.size(); ++k) {
                    final EntryRegistry poRegistry = StoreRegistry.getPoStore();
                    final PurchaseOption po = (PurchaseOption)poRegistry.load((ItemKey)opts.elementAt(k));
                    if (po == null) {
                        this.controller.showError(Strings.get(177));
                        broken = true;
                        break variantLoop;
                    }
                    if (po.getPrice() != null && po.getPrice().length() > 0) {
                        hasCharge = true;
                    }
                    else {
                        hasFree = true;
                    }
                }
            }
            ++j;
        }
        // With a single variant any free option wins, so the user is not asked to choose and the
        // content is submitted as free.
        if (hasFree && this.variants.size() == 1) {
            hasCharge = false;
        }
        if (!broken && !this.cancelled) {
            if (hasCharge && hasFree) {
                this.controller.showMenu();
            }
            else {
                this.submit(hasCharge);
            }
        }
    }
    
    /**
     * A free request whose confirmed cached purchase is fully downloadable finishes at once; a
     * purchase falls through to the selector. The selector gets, for a purchase, each variant with
     * at least one priced option and, for a free request, each variant with an unpriced or unknown
     * option, each variant at most once because of the breaks.
     */
    public final void submit(final boolean isPurchase) {
        if (!this.localOnly) {
            Callback2 di = PurchaseCache.load(this.source.getKey());
            boolean done = false;
            if (di != null && di.isConfirmed()) {
                final Variant confirmedVariant = di.getVariant();
                if (markVariantsReady(confirmedVariant)) {
                    done = true;
                    if (isPurchase) {
                        done = false;
                    }
                    else {
                        this.finish();
                    }
                }
            }
            if (done) {
                return;
            }
        }
        final Vector selectedVariants = new Vector();
        for (final Enumeration e = this.variants.elements(); e.hasMoreElements(); ) {
            final EntryRegistry poRegistry = StoreRegistry.getPoStore();
            final Variant variant = (Variant)e.nextElement();
            final Vector options = variant.getOptions();
            if (options != null) {
                for (int i = 0; i < options.size(); ++i) {
                    final PurchaseOption po = (PurchaseOption)poRegistry.load((ItemKey)options.elementAt(i));
                    // An option missing from the store counts as free here, whereas downloadNext
                    // treats it as an error.
                    if (po != null && po.getPrice() != null && !po.getPrice().equals("")) {
                        if (isPurchase) {
                            selectedVariants.addElement(variant);
                            break;
                        }
                    }
                    else if (!isPurchase) {
                        selectedVariants.addElement(variant);
                        break;
                    }
                }
            }
        }
        // The selector is built even after cancellation but only shown when not cancelled.
        final PaymentMethodSelector paymentDialog = new PaymentMethodSelector(this.source, selectedVariants, this.uri, this.controller.getDisplayable());
        if (!this.cancelled) {
            paymentDialog.show();
        }
    }
    
    /**
     * Starts a DownloadManager for the cached purchase info, or shows an error when none is
     * cached. The controller is dismissed afterwards in every case, including after cancellation.
     */
    public final void finish() {
        if (!this.cancelled) {
            final Callback2 di = PurchaseCache.load(this.source.getKey());
            if (di != null) {
                final DownloadManager dm = new DownloadManager(di, false);
                dm.start();
            }
            else {
                this.controller.showError(Strings.get(213));
            }
        }
        this.controller.dismiss();
    }
    
    /**
     * Returns false and does nothing when the info has not been consumed. Otherwise it starts a
     * purchase at once if the option is in the store, or queues a PurchaseRequest for that single
     * key using its extra as service and its namespace as token, marking isNewEntry so
     * onTaskFinished takes the mode 6 path.
     */
    public final boolean handleDownloadInfo(final Callback2 info) {
        if (info == null) {
            throw new IllegalArgumentException("DownloadInfo can't be null.");
        }
        if (info.isConsumed()) {
            final Purchase purchase = Purchase.getInstance();
            purchase.start(this.source, info, this.uri);
            purchase.setLogTag(Strings.get(82));
            final EntryRegistry poRegistry = StoreRegistry.getPoStore();
            PurchaseOption po = null;
            if (poRegistry.load(info.getPurchaseOptionRef()) != null) {
                po = (PurchaseOption)poRegistry.load(info.getPurchaseOptionRef());
            }
            if (po != null) {
                purchase.purchase(info.getVariant(), po, info.getDescription());
            }
            else {
                final Vector list = new Vector();
                final ItemKey key = info.getPurchaseOptionRef();
                list.addElement(key);
                this.isNewEntry = true;
                (this.currentRequest = new PurchaseRequest(list, key.getExtra(), key.getNamespace(), this)).setStateListener(this);
                TaskManager.getInstance().addTask(this.currentRequest);
            }
            return true;
        }
        return false;
    }
    
    /**
     * True only when the content info for the variant's default option is stored and every listed
     * download record exists and is valid; a null or empty item list therefore gives true. The
     * loop keeps going after a failure so each invalid record is evicted from the store.
     */
    private static boolean markVariantsReady(final Variant confirmedVariant) {
        if (confirmedVariant == null) {
            throw new IllegalArgumentException("Variant can't be null.");
        }
        final EntryRegistry ciRegistry = StoreRegistry.getCiStore();
        final EntryRegistry dliRegistry = StoreRegistry.getDliStore();
        ContentInfo info = null;
        if (confirmedVariant.getDefaultOption() != null) {
            info = (ContentInfo)ciRegistry.load(confirmedVariant.getDefaultOption());
        }
        if (info == null) {
            return false;
        }
        boolean result = true;
        final Vector items = info.getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                final AppDescriptor ref = (AppDescriptor)items.elementAt(i);
                final DownloadItem di = (DownloadItem)dliRegistry.load(ref.getData());
                if (di != null) {
                    if (di.isValid()) {
                        continue;
                    }
                    dliRegistry.evict(di.toLocator());
                }
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Collects default-option keys of variants that have no content info stored; variants without
     * a default option are skipped. The result is an empty vector when nothing is missing and null
     * only when the source has no variant vector.
     */
    private Vector getMissingItems() {
        Vector missing = null;
        final Vector variants = this.source.getVariants();
        if (variants != null) {
            final Enumeration em = variants.elements();
            missing = new Vector();
            while (em.hasMoreElements()) {
                final Variant cvar = (Variant)em.nextElement();
                final ItemKey key = cvar.getDefaultOption();
                if (key != null && StoreRegistry.getCiStore().load(key) == null) {
                    missing.addElement(key);
                }
            }
        }
        return missing;
    }
    
    /**
     * Stores each collected content info keyed by its locator. Requires definitions to be
     * non-null.
     */
    private void restoreDefinitions() {
        final Enumeration em = this.definitions.elements();
        final EntryRegistry ciRegistry = StoreRegistry.getCiStore();
        while (em.hasMoreElements()) {
            final ContentInfo ci = (ContentInfo)em.nextElement();
            ciRegistry.put(ci.toLocator(), ci);
        }
    }
    
    /**
     * An IllegalArgumentException from cancelTask is ignored so the flag is set regardless; the
     * flag stops later steps but does not undo dialogs already shown.
     */
    public final void cancel() {
        try {
            TaskManager.getInstance().cancelTask(this.currentRequest);
        }
        catch (IllegalArgumentException ex) {}
        this.cancelled = true;
    }
    
    /**
     * Sink callbacks this task does not use are left empty; only addSource and addNotice keep
     * data.
     */
    public final void addType(final ContentSpec type) {
    }
    
    public final void addFilter(final String atom, final String name, final boolean valid) {
    }
    
    public final void addResult(final TreeNode result) {
    }
    
    public final void addItem(final TagSet item) {
    }
    
    public final void addList(final ObjectList list) {
    }
    
    public final void removeResult(final TreeNode resultLink) {
    }
    
    public final void setItems(final Vector items) {
    }
    
    /**
     * The vector is created on first use, so it stays null when the request delivers no options.
     */
    public final void addSource(final PurchaseOption source) {
        if (this.resources == null) {
            this.resources = new Vector();
        }
        this.resources.addElement(source);
    }
    
    public final void addEntry(final DownloadItem entry) {
    }
    
    /**
     * Created on first use so a delivery with no content infos leaves it null.
     */
    public final void addNotice(final ContentInfo notice) {
        if (this.definitions == null) {
            this.definitions = new Vector();
        }
        this.definitions.addElement(notice);
    }
    
    public final void addLink(final ExtendedUri link) {
    }
    
    public final void addRecord(final ServiceNamespace record) {
    }
    
    public final void addTag(final SubscriptionStatus tag) {
    }
    
    public final void onTaskStarted(final CancellableTask task) {
    }
    
    /**
     * For a purchase request outside the isNewEntry path, received options are written to the
     * store before the runner starts, and resources is cleared afterwards. On the isNewEntry path
     * the options are not stored here and the runner gets downloadInfo. A metadata delivery stores
     * its content infos first, then starts mode 5, or mode 6 when isNewEntry is set.
     */
    public final void onTaskFinished(final CancellableTask task, final Vector results) {
        if (task instanceof PurchaseRequest) {
            if (!this.isNewEntry) {
                final EntryRegistry poRegistry = StoreRegistry.getPoStore();
                if (this.resources != null) {
                    for (int k = 0; k < this.resources.size(); ++k) {
                        final PurchaseOption source = (PurchaseOption)this.resources.elementAt(k);
                        poRegistry.put(source.toLocator(), source);
                    }
                    final Vector missing = this.getMissingItems();
                    TaskRunner taskRunner = null;
                    if (missing != null) {
                        // getMissingItems returns null only when the source has no variant vector,
                        // so mode 8 is chosen whenever that vector exists, even if it is empty.
                        taskRunner = new TaskRunner(8, this, null, this.uri);
                    }
                    else {
                        taskRunner = new TaskRunner(5, this, null, this.uri);
                    }
                    new Thread(taskRunner).start();
                    this.resources = null;
                }
                else {
                    this.controller.showError(Strings.get(181));
                }
            }
            else if (this.resources == null) {
                this.controller.showError(Strings.get(181));
            }
            else {
                final TaskRunner taskRunner2 = new TaskRunner(6, this, this.downloadInfo, this.uri);
                new Thread(taskRunner2).start();
            }
            // Cleared so a later cancel() does not target a finished task.
            this.currentRequest = null;
        }
        else if (task instanceof DependencyDelivery) {
            if (this.definitions != null) {
                this.restoreDefinitions();
                this.definitions = null;
                TaskRunner taskRunner3 = null;
                if (!this.isNewEntry) {
                    taskRunner3 = new TaskRunner(5, this, null, this.uri);
                }
                else {
                    taskRunner3 = new TaskRunner(6, this, this.downloadInfo, this.uri);
                }
                new Thread(taskRunner3).start();
            }
            else {
                this.controller.showError(Strings.get(175));
            }
        }
    }
    
    /**
     * A CodedException with code 0 from any task, which EventBase.run raises for protocol code 1,
     * closes the dialog and shows a warning. For a purchase request an ErrorCodeException shows an
     * error only for code 404, and other exceptions show a general error; a failed metadata
     * delivery always shows the general error.
     */
    public final void onTaskFailed(final CancellableTask task, final Exception e) {
        if (e instanceof CodedException && ((CodedException)e).getCode() == 0) {
            this.controller.dismiss();
            final String msg = Strings.get(196);
            ScreenDialog.showWarning(msg);
            return;
        }
        if (task instanceof PurchaseRequest) {
            if (e instanceof ErrorCodeException) {
                // The code is compared as its decimal string, so 404 becomes "404".
                final String code = Integer.toString(((ErrorCodeException)e).getCode());
                if (code != null && code.equals("404")) {
                    this.controller.showError(Strings.get(181));
                }
            }
            else {
                this.controller.showError(Strings.get(182));
            }
        }
        else if (task instanceof DependencyDelivery) {
            this.controller.showError(Strings.get(182));
        }
    }
}
