/*
 * Handles two request kinds for the analytics client and reports the outcome to its observer. An
 * ad fetch gathers cached ads into a list keyed by the request id and passes it on with status 0.
 * A history request stamps the report with the client's ids and saves its first section to the ad
 * cache. Failures usually release the request's handle instead of delivering a result, and any
 * other request type is rejected with IllegalArgumentException.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * Processes ad fetch and history report requests.
 */
public final class RequestProcessor2 {
    /** Parent. */
    private AnalyticsClient context;
    /** Assigned if out of memory. */
    private AppException memoryError = null;

    /**
     * Creates empty object.
     *
     * @param owner the parent
     */
    public RequestProcessor2(final AnalyticsClient owner) {
        context = owner;

        memoryError = new AppException("Out of memory");
    }

    /**
     * Processes a request and sends the result to the observer.
     *
     * @param r the request to process
     */
    public void processRequest(final Fetch r) {
        DeviceRegistry o;
        o = context.getObserver();
        if (r instanceof AdFetchRequest) {
            final AdFetchRequest sr = (AdFetchRequest) r;
            ItemList2 al = null;
            try {
                al = new ItemList2(sr.getId());
                Vector adroll = null;
                try {
                    // A cache failure becomes an AppException, which the outer Exception handler
                    // catches, so it ends in releaseHandle like any other failure; a null result
                    // reaches that handler too, through the NullPointerException from elements().
                    adroll = AdCache.selectAds(sr);
                } catch (Exception e) {
                    throw new AppException("Failed to read cache", e);
                }
                final Enumeration e = adroll.elements();
                while (e.hasMoreElements()) {
                    al.add((Advertisement) e.nextElement());
                }

                // If the observer itself throws, the method returns without releasing the handle.
                try {
                    o.handleResponse(al, 0);
                } catch (Throwable th) {
                    return;
                }
            } catch (Exception e) {
                try {
                    final int id = sr.getId();
                    // The failure is wrapped but not propagated.
                    new AppException("Request processing failed", e);
                    o.releaseHandle(id);
                } catch (Throwable th) {
                    return;
                }
            } catch (OutOfMemoryError me) {
                try {
                    // Running out of memory with nothing collected releases the handle; with some
                    // ads already added, for example two of five, the partial list is delivered
                    // with status -3.
                    if (al == null || al.size() <= 0) {
                        o.releaseHandle(sr.getId());
                        return;
                    }
                    o.handleResponse(al, -3);
                } catch (Throwable th) {
                }
            }
        } else if (r instanceof HistoryNavigator) {
            HistoryNavigator pr;
            pr = (HistoryNavigator) r;
            pr.dequeueText(context.getPublicationId());
            pr.enqueueText(context.getPublisherId());
            Report realt = pr.getHistory();
            // With no sections nothing is saved and the observer is not called.
            final Enumeration xs = realt.getSections();
            // Only the first section is saved.
            if (xs.hasMoreElements()) {
                try {
                    AdCache.saveReport((NamedItem) xs.nextElement());
                    return;
                } catch (SerializationException se) {
                    // Only a failed save releases the handle; a successful save sends nothing to
                    // the observer.
                    try {
                        final int id = pr.getId();
                        // The failure is wrapped but not propagated.
                        new AppException("Saving report to local cache failed", se);
                        o.releaseHandle(id);
                    } catch (Throwable th) {
                        return;
                    }
                } catch (OutOfMemoryError me) {
                    try {
                        o.releaseHandle(pr.getId());
                        return;
                    } catch (Throwable th) {
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Request type not supported");
        }
    }
}
