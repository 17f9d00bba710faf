/*
 * Drives an ad request set through its callbacks by splitting the events of each fetch into child
 * task objects. An outer instance, built by the package constructor and given its set by reset,
 * creates a child whenever onItemChanged, onStatus or onEvent runs with no current child or a
 * finished one; children share the outer childTasks Vector and request set and are bound to the
 * fetch whose id matches the event handle. onItemChanged counts each ad as pending, reuses cached
 * media and enqueues HTTP requests for missing parts, whose results come back through
 * onDataReceived and onError while completeRequest counts ads down. The observer gets the
 * collected stats once the count reaches zero after onStatus has set cancelRequested;
 * handleException, onEvent and onError can end fetches early.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

final class RequestTask implements ResultCallback {

    private final HttpRequestSender scheduler;
    /**
     * Fetch whose id matched the handle when this child was created; stays null if none matched.
     */
    private AdFetchRequest resource;
    /**
     * Null in the outer instance until reset supplies it; children receive the outer one.
     */
    private AdRequest requestSet;
    /**
     * Used on the outer instance: the child that receives the current fetch's events, cleared by
     * onStatus and reset.
     */
    private RequestTask parentTask;
    /**
     * One Vector shared by the outer instance and all children it creates.
     */
    private Vector childTasks;
    /**
     * Ads with a valid action, collected for the observer; created lazily with the fetch handle.
     */
    private ItemList2 stats;
    /**
     * Ads started by onItemChanged that have not yet passed through completeRequest.
     */
    private int pendingCount;
    /**
     * 0 normally, -1 after a failed part or an error, -3 after OutOfMemoryError; passed to the
     * observer with stats.
     */
    private int status;
    /**
     * Set once the observer has been told or the fetch was ended; a finished child makes the next
     * event start a new one.
     */
    private boolean finished;
    /**
     * Set when a fetch ends by releasing its handle; events are then ignored until onStatus clears
     * parentTask.
     */
    private boolean cancelled;
    /**
     * Set by onStatus; completeRequest reports only when this is set and pendingCount falls to
     * zero.
     */
    private boolean cancelRequested;
    /**
     * Cacheable ads not yet saved; flushPending records each one left as deleted. Null in the
     * outer instance.
     */
    private Vector pendingRequests;
    private AnalyticsClient requestContext;

    /** parent request constructor */
    private RequestTask(HttpRequestSender scheduler, AnalyticsClient requestContext) {
        this.scheduler = scheduler;
        this.status = 0;
        this.requestContext = requestContext;
        this.childTasks = new Vector();
    }
    
    /** request task constructor */
    private RequestTask(HttpRequestSender scheduler, AnalyticsClient requestContext, AdRequest requestSet, Vector childTasks) {
        this.scheduler = scheduler;
        status = 0;
        this.requestContext = requestContext;
        this.childTasks = childTasks;
        this.requestSet = requestSet;
        pendingRequests = new Vector();
        status = 0;
    }
    
    /** request data reinitialization */
    public final void reset(AdRequest requestSet) {
        // Emptying childTasks also drops every child, since all children share this Vector.
        this.requestSet = requestSet;
        resource = null;
        childTasks.removeAllElements();
        parentTask = null;
        status = 0;
    }

    /** ad request transaction start */
    public final void onItemChanged(Advertisement ad, int handle) {

        // Events for a cancelled child are dropped without creating a new one.
        if (parentTask != null && parentTask.cancelled) {
            // ignore requests for cancelled sets
            return;
        }

        // requestSet must already be set by reset here, since its fetch list is read; after
        // onStatus clears parentTask the next ad starts a fresh child.
        if (parentTask == null || parentTask.finished) {
            parentTask = new RequestTask(scheduler, requestContext, requestSet, childTasks);
            childTasks.addElement(parentTask);
            // determine active request fetch
            final Vector resources = requestSet.getFetches();
            for (int i = 0; i < resources.size(); i++) {
                final Fetch fetch = (Fetch) resources.elementAt(i);
                // Matching by id binds the child to its fetch; with no match resource stays null.
                if (fetch.getId() == handle) {
                    parentTask.resource = (AdFetchRequest)fetch;
                    break;
                }
            }
        }

        final RequestTask target = parentTask;
        // Each ad is counted up once here and down once in completeRequest.
        target.pendingCount++;
        // Only cacheable ads are tracked for flushPending until they are saved.
        if (ad.isCacheable()) {
            target.pendingRequests.addElement(ad);
        }

        if (target.stats == null) {
            target.stats = new ItemList2(handle);
        }
        
        // prefetch possible cached version
        Vector loadedMediaIds = null;
        final Advertisement oldRecord;
        // Media ids of an earlier cached copy of this ad, used to decide whether a reused media
        // entry gains a reference.
        if ((oldRecord = AdCache.loadAd(ad.getId(), false, true)) != null) {
            loadedMediaIds = oldRecord.getDataNames();
        }
        
        // enqueue subtasks and replace media
        boolean extraRequired = false;
        // Counts every part, not only media parts, so replaceItemAt hits the part's own position.
        int itemIndex = 0;
        final Enumeration contentElements = ad.getParts().elements();
        while (contentElements.hasMoreElements()) {
            final AbstractRecord data = (AbstractRecord)contentElements.nextElement();

            if (data instanceof ContentResponse) {
                extraRequired = true;
                final ContentResponse response = (ContentResponse)data;
                final String mediaId = response.getUri();
                if (mediaId != null) {
                    // one media part described
                    boolean localFound = false;
                    try {
                        ContentResponse local = null;
                        // A cached media entry replaces the part; if loading fails with
                        // SerializationException the finally block requests it instead.
                        if (AdCache.hasMedia(mediaId)) {
                            local = AdCache.loadMediaData(mediaId);
                        }
                        if (local != null) {
                            // increment media reference count if new
                            if(loadedMediaIds != null && !loadedMediaIds.contains(local.getUri())) {
                                // Adds one reference only when an older copy of the ad exists and
                                // did not already use this media; with no older copy nothing is
                                // added.
                                AdCache.updateMediaData(local.getUri(), 1);
                            }
                            // update request parts
                            ad.replaceItemAt(local, itemIndex);
                            localFound = true;
                        }
                    } catch(SerializationException ex) {
                        // the part is requested below
                    } finally {
                        // Runs for a missing entry, a null load or a SerializationException; other
                        // exceptions also pass through here before propagating.
                        if (!localFound) {
                            // enqueue part request
                            final ScreenContext httpCtx = new ScreenContext(target);
                            // The context carries the ad and its part so the reply can find both,
                            // and it is built around the child task.
                            httpCtx.setData(ad);
                            httpCtx.setHandler(response);
                            httpCtx.setLabel(response.getUri());
                            HttpRequestSender.getConnectionManager(target.scheduler)
                                .enqueue(httpCtx);
                        }
                    }
                }
            }
            itemIndex++;
        }

        // check for complete ad 
        if (!extraRequired || allPartsPresent(ad)) {
            // Completes at once when the ad has no media parts or every media part is already
            // complete, e.g. all replaced by complete cached entries.
            target.completeRequest(ad, target.resource);
        }
    }

    /** main task callback entry point */
    public final void onDataReceived(ScreenContext ctx, byte[] data) {
        // Checked against this instance's own parentTask field.
        if (parentTask != null && parentTask.cancelled) {
            return;
        }
        final ContentResponse handler = ctx.getHandler();
        try {
            // isComplete keeps the same part from being fed twice.
            if (!handler.isComplete()) {
                handler.handleData(data);
                handler.setComplete(true);
            }
            
            // check if all parts finished
            if (allPartsPresent(ctx.getData())) {
                // Only the reply that completes the last part finishes the ad.
                completeRequest(ctx.getData(), this.resource);
            }
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from handleData marks the part with flag 1002 and
            // records a failure report.
            handler.setFlags(1002);
            saveFailure(ctx, handler);
            // complete empty request if no more parts are pending
            if (!ctx.getData().isReady()) {
                // isReady makes a failed ad finish only once even if several of its parts fail;
                // completeRequest with null only lowers pendingCount.
                ctx.getData().setReady(true);
                status = -1;
                completeRequest(null, resource);
            }
        } catch (Throwable ex) {
            // Any other throwable, including errors, goes to handleException.
            handleException(ex);
        }
    }
    
    /**
     * Builds a report from the ad's ids and the part's flags and text; save failures are ignored.
     */
    private static void saveFailure(ScreenContext ctx, ContentResponse handler) {
        final AdImpression2 adError = new AdImpression2(
                ctx.getData().getId(), handler.getAdSpotId(), ctx.getData().getGuid(),
                handler.getFlags(), handler.getText());
        try {
            AdCache.saveReport(adError);
        } catch (Exception e) {
            // ignore errors
        }
    }
    
    /**
     * For each cacheable ad still pending, meaning never saved, stores a deletion report with the
     * value 4; a SerializationException skips one ad, any other throwable ends the loop silently.
     */
    private void flushPending() {
        try {
            for (int i = 0; i < pendingRequests.size(); i++) {
                final Advertisement ad = (Advertisement)pendingRequests.elementAt(i);
                try {
                    AdCache.saveReport(new AdDeletedMessage(
                            ad.getId(), ad.getGuid(), 4));
                } catch (SerializationException ex) {
                    // ignore error
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
    }

    public final void onError(ScreenContext ctx, Throwable ex) {
        if (parentTask != null && parentTask.cancelled) {
            return;
        }
        final ContentResponse handler = ctx.getHandler();
        try {
            // Non-Exception throwables go to handleException, a SimpleException ends the whole
            // task with -2 sent to the observer, and any other exception fails only this ad.
            if (!(ex instanceof Exception)) {
                handleException(ex);
            } else if (ex instanceof SimpleException) {
                try {
                    // invoke response handler
                    this.requestContext.getObserver().handleResponse(this.stats, -2);
                } catch (Throwable tx) {
                    // ignore errors
                } finally {
                    // finish whole set execution
                    finished = true;
                    // Inside finally, so finishFetch and flushPending run even if the observer
                    // throws.
                    HttpRequestSender.getConnectionManager(scheduler).finishFetch(resource);
                    flushPending();
                }
            } else {
                if (ex instanceof IOException) {
                    // failed connection
                    handler.setFlags(1001);
                    // Only an IOException records a connection failure report, with flag 1001.
                    saveFailure(ctx, handler);
                }
                // complete empty request if no more parts are pending
                if (ctx.getData().isReady()) {
                    // An ad already marked ready was counted down before, so it is not completed
                    // again.
                    return;
                }
                ctx.getData().setReady(true);
                status = -1;
                completeRequest(null, resource);
            }
        } catch (Throwable tx) {
            handleException(tx);
        }
    }

    public final void handleException(Throwable ex) {
        // Starts at -1; OutOfMemoryError changes it to -3.
        status = -1;
        // if error invoking callback handlers or unexpected runtime error
        if (ex instanceof OutOfMemoryError) {
            status = -3; 
            
        } else if (ex instanceof Exception) {
            new AppException("Request processing failed", (Exception)ex);
        }
        // Walks every AdFetchRequest of the set, not only this task's, so one failure ends every
        // fetch still open.
        final Vector records = requestSet.getFetches();
        for (int i = 0; i < records.size(); i++) {
            final Fetch fetch = (Fetch) records.elementAt(i);
            if (fetch instanceof AdFetchRequest) {
                if (!(ex instanceof SimpleException)) {
                    // if request already started, handle state/result reporting here
                    boolean noTask = true;
                    for (int j = 0; j < childTasks.size(); j++) {
                        final RequestTask task = (RequestTask)childTasks.elementAt(j);
                        // The first child bound to this fetch decides; children already finished
                        // or cancelled are left alone.
                        if (task.resource != null && task.resource.getId() == fetch.getId()) {
                            noTask = false;
                            if (!task.cancelled && !task.finished) {
                                // update callback data and invoke dispatcher
                                if (task.stats != null && task.stats.size() > 0) {
                                    // With collected stats the observer gets them with the error
                                    // status; with none the handle is released and the child is
                                    // also marked cancelled.
                                    try {
                                        this.requestContext.getObserver().handleResponse(task.stats, status);
                                    } catch (Throwable tx) {
                                        // ignore exceptions
                                    } finally {
                                        // finish task execution
                                        task.finished = true;
                                        HttpRequestSender.getConnectionManager(scheduler).finishFetch(task.resource);
                                        task.flushPending();
                                    }
                                } else {
                                    try {
                                        this.requestContext.getObserver().releaseHandle(fetch.getId());
                                    } catch (Throwable tx) {
                                        // ignore exceptions
                                    } finally {
                                        // finish task execution
                                        task.finished = true;
                                        task.cancelled = true;
                                        HttpRequestSender.getConnectionManager(scheduler).finishFetch(task.resource);
                                        task.flushPending();
                                    }                                
                                }
                            }
                            break;
                        }
                    }
                    // A fetch without any child is released and finished directly.
                    if (noTask) {
                        try {
                            // invoke handle release notification if no
                            // request started for given fetch
                            this.requestContext.getObserver().releaseHandle(fetch.getId());
                        } catch (Throwable tx) {
                            // ignore errors
                        } finally {
                            // cancel pending object
                            HttpRequestSender.getConnectionManager(scheduler).finishFetch(fetch);
                        }
                    }
                } else {
                    // mark as incomplete
                    fetch.setParameter(2, 1);
                }
            }
        }
    }
    
    /**
     * True when every media part is complete; an ad with no media parts counts as complete.
     */
    private static boolean allPartsPresent(Advertisement ad) {
        final Enumeration parts = ad.getParts().elements();
        while(parts.hasMoreElements()) {
            final AbstractRecord data = (AbstractRecord)parts.nextElement();
            // check for media completion
            if (data instanceof ContentResponse) {
                final ContentResponse response = (ContentResponse)data;
                if (!response.isComplete()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** request completion notification */
    private void completeRequest(Advertisement ad, AdFetchRequest resource) {
        // fetch completed
        if (ad != null) {
            // Marking the ad ready lets the failure paths skip it later.
            ad.setReady(true);
            if (ad.isCacheable()) {
                try {
                    AdCache.saveAd(ad);
                    // Removal keeps flushPending from reporting a saved ad as deleted; on
                    // SerializationException the ad stays in the list.
                    pendingRequests.removeElement(ad);
                } catch(SerializationException ex) {
                    // ignore error
                }
            }
            if (ad.hasValidAction()) {
                // Only ads with a valid action reach the observer, and parameter 1 of the fetch is
                // set to 1 once any did.
                stats.add(ad);
                resource.setParameter(1, 1);
            }
        }
        // e.g. two ads pending and onStatus already called: the first completion leaves 1 and
        // waits, the second reaches 0 and reports stats with status.
        pendingCount--;
        if (pendingCount == 0 && cancelRequested) {
            // invoke response handlers
            try {
                this.requestContext.getObserver().handleResponse(stats, status);
            } catch (Throwable tx) {
                // ignore
            } finally {
                // finish working task
                finished = true;
                HttpRequestSender.getConnectionManager(scheduler).finishFetch(resource);
                flushPending();
            }
            return;
        }
    }
    
    /**
     * Status change callback 
     */
    public final void onStatus(int handle) {
        // A cancelled child is cleared so the next event starts fresh.
        if (this.parentTask != null && this.parentTask.cancelled) {
            this.parentTask = null;
            return;
        }

        if (this.parentTask == null || this.parentTask.finished) {
            this.parentTask = new RequestTask(scheduler, requestContext, requestSet, childTasks);
            this.childTasks.addElement(this.parentTask);
            // determine active request fetch
            final Vector resources = this.requestSet.getFetches();
            for (int i = 0; i < resources.size(); i++) {
                final Fetch fetch = (Fetch) resources.elementAt(i);
                if (fetch.getId() == handle) {
                    this.parentTask.resource = (AdFetchRequest)fetch;
                    break;
                }
            }
        }
        final RequestTask target = this.parentTask;

        // No further ads reach this child, since parentTask is cleared below; completeRequest
        // reports once its count falls to zero.
        target.cancelRequested = true;
        // With nothing pending the observer is told now, with an empty stats list if no ad
        // arrived.
        if (target.pendingCount == 0 && !target.finished && !target.cancelled) {

            if (target.stats == null) {
                target.stats = new ItemList2(handle);
            }

            try {
                // invoke response handlers
                target.requestContext.getObserver().handleResponse(target.stats, target.status);
            } catch (Throwable tx) {
                // ignore
            } finally {
                // finish working task
                target.finished = true;
                HttpRequestSender.getConnectionManager(target.scheduler).finishFetch(target.resource);
                target.flushPending();
            }
        }
        // Cleared in every case, so later events go to a new child.
        this.parentTask = null;
    }

    /**
     * Item list callback 
     */
    public final void onListUpdated(int handle, Vector itemList) {
        // A null list is stored as an empty Vector.
        this.requestSet.putReports(handle, 
                itemList == null ? new Vector() : itemList);
    }
    
    /**
     * Completion check
     */
    public final boolean isDone() {
        // Looks at this one task; checkAllDone checks every child.
        return this.finished || this.cancelled;
    }

    public final void onEvent(int handle, String eventCode, String message) {
        if (parentTask != null && parentTask.cancelled) {
            // ignore requests for cancelled sets
            return;
        }

        if (parentTask == null || parentTask.finished) {
            parentTask = new RequestTask(scheduler, requestContext, requestSet, childTasks);
            childTasks.addElement(parentTask);
            // determine active request fetch
            final Vector resources = requestSet.getFetches();
            for (int i = 0; i < resources.size(); i++) {
                final Fetch fetch = (Fetch) resources.elementAt(i);
                if (fetch.getId() == handle) {
                    parentTask.resource = (AdFetchRequest)fetch;
                    break;
                }
            }
        }
        String info = message;
        // Without a message the text is chosen from the event code: 2001, 2002 or any other.
        if (message == null) {
            if ("2001".equals(eventCode)) {
                info = "Invalid spot id";
                
            } else if ("2002".equals(eventCode)) {
                info = "Invalid publisher id";
            } else {
                info = "Unknown error";
            }
        }
        try {
            final DeviceRegistry observer = this.requestContext.getObserver();
            new AppException(info);
            // Releasing the handle and marking the child finished and cancelled ends this fetch;
            // later events are dropped until onStatus clears it.
            observer.releaseHandle(handle);
        } catch (Throwable ex) {
        } finally {
            // finish task execution
            parentTask.finished = true;
            parentTask.cancelled = true;
            HttpRequestSender.getConnectionManager(scheduler).finishFetch(parentTask.resource);
            parentTask.flushPending();
        }
    }

    RequestTask(HttpRequestSender scheduler, AnalyticsClient requestContext, AccessMarker marker) {
        this(scheduler, requestContext);
    }

    static void checkAllDone(RequestTask task) {
        // An empty childTasks counts as done, so the task is reset then as well.
        boolean allDone = true;
        for (int i = 0; i < task.childTasks.size(); i++) {
            final RequestTask nextTask = (RequestTask) task.childTasks.elementAt(i);
            if (!nextTask.finished && !nextTask.cancelled) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            // Resetting with null empties the shared children and leaves no request set.
            task.reset(null);
        }
    }

}
