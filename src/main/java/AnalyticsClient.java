/*
 * Singleton that records ad analytics for one MIDlet. initialize creates the instance, or keeps
 * the existing one and swaps in a new MIDlet and observer; getInstance then returns it. A session
 * must first be started with publisher and publication ids, because the logging methods restart a
 * lapsed session with the stored ids. Each log call builds a record, saves it through AdCache and
 * signals the RequestQueue worker. endSession writes a closing session record, stops the timer and
 * queue, resets the profile and factory singletons and clears the instance, so getInstance throws
 * until initialize runs again.
 */
import java.util.Date;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class AnalyticsClient {
    /**
     * Cleared by endSession; getInstance throws while it is null.
     */
    private static AnalyticsClient instance;
    private DeviceRegistry observer;
    private MIDlet midlet;
    private boolean started;
    private Date sessionStart;
    private RequestQueue eventQueue;
    private String publicationId;
    private String publisherId;
    private Timer dailyTimer;
    /**
     * Counts bytes reported through addUsage since the last first start of a session;
     * getRemainingQuota subtracts it from a budget of 102400.
     */
    private volatile int bytesUsed = 0;

    /**
     * Synchronized so two threads can't both create an instance. On later calls the queue and
     * session state are kept; only the MIDlet and observer are replaced, and the queue's source is
     * set again.
     */
    public static synchronized AnalyticsClient initialize(MIDlet midlet, DeviceRegistry observer) {
        if (midlet == null) {
            throw new NullPointerException("midlet is null");
        }
        if (observer == null) {
            throw new NullPointerException("observer is null");
        }
        if (instance == null) {
            instance = new AnalyticsClient(midlet, observer);
        } else {
            instance.midlet = midlet;
            instance.observer = observer;
            instance.eventQueue.setSource(instance);
        }
        return instance;
    }

    public static AnalyticsClient getInstance() {
        if (instance == null) {
            throw new AppException("NaeClient singleton has not been created");
        }
        return instance;
    }

    private AnalyticsClient(MIDlet midlet, DeviceRegistry observer) {
        this.midlet = midlet;
        this.observer = observer;
        this.eventQueue = new RequestQueue(this);
        // AdCache is initialized once per new instance, before dispatch saves any report through
        // it.
        AdCache.initialize();
    }

    /**
     * Does nothing while the session is started and its worker is alive. If the session was
     * started but the worker died, only the worker is restarted, and the stored ids, start time
     * and byte count are kept. The first start requires both ids to be non-null.
     */
    public final void startSession(String publisherId, String publicationId) {
        if (this.isActive()) {
            return;
        }
        if (!this.started) {
            if (publisherId == null) {
                throw new NullPointerException("publisherID is null");
            }
            if (publicationId == null) {
                throw new NullPointerException("publicationID is null");
            }
            this.publicationId = publicationId;
            this.publisherId = publisherId;
            this.sessionStart = new Date();
            this.bytesUsed = 0;
            // one day in milliseconds
            int delay = 86400000;
            try {
                this.dailyTimer = new Timer();
                // A one-shot task runs after the delay. If scheduling throws
                // IllegalStateException, the timer is kept but no task runs.
                this.dailyTimer.schedule(new RefreshTask2(this), delay);
            } catch (IllegalStateException exception) {
            }
        }
        if (!this.eventQueue.isWorkerAlive()) {
            this.eventQueue.ensureWorker();
        }
        this.started = true;
    }

    /**
     * Does nothing unless started. The id getters can't throw here, because starting a session
     * requires both ids.
     */
    public final void endSession(boolean immediate) {
        if (!this.started) {
            return;
        }
        Date now = new Date();
        // The session record covers sessionStart to now and carries an AdCollection holding one
        // Publisher block with the session's ids.
        AdCollection descriptor = (AdCollection) ServiceFactory.getInstance().createDescriptor(4);
        Publisher descriptor2 = (Publisher) ServiceFactory.getInstance().createDataBlock(7);
        descriptor2.setId(this.getPublisherId());
        descriptor2.setPublication(this.getPublicationId());
        descriptor.add(descriptor2);
        this.dispatch(new SessionRecord(this.sessionStart, now, descriptor));
        if (this.dailyTimer != null) {
            this.dailyTimer.cancel();
        }
        this.dailyTimer = null;
        // The closing record is already saved through dispatch before the queue stops; immediate
        // is passed on to the queue's stop.
        this.eventQueue.stop(immediate);
        this.started = false;
        AdProfile.resetInstance();
        ServiceFactory.reset();
        // After this the object is detached; a later initialize builds a new instance with a fresh
        // queue.
        instance = null;
    }

    /**
     * Restarts the session if it lapsed, then lets the worker run again after pause.
     */
    public final void resume() {
        if (!this.isActive()) {
            this.startSession(this.publisherId, this.publicationId);
        }
        if (this.eventQueue != null) {
            this.eventQueue.setWorkerActive(true);
        }
    }

    /**
     * The worker stays alive while paused, so isActive still holds. Records logged meanwhile are
     * built with a flag taken from !isWorkerActive().
     */
    public final void pause() {
        if (this.eventQueue != null) {
            this.eventQueue.setWorkerActive(false);
        }
    }

    public final boolean isWorkerActive() {
        return this.eventQueue.isWorkerActive();
    }

    /**
     * Only AdFetchRequest and HistoryNavigator instances are accepted, and they are treated as
     * Fetch. A request can be submitted only once, and it is marked as submitted only after
     * enqueue returns.
     */
    public final void submit(Base request) {
        Fetch eventRequest;
        if (request == null) {
            throw new NullPointerException("Null request");
        }
        if (!(request instanceof AdFetchRequest) && !(request instanceof HistoryNavigator)) {
            throw new IllegalArgumentException("Request type not supported");
        }
        if ((eventRequest = (Fetch) request).isSubmitted()) {
            throw new IllegalArgumentException("Request is already submitted");
        }
        // The restart uses the stored ids, so a call before any startSession throws
        // NullPointerException from startSession.
        if (!this.isActive()) {
            this.startSession(this.publisherId, this.publicationId);
        }
        this.eventQueue.enqueue(eventRequest);
        eventRequest.setSubmitted(true);
    }

    /**
     * Removes the queued request with this id. Returns 1 if one was removed and -1 otherwise.
     */
    public final int trySubmit(int cookie) {
        if (!this.isActive()) {
            this.startSession(this.publisherId, this.publicationId);
        }
        if (this.eventQueue.removeById(cookie)) {
            return 1;
        }
        return -1;
    }

    /**
     * Uses the ad's id and guid and the impression's ad spot id; the record is flagged when the
     * queue worker is inactive.
     */
    public final void logTimed(Advertisement modelObject, PreviewCallback adImpression2, Date startTime, Date endTime, BaseHandler sessionModelObject) {
        if (!this.isActive()) {
            this.startSession(this.publisherId, this.publicationId);
        }
        String id = modelObject.getId();
        String id2 = ((AdImpression) adImpression2).getAdSpotId();
        String channelId = modelObject.getGuid();
        this.dispatch(new AdImpression3(id, id2, channelId, startTime, endTime, !this.eventQueue.isWorkerActive(), sessionModelObject));
    }

    public final void logEvent(Advertisement modelObject, PreviewCallback adImpression2, BaseHandler sessionModelObject) {
        if (!this.isActive()) {
            this.startSession(this.publisherId, this.publicationId);
        }
        String id = modelObject.getId();
        String id2 = ((AdImpression) adImpression2).getAdSpotId();
        String channelId = modelObject.getGuid();
        // The fourth argument is true here and false in logError.
        this.dispatch(new PlaybackEvent(id, id2, channelId, true, !this.eventQueue.isWorkerActive(), sessionModelObject));
    }

    public final void logError(SerializableItem modelObject, BaseHandler sessionModelObject, String type) {
        if (!this.isActive()) {
            this.startSession(this.publisherId, this.publicationId);
        }
        // Concatenation turns the id into text. The type string fills the channel id slot, and
        // there is no ad spot.
        String id = "" + modelObject.getId();
        String channelId = type;
        this.dispatch(new PlaybackEvent(id, null, channelId, false, !this.eventQueue.isWorkerActive(), sessionModelObject));
    }

    /**
     * Both property setters write to the AdProfile singleton, which endSession resets.
     */
    public final void storeProperty(int key, String data) {
        AdProfile.getInstance().setProfileValue(key, data);
    }

    public final void setProperty(String date, String event) {
        AdProfile.getInstance().setCustomValue(date, event);
    }

    /**
     * Delegates to MIDlet.platformRequest; a true result means the MIDlet must exit before the
     * platform can handle the request.
     */
    public final boolean openUrl(String url) throws ConnectionNotFoundException {
        return this.midlet.platformRequest(url);
    }

    /**
     * A report that fails to serialize is dropped, and the worker is not signalled.
     */
    private void dispatch(NamedItem entry) {
        try {
            AdCache.saveReport(entry);
            this.eventQueue.signal();
        } catch (SerializationException exception) {
        }
    }

    /**
     * Active means started with the queue worker thread still alive; a paused worker still counts.
     */
    private boolean isActive() {
        if (this.started && this.eventQueue.isWorkerAlive()) {
            return true;
        }
        return false;
    }

    public final DeviceRegistry getObserver() {
        return this.observer;
    }

    /**
     * Both id getters throw AppException until startSession has stored the ids.
     */
    public final String getPublicationId() {
        if (this.publicationId == null) {
            throw new AppException("Session not started");
        }
        return this.publicationId;
    }

    public final String getPublisherId() {
        if (this.publisherId == null) {
            throw new AppException("Session not started");
        }
        return this.publisherId;
    }

    public final void addUsage(int bytes) {
        this.bytesUsed += bytes;
    }

    /**
     * Clamped at zero: with 100000 bytes used this returns 2400, and with 110000 used it returns
     * 0.
     */
    public final int getRemainingQuota() {
        int budget = 102400 - this.bytesUsed;
        if (budget < 0) {
            budget = 0;
        }
        return budget;
    }
}
