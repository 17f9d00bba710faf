import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Controller of the purchase process.
 */
public final class Purchase implements StateProvider, TaskListener {

    // Fields
    private static Purchase instance;

    private PurchaseView view;
    private Purchase2 purchaseInfo;
    /**
     * Shared by every instance and kept across resets: -1 new, 0 purchase request queued, 1 first
     * response handled, -2 second response handled or finished, 2 closed.
     */
    private static short state = -1;

    private String contentId;
    private String token;

    // Content variant group being purchased
    private ContentVariantGroup request;

    // status of the purchase 
    private int status;

    // Keys of the server responses that must be waited for
    private ItemKey pendingResult;
    private ItemKey pendingPayload;

    // Vectors to store data to be flushed into the stores 
    private Vector pendingEntries;
    private Vector pendingDownloads;
    private Vector pendingOptions;
    private Vector pendingPurchases;
    private Vector pendingReceipts;

    // Set when the purchased group is a service namespace
    private boolean offlineMode = false;
    // cleared once a purchase entry has been received
    private boolean allowRetry = true;

    // Purchase info saved while a session is reopened
    private Purchase2 savedInfo;

    private boolean cancelled = false;

    private TaskRunner worker;
    private EventBase currentTask;
    // Request that is queued once the purchase has been closed
    private EventBase pendingTask;

    private boolean paused = false;

    // Set by requestFullForm: the next purchase request asks for the full details
    private boolean fullForm = false;

    private String logTag;

    /**
     * False once the purchase is closed (state 2) or after the instance has been cleared.
     */
    public static boolean isInProgress() {
        return state != 2 && instance != null;
    }

    private Purchase() {
        super();
    }

    /**
     * Many paths clear the instance when they finish, so the next call builds a fresh Purchase
     * with state reset to -1.
     */
    public static Purchase getInstance() {
        if (instance == null) {
            instance = new Purchase();
            state = -1;
        }
        return instance;
    }

    // Interface
    
    /**
     * Initializes a purchase for the given content variant group.
     *
     * @param vg a group of content variants.
     * @param dic, the info container for the download that will be created when
     *        this Purchase is successful
     * @param contentId the id to be used in the log
     */
    public final void start(ContentVariantGroup vg, Callback2 dic,
                        String contentId) {
        // purchaseInfo keeps the caller's contentId. The field may be replaced by the first
        // option's extra below, while the log entry further down still uses the parameter.
        purchaseInfo = new Purchase2(vg, dic, contentId);

        this.contentId = contentId;
        // Assumes at least one variant with at least one option; an empty vector makes elementAt
        // throw ArrayIndexOutOfBoundsException.
        Variant var = (Variant) vg.getVariants().elementAt(0);
        ItemKey po = (ItemKey)var.getOptions().elementAt(0);
        
        purchaseInfo.setDate(new Date());

        // A non-empty extra value replaces the content id
        if (po.getExtra() != null && !po.getExtra().equals("")) {
            this.contentId = po.getExtra();
        }
        token = po.getNamespace();
        // Decides which branch onDownloadComplete takes.
        offlineMode = (vg instanceof ServiceNamespace);
        request = vg;

        // The view survives repeated start calls on the same instance.
        if (view == null) {
            view = new PurchaseView(this);
        }

        if (LogManager.isActive()) {
            EventLog ev = LogManager.getInstance().getEntry(null, false);
            if (ev != null) {
                ItemKey key = vg.getKey();
		key.setExtra(contentId);
                ev.addEntry((short) 6004, key, null, key);
                LogManager.getInstance().storeEntry(ev, false);
            }
        }
    }

    public final void startDownloadThread() {
        worker = new TaskRunner(0,
                                this, request, contentId);
        new Thread(worker).start();
        // The instance is cleared right after the worker starts, so the next getInstance builds a
        // new Purchase while the worker still uses this one.
        instance = null;
    }

    public final void setLogTag(String tag) {
        logTag = tag;
    }

    public final void cancel() {
        cancelled = true;
    }

    public final void requestFullForm() {
        fullForm = true;
    }

