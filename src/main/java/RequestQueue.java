import java.util.Enumeration;
import java.util.Vector;

public final class RequestQueue
{
	private Vector requests;
	private RequestProcessor worker;
	private AnalyticsClient source;
	private long lastActiveTime = 0;
	private int lastCount = 0;
	private boolean dirty = false;

	public RequestQueue(AnalyticsClient source) {
		requests = new Vector();
		this.source = source;
	}
	
	/**
	 * Each request instance may be queued only once; waiting threads are woken afterwards.
	 */
	public final void enqueue(Fetch request)
	{
		synchronized (this) {
			if (requests.contains(request)) {
				throw new IllegalArgumentException("The specified request is already in the queue");
			}
			requests.addElement(request);
			signal();
		}
	}
	
	/**
	 * The dirty flag makes the next canSleep() clear its throttling state.
	 */
	public final void signal() {
		synchronized (this) {
			dirty = true;
			notifyAll();
		}
	}
	
	public final void ensureWorker() {
		if (worker == null || !worker.isAlive()) {
			worker = new RequestProcessor(this, source);
			worker.start();
		}
		else if (worker.isStopRequested()) {
			worker.resetStop();
			setWorkerActive(false);
		}
	}
	
	/**
	 * Tells if the worker thread was started in ensureWorker() but
	 * hasn't terminated yet.
	 * @return true If the worker thread is still alive, false otherwise.
	 */
	public final boolean isWorkerAlive() {
		return (worker != null && worker.isAlive());
	}
	
	/**
	 * With discard set, queued requests are dropped first. The caller returns without joining if
	 * the worker reports it is not active.
	 */
	public final void stop(boolean discard) {
		if (worker == null || !worker.isAlive()) {
			return;
		}
		if (discard) {
			synchronized (this) {
				requests.removeAllElements();
			}
		}
		worker.requestStop();
		if (!worker.isActive() && discard) {
			return;
		}
		try {
			worker.join();
		}
		catch (InterruptedException ie) {
			// NOOP
		}
	}
	
	public final void setWorkerActive(boolean active) {
		synchronized (this) {
			worker.setActive(active);
			if (active) {
				signal();
			}
		}
	}
	
	public final boolean isWorkerActive() {
		return worker.isActive();
	}
	
	public final boolean removeById(int requestId) {
		synchronized (this) {
			for (Enumeration e = requests.elements(); e.hasMoreElements(); ) {
				Fetch request = (Fetch) e.nextElement();
				if (request.getId() == requestId) {
					return requests.removeElement(request);
				}
			}
			return false;
		}
	}
	
	public final void setSource(AnalyticsClient source) {
		this.source = source;
	}
	
	/**
	 * Returns true when the worker may wait. With an empty queue, stored reports can still wake
	 * it: for example, 10 or more reports, any report older than 86400000 ms (24 hours), or a
	 * changed report count. Otherwise it wakes at most every 300000 ms (5 minutes).
	 */
	public final boolean canSleep() {
		int secCount = 0;
		long timeNow = System.currentTimeMillis();
		if (dirty) {
			// New requests reset the throttling state
			lastActiveTime = 0;
			lastCount = 0;
		}
		dirty = false;
		try {
			// If counting fails and the queue is empty, the worker sleeps.
			secCount = AdCache.countReports(false);
		}
		catch (Throwable ignored) {
			if (requests.isEmpty()) {
				return true;
			}
		}
		if (requests.isEmpty())
		{
			if (worker.isActive()) {
				// Few and recent stored reports: only wake up while a stop is pending
				if (secCount < 10 && (secCount <= 0 || AdCache.countReportsOlderThan(timeNow - 24 * 3600 * 1000) <= 0)) {
					if (secCount <= 0 || !worker.isStopRequested()) {
						return true;
					}
					if (!worker.isActive()) {
						return true;
					}
				}
				// Wake up at most every 5 minutes, or when the number of stored reports changed
				if (timeNow - lastActiveTime > 300000 ||
					(secCount != lastCount && secCount > 0))
				{
					lastCount = secCount;
					if (secCount > 0) {
						lastActiveTime = timeNow;
						if (timeNow > 0) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A queued item that is not a ResultListener is returned alone. So is any item when batching
	 * is not possible: the worker is inactive, getParameter(2) is positive, or the quota is used up.
	 */
	public final Fetch takeNext()
	{
		if (!requests.isEmpty()) {
			// A request that cannot be batched is returned on its own
			for (int idx = 0; idx < requests.size(); idx++) {
				Fetch fetch = (Fetch) requests.elementAt(idx);
				if (!(fetch instanceof ResultListener)) {
					return fetch;
				}
				if (!worker.isActive() || fetch.getParameter(2) > 0 || source.getRemainingQuota() <= 0) {
					return fetch;
				}
			}
			// Combine up to 10 queued requests into one
			AdRequest request = new AdRequest(this, source);
			Enumeration e = requests.elements();
			// Only the first 10 queued elements are examined, and only ResultListeners among them
			// are added.
			for (int taken = 0; e.hasMoreElements() && taken < 10; taken++) {
				Object item = e.nextElement();
				if (item instanceof ResultListener) {
					request.addFetch((Fetch) item);
				}
			}
			return request;
		}
		// Try to fetch some old reports from the record store
		return fetchBatch();
	}
	
	public final boolean isBackedUp() {
		if (worker.isActive() && source.getRemainingQuota() > 0 && !requests.isEmpty() && requests.size() < 10) {
			for (int idx = 0; idx < requests.size(); idx++) {
				Fetch fetch = (Fetch) requests.elementAt(idx);
				if (!(fetch instanceof ResultListener) || fetch.getParameter(2) > 0) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	private Fetch fetchBatch()
	{
		// Load up to 100 items from the record store
		AdRequest request = null;
		Vector v = null;
		try {
			v = AdCache.loadReports(source.getPublicationId(), 100);
		}
		catch (Throwable ignored) {
			// Stored reports that cannot be loaded are marked sent, so later calls skip them.
			AdCache.markReportsSent(source.getPublicationId());
		}
		if (v != null && !v.isEmpty())
		{
			ResultCollector collector = new ResultCollector();
			for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
				Object item = e.nextElement();
				collector.merge((NamedItem) item);
			}
			request = new AdRequest(this, source);
			request.addFetch(collector);
		}
		return request;
	}
	
	public final void finishFetch(Fetch fetch)
	{
		synchronized (this) {
			// A combined AdRequest is never itself in the vector; flushing it deals with its
			// parts.
			if (fetch instanceof AdRequest) {
				AdRequest request = (AdRequest) fetch;
				request.flush();
			}
			else {
				requests.removeElement(fetch);
			}
		}
	}
}
