/**
 * This class carries out the request queue processing in a separate thread.
 */
public final class RequestProcessor extends Thread {

	/**
	 * The queue that holds the requests to be processed
	 */
	private RequestQueue queue;

	/**
	 * A reference to the client for whom the processor works
	 */
	private AnalyticsClient context;

	/**
	 * The request handler
	 */
	private RequestProcessor2 handler;

	private HttpRequestSender asyncHandler;
	
	/**
	 * Tells the state of the processing
	 */
	private boolean active = false;

	/**
	 * Set when the processor has been asked to stop
	 */
	private boolean stopRequested = false;
	
	/**
	 * Constructor
	 * 
	 * @param queue
	 * @param context
	 */
	public RequestProcessor(RequestQueue queue, AnalyticsClient context) {
		this.queue = queue;
		this.context = context;
		
		handler = new RequestProcessor2(context);
		asyncHandler = new HttpRequestSender(context, this.queue);
	}

	/**
	 * Tells whether the processor is active (not set to inactive by external
	 * caller).
	 * 
	 * @return
	 */
	public final boolean isActive() {
		// Counts as active only while the thread is running and the active flag is set.
		return (isAlive() && active);
	}

	/**
	 * Tells whether the processor queue has received the stop request
	 * 
	 * @return
	 */
	public final boolean isStopRequested() {
		return stopRequested;
	}

	public final void resetStop() {
		stopRequested = false;
	}
	
	/**
	 * Sets whether the processor is active
	 */
	public final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Clears the stop flag and invokes the parent Thread start
	 */
	public final void start() {
		this.stopRequested = false;
		super.start();
	}

	/**
	 * Sets the stop flag and notifies all threads waiting on the queue.
	 */
	public final void requestStop() {
		this.stopRequested = true;

        // Waking the waiters lets run() see the stop flag without waiting out its five-minute
        // sleep.
        synchronized(queue) {
            queue.notifyAll();
        }
	}

	/**
	 * Contains the loop that processes the requests one at a time
	 */
	public final void run() {

		try {

			for (;;) {
				Fetch req = null;
				
				boolean mayBeFetched = false;
				synchronized (queue) {
		
					while (queue.canSleep()) {	
						if (stopRequested) {
							return;
						}
						try {
							// Sleeps at most five minutes per wait. An interrupt ends the thread.
							queue.wait(300000);
						} catch (InterruptedException ignored) {
							return;
						}
					}
					
					long begin = System.currentTimeMillis();
					// Waits up to about 100 ms in 20 ms steps for the queue to back up, so
					// requests can build up before one is taken. An interrupt here only asks for a
					// stop, and the current request is still handled.
					while ( (!queue.isBackedUp()) && ((System.currentTimeMillis() - begin) < 100) ) {
						try {
							queue.wait(20);
						} catch (InterruptedException ignored) {
							this.stopRequested = true;
						}
					}
					
					req = queue.takeNext();
					if (req == null) {
						continue;
					}
					// Read while the lock is held; the request itself is processed after the lock
					// is released so other threads can queue work.
					mayBeFetched = req.isFetchAllowed();
					
				}

                // ad and screen context requests go through the async sender
                boolean ads_opened = (req instanceof AdRequest || req instanceof ScreenContext) ? true : false;

                try {
					if (mayBeFetched) {
                        if (ads_opened) {
                            asyncHandler.send(req);                            
                        } else {
                            handler.processRequest(req);
                        }
					}
				} catch (Exception ex) {	
					try {
						DeviceRegistry observer = context.getObserver();
						int id = req.getId();
						// The exception object is created but not thrown; the observer's handle is
						// released so the caller is not left waiting.
						new AppException("Request failed", ex);
						observer.releaseHandle(id);
					} catch (Throwable ignored) {
					}
				} finally {
					// An upload (fetch) request processed. Remove it from the queue 
					try {
						// The request is removed whether it succeeded, failed or was not allowed
						// to be fetched.
						queue.finishFetch(req);
					} catch (Throwable t) {
					}
				}
			}
		} catch (Throwable e) {
        }
	}

}