    public final void purchase(Variant variant, PurchaseOption po, String desc) {
        if (po == null) {
            throw new IllegalArgumentException("PurchaseOption can't be null.");
        }
        view.showPurchasing();
        purchaseInfo.setEntityVariant(variant);

        PaymentMethod pm = po.findPaymentMethod(desc);

        // Without a payment method matching desc, the entity is left unchanged but the request is
        // still queued.
        if (pm != null) {
            Callback2 dic = purchaseInfo.getEntity();
            dic.setState(pm.getType());
            dic.setPaymentMethod(pm.getPaymentName());
            dic.setDescription(desc);
            dic.setVendor(po.getPrice());

            // Type 4 also starts worker 9 next to the request queued below. finishPurchase skips
            // the download when the entity's state is 4.
            if (pm.getType() == 4) {
                worker = new TaskRunner(9, this, null, null);
                new Thread(worker).start();
            }
        }
        purchaseInfo.addPurchaseOption(po.toLocator());
        purchaseInfo.setEntityKey(desc);
        currentTask = new SingleItemPurchaseRequest(contentId, token, purchaseInfo,
                                             this, fullForm);
        currentTask.setStateListener(this);
        // onTaskFinished treats the response in state 0 as the first step and then moves to 1.
        state = 0;
        TaskManager.getInstance().addTask(currentTask);
    }

    /**
     * Runs only for status 0. Each wait may close the purchase (state 2) when an error response
     * arrives, so state is checked after each one.
     */
    protected final void restore() {
        short r = purchaseInfo.getStatus();
        if (r != 0) {
            view.showMessage(Strings.get(181));
            return;
        }
        // Here the Purchase must wait for its payload
        if (pendingPayload != null) {
            waitForResult(pendingPayload);
        }

        // The waitForResult might have updated the state if the 
        // response that was received was an error / failure!
        if (state != 2) {
            // Title and price are read before waiting on the result.
            String eTitle = purchaseInfo.getVariant().getName();
            String ePrice = purchaseInfo.getPurchaseOptions().getPrice();

            if (pendingResult != null) {
                waitForResult(pendingResult);
            }
            if (state != 2) {
                status = purchaseInfo.getPriority();

                // Priority 4 continues through the external provider in handleState; any other
                // value asks the user to confirm.
                if (status == 4) {
                    view.showProcessing();
                    handleState();
                } else {
                    view.showConfirmation(eTitle , ePrice, purchaseInfo.getCurrentOption().getPaymentName());
                }
            }
        }
    }

    // Blocks until the pending response for the key has been handled.
    private static void waitForResult(ItemKey key) {
        ResponseWaiter rw = new ResponseWaiter();
        Object o =  rw.submitById(key);
        if (o != null) {
            synchronized (o) {
                try {
                    if (!rw.isCompleted()) {
                        o.wait();
                    }
                } catch (InterruptedException ie) {
                    // do nothing
                }
            }
        }
    }

    // Flush Purchase Options
    private void flushOptions() {
        // Precondition: pendingOptions is not null. Every option is stored. The purchase is marked
        // processed when service and item match but a variant id is missing or differs, e.g. "a"
        // against "b"; "a" against "a" is not marked.
        EntryRegistry store = StoreRegistry.getPoStore();
        for (Enumeration e = pendingOptions.elements(); e.hasMoreElements();) {
            PurchaseOption po = (PurchaseOption) e.nextElement();
            store.put(po.toLocator(), po);

            PurchaseOption current = purchaseInfo.getPurchaseOptions();
            if (current.getNamespace().equals(po.getNamespace()) && current.getId().equals(po.getId())
                    && (current.getChecksum() == null || po.getChecksum() == null
                        || !current.getChecksum().equals(po.getChecksum()))) {
                purchaseInfo.markProcessed();
            }
        }
        // Cleared so later adds start a new buffer.
        pendingOptions = null;
    }

    // Flush purchases
    private void flushPurchases() {
        // Precondition: pendingPurchases is not null and holds only ServiceNamespace entries.
        EntryRegistry store = StoreRegistry.getSubStore();
        for (Enumeration e = pendingPurchases.elements(); e.hasMoreElements();) {
            ServiceNamespace vg = (ServiceNamespace) e.nextElement();
            store.put(vg.getKey(), vg);
        }
        pendingPurchases = null;
    }


