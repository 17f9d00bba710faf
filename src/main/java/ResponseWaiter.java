public final class ResponseWaiter
{
    private Object      monitor = new Object();
    private InteractionElement    request = null;

    private boolean     completed = false;
    private boolean     succeeded = false;


    /**
     * Returns a monitor to wait on, or null when dispatch already completed the request
     * synchronously.
     */
    public final Object submit(InteractionElement aRequest)
    {
        this.request = aRequest;

        // Передать диспетчеру очереди запросов
        AlertDispatcher.getInstance().dispatch(this.request, this);

        // Если запрос уже обработан, ждать нечего
        if (this.completed) return null;

        return this.monitor;
    }


    public final Object submitById(ItemKey aItemKey)
    {
        // The result is unused; only the static cache lookup follows, and an uncached key returns
        // null without dispatching.
        AlertDispatcher.getInstance();
        InteractionElement ch = AlertDispatcher.getCachedRecord(aItemKey);
        if (ch == null) return null;

        this.request = ch;

        // Передать диспетчеру очереди запросов
        AlertDispatcher.getInstance().dispatch(this.request, this);

        // Если запрос уже обработан, ждать нечего
        if (this.completed) return null;

        return this.monitor;
    }


    /**
     * False with no request, or after success unless the request asks to respond always.
     */
    public final boolean isReady()
    {
        if (this.request == null ||
                (this.succeeded && !this.request.isRespondAlways()))
            return false;

        return true;
    }

    public final boolean isSucceeded()
    {
        return this.succeeded;
    }

    /**
     * Read while holding the monitor: a request completed after submit returned is not waited for.
     */
    public final boolean isCompleted()
    {
        return this.completed;
    }



    /**
     * completed is set under the monitor before waking waiters, so a returning submit or a waiter
     * about to wait sees it; a successful payment or disclaimer also ends the active purchase as
     * successful.
     */
    private void notifyWaiters()
    {
        // Разбудить ожидающих
        synchronized (this.monitor)
        {
            this.completed = true;
            this.monitor.notifyAll();
        }

        // Продолжить покупку
        if (this.request != null &&
            ("payment".equals(this.request.getSemantics()) ||
            "disclaimer".equals(this.request.getSemantics())) &&
            Purchase.isInProgress() && this.succeeded)
        {
            Purchase.getInstance().close(true);
        }
    }


    public final void onFailure(XmlElement r)
    {
        this.succeeded = false;

        this.notifyWaiters();
    }

    public final void onSuccess(XmlElement r)
    {
        this.succeeded = true;

        this.notifyWaiters();
    }


    // Завершение по результату диалога
    public final void complete(boolean cancel)
    {
        this.succeeded = (! cancel);
        this.notifyWaiters();
    }
}