    // State transitions
    public final void handleState() {
        if (logTag != null) {
            ScreenDialog.showAlert(logTag);
        }
        view.setWaiting(false);
        if (status == 0) {
            PaymentMethod pm = purchaseInfo.getCurrentOption();
            String wms = purchaseInfo.getEntity().isConsumed() ? null :
                AppStartupTask.sendMessages(pm.getSmsInfo());
            // This is harmless if it has already been cleared
            pm.clearSmsInfo();
            if (wms == null) {
                purchaseInfo.getEntity().markConsumed(true);
                startDownloadTask();
            } else {
                view.showMessage(wms);
            }
        } else {
            if (status == 4) {
                PaymentMethod pm = purchaseInfo.getCurrentOption();
                ExternalUri provider = pm.getProvider();
                BrowserLauncher.openUrl(provider.getUri());
                // The purchase thread waits until the user has returned
                // from the external application
                waitForScreenChange();
                worker = new TaskRunner(7, this, null, null);
                new Thread(worker).start();
            } else {
                startDownloadTask();
            }
        }

    }

    // This helper function will block until the user has returned from the external app
    // (won't work if the user doesn't switch screen in the application!)
    private static void waitForScreenChange() {
        Displayable screen = ScreenManager.getInstance().getDisplay().getCurrent();

        // Make sure we have lost the focus!
        long sleep = 500;
        while (screen.isShown()) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }

        // Then wait until a screen is shown, focus gained
        while (!screen.isShown()) {
            screen = ScreenManager.getInstance().getDisplay().getCurrent();
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
    }

    // Queues a new purchase request
    private void startDownloadTask() {
        currentTask = new SingleItemPurchaseRequest(contentId, token, purchaseInfo,
                                             this, false);
        currentTask.setStateListener(this);
        TaskManager.getInstance().addTask(currentTask);
    }

    // Saves the download information to the purchase cache
    private void saveDownloadInfo(Callback2 dic) {
        if (dic == null) {
            throw new IllegalArgumentException("DownloadInfoContainer can't be null");
        }
        dic.setLabel(request.getName());

        PurchaseCache.store(dic);
    }

    // Triggers the displaying of the content
    protected final void onDownloadComplete() {
        Callback2 dic = purchaseInfo.getEntity();
        saveDownloadInfo(dic);
        if (offlineMode) {
            offlineMode = false;
            ScreenDialog.showAlert(Strings.get(401));
            view.close();
            // Only present if a session has been reopened
            if (savedInfo != null) {
                purchaseInfo = savedInfo;
                savedInfo = null;
                
                if (purchaseInfo.getCurrentOption() != null) {
                    purchase(purchaseInfo.getVariant(), purchaseInfo.getPurchaseOptions(), purchaseInfo.getEntityKey());
                }
                return;
            }
        } else {
            if (!cancelled) {
                ScreenDialog.showAlert(Strings.get(107));
                view.close();

                purchaseInfo.getEntity().setVerified(true);
                saveDownloadInfo(purchaseInfo.getEntity());
            }
            ItemKey defaultKey = dic.getVariant().getDefaultOption();
            if (defaultKey != null) {
                // With items, worker 4 handles the content; otherwise a stored receipt URI decides
                // what is opened.
                if (dic.hasItems()) {
                    worker = new TaskRunner(4, this, null, contentId);
                    new Thread(worker).start();
                    view.close();
                } else {
                    boolean opResult = false;
                    ExtendedUri receipt;
                    Uri uri;
                    if ((receipt = findReceipt(dic)) != null && (uri = receipt.getUri()) != null) {
                        dic.setUri(uri);
                        String expUri = uri.getUri();
                        if (expUri != null && !expUri.equals("")) {
                            // explicitly handles streaming
                            if (expUri.startsWith("rtsp://") || expUri.startsWith("rtp://")) {
                                Callback2 entity = purchaseInfo.getEntity();
                                ExtendedUri eu = null;
                                if ((eu = findReceipt(entity)) != null) {
                                    // This is the start of stream
                                    PurchaseConfirmation pc = new PurchaseConfirmation(eu.getUri(),
                                                                                       entity.getLabel());
                                    pc.start();
                                }
                               view.close();
                            } else {
                                String rt = uri.getLabel();
                                // With a non-empty label, the spinner is enabled and the thread
                                // blocks until the user returns from the browser before the
                                // license provider sees dic.
                                if (rt != null && !"".equals(rt)) {
                                    enableSpinner();
                                    BrowserLauncher.openUrl(expUri);
                                    waitForScreenChange();
                                    Node popLicense = AppStartupTask.instantiateProvider();
                                    if (popLicense != null) {
                                        popLicense.accepts(dic);
                                    }
                                } else {
                                    BrowserLauncher.openUrl(expUri);
                                }
                            }
                            view.close();
                            opResult = true;
                        }
                    }
                    // With no usable receipt URI the user sees 167, or 213 when cancelled, and the
                    // instance is kept.
                    if (!opResult) {
                        if (!cancelled) {
                            view.showMessage(Strings.get(167));
                            return;
                        }
                        view.showMessage(Strings.get(213));
                        return;
                    }
                }
            }
            instance = null;

        }
    }

    /**
     * Returns null when dic is null, it has no entity reference, or the UAI store holds nothing
     * for the key. The cast assumes that store holds ExtendedUri entries.
     */
    private static ExtendedUri findReceipt(Callback2 dic) {
        if (dic == null) {
            return null;
        }
        ItemKey key = dic.getEntityRef();
        if (key != null) {
            EntryRegistry store = StoreRegistry.getUaiStore();
            Persistable extUri = store.load(key);
            if (extUri != null) {
                return (ExtendedUri)extUri;
            }
        }
        return null;
    }

    /**
     * When cancelled, the download still runs with its UI hidden.
     */
    protected final void finishPurchase() {
        if (purchaseInfo.getEntity().getState() != 4) {
            EntryRegistry store = StoreRegistry.getCiStore();
            store.load(purchaseInfo.getVariant().getDefaultOption());

            DownloadManager dm = new DownloadManager(purchaseInfo.getEntity(), cancelled);
            if (cancelled) {
                dm.getUi().hideOthers(null);
            }
            dm.start();
        }
    }

    public final void acknowledgeDownload() {
        EntryRegistry store = StoreRegistry.getCiStore();
        ContentInfo di = (ContentInfo) store.load(purchaseInfo.getVariant().getDefaultOption());
        AppStartupTask.applyFirstMatch(di);
    }

    /*
      Reopens a subscription session, requesting the subscription from the
      server when it is not stored yet.
     */
    protected final void reopenSession() {
        ItemKey accessKey = purchaseInfo.getPurchaseOptions().getAccessInfo();
        if (accessKey == null) {
            view.showMessage(Strings.get(393));
            instance = null;
            return;
        }
        EntryRegistry store = StoreRegistry.getSubStore();
        // store the current status because we might have to reuse the purchase
        savedInfo = purchaseInfo;
        ServiceNamespace subscription = (ServiceNamespace) store.load(accessKey);
        if (subscription == null) {
            currentTask = new SubscriptionRequest(contentId, token, accessKey, this, false);
            currentTask.setStateListener(this);
            TaskManager.getInstance().addTask(currentTask);
        } else {
            // We have a stored subscription that should be started
                DownloadTask pdt = new DownloadTask(subscription, null, contentId);
                pdt.start();
            return;
        }   
    }

    // Closes and cleans the purchase screen
    public final void terminate() {
        PurchaseView.dispose();
        state = 2; // Force a closing status
        view.close();
        instance = null;
    }

    /**
     * With save set, the running task is kept and a new request with the last flag set to true
     * waits in pendingTask until that task finishes. Without save, the running task is cancelled,
     * and in state 1 such a request is queued at once.
     */
    public final void close(boolean save) {
        if (currentTask != null && !save) {
            currentTask.cancel();
        }
        if (cancelled) {
            PurchaseView.dispose();
        } else if (save) {
            pendingTask = new SingleItemPurchaseRequest(contentId, token, purchaseInfo,
                                                 this, true);
        } else if (state == 1) {
            currentTask = new SingleItemPurchaseRequest(contentId, token, purchaseInfo,
                                                 this, true);
            TaskManager.getInstance().addTask(currentTask);
            PurchaseView.restoreDisplay();
        }

        // This closes the view
        state = 2;
        view.close();
        instance = null;
    }

    // Cancels the current task, allowing the callback to handle it correctly
    public final void cancelTask() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    // Keeps track of the response key that will come asynchronously
    public final void setResult(ItemKey key) {
        pendingResult = key;
    }

    // Stores the key of the payload that has to be waited for during a restore.
    public final void setPendingPayload(ItemKey key) {
        pendingPayload = key;
    }

    /**
     * Also started by onTaskFailed after a purchase entry has been received.
     */
    public final void startBackgroundTask() {
        worker = new TaskRunner(3, this,
                                null, contentId);
        new Thread(worker).start();
    }

    // This method will flush buffered content into the appropriate stores
    private void flushEntries() {
        EntryRegistry store = StoreRegistry.getDliStore();
        for (int i = 0; i < pendingEntries.size(); i++) {
            DownloadItem dipe = (DownloadItem)pendingEntries.elementAt(i);
            store.put(dipe.toLocator(), dipe);
        }
        pendingEntries = null;
    }

    // Flush receipts
    private void flushReceipts() {
        EntryRegistry store = StoreRegistry.getUaiStore();
        for (int i = 0; i < pendingReceipts.size(); i++) {
            ExtendedUri er = (ExtendedUri)pendingReceipts.elementAt(i);
            store.put(er.toLocator(), er);
        }
        pendingReceipts = null;
    }

    // Flush downloads
    private void flushDownloads() {
        EntryRegistry store = StoreRegistry.getCiStore();
        for (Enumeration e = pendingDownloads.elements(); e.hasMoreElements();) {
            ContentInfo dip = (ContentInfo) e.nextElement();
            store.put(dip.toLocator(), dip);
        }
        pendingDownloads = null;
    }

    /**
     * Does nothing when no license provider can be created.
     */
    protected static void enableSpinner() {
        final Node mcpl = AppStartupTask.instantiateProvider();
        if (mcpl != null) {
            mcpl.setActive(true);
        }
    }

    // Checks for a valid license and continues the purchase if it is accepted
    protected final void checkLicense() {
        Callback2 info = purchaseInfo.getEntity();
        final Node mcpl = AppStartupTask.instantiateProvider();
        if (mcpl != null && mcpl.accepts(info)) {
            startDownloadTask();
        } else {
            close(false);
        }
    }

    /*
      ======================================================================

      START OF METHODS OF THE TaskListener INTERFACE

      ======================================================================
    */
    
    // Signals an error in the transaction
    public final void onTaskFailed(CancellableTask req, Exception e) {
        if (e instanceof CodedException && ((CodedException)e).getCode() == 0) {
            view.close();
            PurchaseView.restoreDisplay();
        } else {
            if (state != 2) {
                if (!cancelled) {
                    short code = -1;
                    if (e instanceof ErrorCodeException) {
                        code = ((ErrorCodeException)e).getCode();
                    }
                    if (purchaseInfo.getPriority() == 5) {
                        if (currentTask instanceof SingleItemPurchaseRequest) {
                            // Code 11 closes the purchase while retry is allowed. Once a purchase
                            // entry has arrived, worker 3 is started instead.
                            if (code == 11) {
                                if (allowRetry) {
                                    view.showMessage(Strings.get(398));
                                    close(false);
                                } else {
                                    worker = new TaskRunner(3, this, null, contentId);
                                    new Thread(worker).start();
                                }
                            } else {
                                view.showMessage(Strings.get(394));
                            }
                       }
                    } else {
                        if (state == 1) {
                            if (code == 11) {
                                view.showPaymentRequired();                                
                            }  else if (code == 13) {
                                view.showMessage(Strings.get(181));
                            } else {
                            view.showMessage(Strings.get(167));
                            }
                            // Only priority 0 failures other than code 11 keep the download info.
                            if (purchaseInfo.getPriority() == 0 && code != 11) {
                                saveDownloadInfo(purchaseInfo.getEntity());
                            }
                        } else if (state == 0) {
                            if (code == 13) {
                                view.showMessage(Strings.get(181));
                            } else {
                                view.showMessage(Strings.get(182));
                            }
                        }
                    }
                } else {
                    if (e instanceof ErrorCodeException) {
                        short code = ((ErrorCodeException)e).getCode();
                        if (code == 13) {
                            view.showMessage(Strings.get(322));
                        } else if (code == 12) {
                            view.showMessage(Strings.get(352));
                        } else if (code != 9) {
                            view.showMessage(Strings.get(222));
                        }
                        // if it received code 9 then nothing is displayed
                    } else {
                        view.showMessage(Strings.get(222));
                   }
                }
           } else {
               if (state == 1) {
                   view.showMessage(Strings.get(306));
               }
           }
        }
        view.close();
        instance = null;
    }


    // Method to flush objects to the store and initialize a new thread
    public final void onTaskFinished(CancellableTask req, Vector v) {
        // Status 402 first stores whatever arrived. For priority other than 5 it is reported as a
        // code 11 failure, which in state 1 shows the payment-required screen.
        if (((Request)req).getStatusCode() == 402) {
            // Flush anything that has been received
            if (pendingPurchases != null) {
                flushPurchases();
            }
            if (pendingOptions != null) {
                flushOptions();
            }

            if (purchaseInfo.getPriority() != 5) {
                onTaskFailed(req, new ErrorCodeException((short) 11));
                return;
            }
            if (purchaseInfo.getPriority() != 5) {
                if (state == 1) {
                    view.showPaymentRequired();
                }
                return;
            }
            if (allowRetry) {
                view.showMessage(Strings.get(398));
                close(false);
            } else {
                view.showRetryPrompt();
            }
        } else if (req instanceof SubscriptionRequest) {
            EntryRegistry store = StoreRegistry.getSubStore();
            // Needs savedInfo, which reopenSession sets before queuing the request.
            ServiceNamespace vg = (ServiceNamespace) store.load(savedInfo.getEntity().getSubscriptionRef());
            if (vg == null) {
                view.showMessage(Strings.get(394));
                return;
            }
            worker = new TaskRunner(0, this, vg, contentId);
            new Thread(worker).start();
        } else {
            if (state == 0) {
                if (!cancelled) {
                    // Only one buffer is flushed here; purchases are skipped when options are
                    // present.
                    if (pendingOptions != null) {
                        flushOptions();
                    } else if (pendingPurchases != null) {
                        flushPurchases();
                    }
                    worker = new TaskRunner(2,
                                            this, null, contentId);
                    new Thread(worker).start();
                } else {
                    startDownloadTask();
                }
                state = 1;
                return;
            }
            // The second response flushes entries, receipts and downloads before worker 1 starts.
            if (state == 1) {
                if (pendingEntries != null) {
                    flushEntries();
                }
                if (pendingReceipts != null) {
                    flushReceipts();
                }
                if (pendingDownloads != null) {
                    flushDownloads();
                }
                state = -2;
                worker = new TaskRunner(1,
                                        this, null, contentId);
                new Thread(worker).start();
                return;
            }
            // A response after close(true) queues the saved request and ends the purchase.
            if (state == 2) {
                if (pendingTask != null) {
                    TaskManager.getInstance().addTask(pendingTask);
                    pendingTask = null;
                }
                state = -2;
                instance = null;
            }
        }
    }

    // Updates the view when a subscription request is started
    public final void onTaskStarted(CancellableTask req) {
        if (req instanceof SubscriptionRequest) {
            view.showSubscribing();
        }
    }

    /*
      ====================================================================

      END OF METHODS IMPLEMENTING TaskListener INTERFACE

      ====================================================================
    */


    // Methods implementing StateProvider interface

    // Updates all purchase information
    public final void applyUpdate(Triple wrapper) {
        purchaseInfo.setPurchaseInformation(wrapper);
    }

    public final void setProductId(String id) {
        purchaseInfo.setDescription(id);
    }

    /**
     * Allows setting the object ID which is included in
     * requests as opaque payload.
     *
     * @param objectId id string to be set as object id
     */
    public final void setObjectId(String objectId) {
        if (objectId == null) {
            throw new IllegalArgumentException("Object Id can't be null.");
        }
        purchaseInfo.setEntityKey(objectId);
    }

    /**
     * Adds SMS information to the currently active payment method.
     *
     * @param initialField optional initial field for SMS transaction
     * @param numberField the target number field
     */
    public final void setSmsInfo(String initialField, String numberField) {
        if (initialField == null || numberField == null) {
            throw new IllegalArgumentException("Invalid SMS information.");
        }
        PaymentMethod pm = purchaseInfo.getCurrentOption();
        if (pm != null) {
            pm.addSmsInfo(initialField, numberField);
        }
    }

    /**
     * Sets the payment provider of the currently active payment method.
     *
     * @param provider the URI of the payment provider.
     */
    public final void setPaymentProvider(ExternalUri provider) {
        // Requires a selected payment method.
        PaymentMethod pm = purchaseInfo.getCurrentOption();
        pm.setProvider(provider);
    }

    /**
     * Not relevant.
     *
     * @param container
     */
    public final void addList(ObjectList container) {
    }

    /**
     * Not relevant.
     *
     * @param list
     */
    public final void setItems(Vector list) {
    }

    /**
     * Not relevant.
     *
     * @param title
     * @param template
     * @param isError
     */
    public final void addFilter(String title, String template, boolean isError) {
    }

    /**
     * Not relevant.
     *
     * @param cts
     */
    public final void addType(ContentSpec cts) {
    }

    /**
     * Not relevant.
     *
     * @param billingError
     */
    public final void addResult(TreeNode billingError) {
    }

    public final void addItem(TagSet service) {
    }

    public final void addTag(SubscriptionStatus unknownEvent) {
    }

    public final void removeResult(TreeNode event) {
    }

    /*
      ========================================================================

      START OF PROCESSING METHODS, THE BUFFERED DATA IS FLUSHED WHEN
      onTaskFinished() HAS BEEN CALLED!

      ========================================================================
    */

    public final void addSource(PurchaseOption po) {
        if (pendingOptions == null) {
            pendingOptions = new Vector();
        }
        pendingOptions.addElement(po);
    }

    public final void addRecord(ServiceNamespace pi) {
        if (pendingPurchases == null) {
            pendingPurchases = new Vector();
        }
        pendingPurchases.addElement(pi);
        // Once a purchase entry arrives, a 402 or code 11 failure no longer closes the purchase
        // but offers a retry or background task.
        this.allowRetry = false;
    }

    public final void addLink(ExtendedUri eu) {
        if (pendingReceipts == null) {
            pendingReceipts = new Vector();
        }
        pendingReceipts.addElement(eu);
    }

    public final void addNotice(ContentInfo dip) {
        if (pendingDownloads == null) {
            pendingDownloads = new Vector();
        }
        pendingDownloads.addElement(dip);
    }

    public final void addEntry(DownloadItem dipe) {
        if (pendingEntries == null) {
            pendingEntries = new Vector();
        }
        pendingEntries.addElement(dipe);
    }

    // Called when a purchase has been processed
    public final void onPurchaseProcessed(SelectionItem op) {
        // Index 0 logs event 6005 when logging is active and a group was given; any other index
        // shows message 167.
        if (op.getSelectedIndex() == 0) {
            if (op == null) {
                throw new IllegalArgumentException("Purchase:addPurchaseProcessed:pp<null>");
            }
            if (LogManager.isActive()) {
                EventLog ev = LogManager.getInstance().getEntry(null, false);
                if (ev != null && request != null) {
                    ItemKey key = request.getKey();
                    key.setExtra(contentId);
                    ev.addEntry((short) 6005, key, null, key);
                    LogManager.getInstance().storeEntry(ev, false);
                }
            }
        } else {
            view.showMessage(Strings.get(167));
        }
    }
}
