/*
 * Serializes interaction requests so that only one is on screen at a time. dispatch waits on lock
 * until busy is clear, claims it, and records the request with its ResponseWaiter. It then shows a
 * warning or disclaimer confirmation or a plain message, or steps an InteractionChallenge through
 * its screens with this object as their ScreenListener. A challenge ends in handleResult, in
 * showNextScreen when no screen is left, or in onCommand; each reports to the waiter and calls
 * signalDone to let the next dispatch in. Responses of requests with a listener key collect in
 * pendingByKey until takeListeners removes them.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class AlertDispatcher
    implements ScreenListener, Runnable
{
    /**
     * Created lazily by getInstance on first use; the constructor is private.
     */
    private static AlertDispatcher instance = null;
    /**
     * Maps a listener key to a Vector of XmlElement responses added by addListener, in arrival
     * order.
     */
    private Hashtable pendingByKey = new Hashtable(4);
    /**
     * Monitor guarding busy: dispatch waits on it and signalDone notifies it.
     */
    private Object lock = new Object();

    // Текущее состояние
    private boolean busy = false;

    /**
     * The request in flight; a later dispatch blocks before assigning it while busy is true.
     */
    private InteractionElement currentRequest;
    private Displayable currentScreen;

    // Обратный вызов к ожидающему ответа
    private ResponseWaiter waiter;

    private Displayable lastScreen;


     public static AlertDispatcher getInstance()
     {
         if (AlertDispatcher.instance == null)
             AlertDispatcher.instance = new AlertDispatcher();

         return AlertDispatcher.instance;
     }

    // Получить запрос из кэша
    public static InteractionElement getCachedRecord(ItemKey aItemKey)
    {
        EntryRegistry qryStore = StoreRegistry.getQryStore();
        return ((InteractionElement)qryStore.lookup(aItemKey));
    }

    // Сохранить запрос в кэш
    public static void store(InteractionElement aRecord)
    {
        EntryRegistry qryStore = StoreRegistry.getQryStore();
        qryStore.put(aRecord.toLocator(), aRecord);
    }

    // Удалить запрос из кэша
    public static void remove(ItemKey aItemKey)
    {
        EntryRegistry qryStore = StoreRegistry.getQryStore();
        qryStore.remove(aItemKey);
    }


    // Забрать накопленные ответы по ключу
    public final Vector takeListeners(String aItemKey)
    {
        // A null key returns null without touching the table, since Hashtable rejects null keys.
        if (aItemKey == null) return null;

        // remove hands the collected Vector over and drops it, so each batch is returned once; a
        // key with nothing collected yields null.
        Vector listeners = (Vector)this.pendingByKey.remove(aItemKey);
        return listeners;
    }


    private AlertDispatcher()
    {
    }


    public final void dispatch(InteractionElement aRecord, ResponseWaiter aWaiter)
    {
        // A null record is answered at once with complete(false) and never claims busy, so it
        // cannot block later requests.
        if (aRecord == null)
        {
            if (aWaiter != null)
                aWaiter.complete(false);

            return;
        }


        // Дождаться освобождения диспетчера
        synchronized (this.lock)
        {
            // A busy dispatcher makes the caller wait for signalDone until it is free; busy is
            // then set again for this caller.
            while (this.busy)
            {
                try
                {
                    this.lock.wait();
                }
                catch (InterruptedException e){}
            }
            this.busy = true;
        }


        this.waiter = aWaiter;
        this.currentRequest = aRecord;


        // Отображение окна предупреждения.
        if (! (aRecord instanceof InteractionChallenge) &&
                    "warning".equals(aRecord.getSemantics()) &&
                    (! "".equals(aRecord.getText())) &&
                    aRecord.getText() != null &&
                    aRecord.getButtonType() == 258)
        {
            // The dialog result is passed to complete, whose parameter is the cancel flag in
            // ResponseWaiter; when it is true and the request has a listener key, the response is
            // also stored for takeListeners.
            boolean result = ScreenDialog.confirm(aRecord.getIcon(), aRecord.getText(), ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION);

            XmlElement response = this.currentRequest.getResponse();

            if (result && this.currentRequest.getListenerKey() != null)
                addListener(this.currentRequest.getListenerKey(), response);

            // aWaiter may be null in the warning and disclaimer branches.
            if (aWaiter != null)
                aWaiter.complete(result);
            this.signalDone();
            return;
        }


        // Простое сообщение
        if (! (aRecord instanceof InteractionChallenge) && ! "disclaimer".equals(aRecord.getSemantics()))
        {
            // Every non-challenge request that is not a disclaimer and missed the warning branch
            // lands here, including warnings whose button type is not 258; the dialog result is
            // ignored and control falls through to the final complete(true).
            ScreenDialog.confirm(aRecord.getIcon(), aRecord.getText(), ScreenDialog.OPTIONS_ACTION);
        }


        if ("disclaimer".equals(aRecord.getSemantics()))
        {
            // A disclaimer gets a two-button dialog whose result becomes the waiter's cancel flag,
            // as in the warning branch.
            boolean result = ScreenDialog.confirm(aRecord.getIcon(), aRecord.getText(), ScreenDialog.SEARCH_ACTION | ScreenDialog.OPTIONS_ACTION);

            if (aWaiter != null)
                aWaiter.complete(result);
            this.signalDone();
            return;
        }



        // Показ следующей формы: сразу или в отдельном потоке
        if (aRecord instanceof InteractionChallenge)
        {
            // currentRequest was just set to aRecord, so both tests see the same object;
            // needsThread false shows the first screen on the calling thread, otherwise run() does
            // it on a new thread.
            if (this.currentRequest instanceof InteractionChallenge && !((InteractionChallenge)this.currentRequest).needsThread())
            {
                this.showNextScreen();
            }
            else
            {
                Thread launcher = new Thread(this);
                launcher.start();
            }

            // Returns with busy still true, so another dispatch blocks until the challenge ends
            // through handleResult, showNextScreen or onCommand.
            return;
        }


        // Все. Отработано.
        if (this.waiter != null)
            aWaiter.complete(true);

        // Reached only by plain messages; complete(true) leaves the waiter's succeeded flag false.
        this.signalDone();
    }


    /**
     * Ends the current challenge with its answer or, for any other request, reports
     * complete(false); both paths release the dispatcher.
     */
    private void handleResult()
    {
        if (this.currentRequest instanceof InteractionChallenge)
        {
            InteractionChallenge challenge = (InteractionChallenge)this.currentRequest;

            // commit runs before the cancellation check, and reset only after the waiter has been
            // told.
            challenge.commit();

            if (this.waiter != null)
            {
                XmlElement response = null;
                // A cancelled challenge reports onSuccess with a null response and adds nothing
                // under its listener key.
                if (! challenge.isCancelled())
                {
                    response = challenge.getResponse();

                    if (this.currentRequest.getListenerKey() != null)
                        addListener(this.currentRequest.getListenerKey(), response);
                }

                this.waiter.onSuccess(response);
                // Clearing it keeps the onFailure calls in showNextScreen and onCommand from
                // reaching this waiter again for the same request.
                this.waiter = null;
            }

            challenge.reset();
        }
        else
        {
            if (this.waiter != null)
                this.waiter.complete(false);
        }

        this.signalDone();
    }


    /**
     * Clears busy and wakes one dispatch blocked on lock; that caller re-checks busy in its loop
     * before claiming it.
     */
    private void signalDone()
    {
        try
        {
            synchronized (this.lock)
            {
                this.busy = false;
                this.lock.notify();
            }
        }
        catch (IllegalMonitorStateException exc){}
    }


    /**
     * The first response for a key creates its Vector; later responses under the same key are
     * appended, not replaced.
     */
    private void addListener(String aListenerName, XmlElement aListener)
    {
        // Добавить к коллекции ответов
        Vector listeners = (Vector)this.pendingByKey.get(aListenerName);
        if (listeners == null)
        {
            listeners = new Vector();
            this.pendingByKey.put(aListenerName, listeners);
        }
        listeners.addElement(aListener);
    }


    private void showNextScreen()
    {
        if (! (this.currentRequest instanceof InteractionChallenge))
            return;


        InteractionChallenge challenge = (InteractionChallenge)this.currentRequest;
        // Each call advances the challenge; a non-null screen is shown, and null means no screens
        // remain.
        this.currentScreen = challenge.nextScreen();
        if (this.currentScreen != null)
        {
            // Forms are pushed with this as their listener, and the flow resumes in onCommand when
            // the user answers.
            if (! (this.currentScreen instanceof Alert2))
            {
                ScreenManager.getInstance().pushScreen(this.currentScreen, this);
                return;
            }

            // Текстовое окно заменяется диалогом подтверждения
            String message = ((Alert2)this.currentScreen).getString();
            // The alert's text is shown as a confirmation instead of the alert: a false answer
            // takes the SEARCH_ACTION path, which runs handleResult and ends the challenge; a true
            // answer only removes the alert and recurses to the following screen.
            if (! ScreenDialog.confirmResource(message, ScreenDialog.SEARCH_ACTION | ScreenDialog.OPTIONS_ACTION))
            {
                onCommand(MainCommands.SEARCH_ACTION, this.currentScreen);
                return;
            }

            onCommand(MainCommands.OPTIONS_ACTION, this.currentScreen);
            this.showNextScreen();
        }
        else
        {
            // With no screen left, the response is recorded under the listener key, the waiter
            // gets onFailure, the challenge is reset and the dispatcher released.
            XmlElement response = challenge.getResponse();

            if (this.currentRequest.getListenerKey() != null)
                addListener(this.currentRequest.getListenerKey(), response);

            if (this.waiter != null)
                this.waiter.onFailure(response);

            challenge.reset();

            this.signalDone();
        }
    }


    //
    //  Функции ScreenListener
    //

    public final void onScreenChanged(ScreenCommandHandler commands, Displayable screen)
    {
        // The screen is cast to InteractionForm, so only forms may be pushed with this listener;
        // MENU_ACTION is offered only while the form reports itself valid.
        commands.showCommand(MainCommands.OPTIONS_ACTION);
        commands.showCommand(MainCommands.SEARCH_ACTION);

        if (((InteractionForm)screen).getValid())
            commands.showCommand(MainCommands.MENU_ACTION);
    }

    public final void onKey(short key, Displayable d)
    {
    }

    public final void onCommand(CommandSpec command, Displayable screen)
    {
        Displayable screen2 = null;

        if (screen instanceof Alert2)
        {
            // Other commands on an alert just close it without ending the challenge.
            if (command == MainCommands.SEARCH_ACTION)
            {
                this.handleResult();
            }

            // убрать окно с экрана
            ScreenManager.getInstance().remove(screen);
        }

        else if (screen instanceof InteractionForm)
        {
            if (command == MainCommands.OPTIONS_ACTION ||
                    command == MainCommands.MENU_ACTION)
            {
                // MENU_ACTION clears all form fields before the same validation and advance as
                // OPTIONS_ACTION.
                if (command == MainCommands.MENU_ACTION)
                {
                    ((InteractionForm)screen).resetAll();
                }

                // Проверка формы
                boolean boFormOK = ((InteractionForm)screen).validate();

                // при ошибке формы стоп
                if (! boFormOK)
                    return;

                // The next screen comes from the challenge; null leads to the ending branch below.
                if (this.currentRequest instanceof InteractionChallenge)
                {
                    // Получить следующий экран
                    screen2 = ((InteractionChallenge)this.currentRequest).nextScreen();
                }
            }
            else if (command == MainCommands.SEARCH_ACTION)
            {
                this.handleResult();
                ScreenManager.getInstance().remove(screen);
                return;
            }
            else if (command == MainCommands.REFRESH_ACTION)
            {
                ((InteractionChallenge)this.currentRequest).abort();
                // The challenge is aborted, but the form stays on screen and busy stays set.
                return;
            }


            // A command not matched above also arrives here with screen2 still null and so takes
            // the ending branch.
            if (screen2 != null)
            {
                ScreenManager.getInstance().pushScreen(screen2, this);
            }

            else
            {
                if (this.currentRequest instanceof InteractionChallenge)
                {
                    InteractionChallenge challenge = (InteractionChallenge)this.currentRequest;
                    XmlElement response = challenge.getResponse();

                    if (challenge.getListenerKey() != null)
                        addListener(challenge.getListenerKey(), response);

                    if (this.waiter != null)
                        this.waiter.onFailure(response);

                    challenge.reset();
                }

                // Released whether or not the current request is a challenge.
                this.signalDone();
            }

            // The answered form makes way for the next form, or for the screen below it
            ScreenManager.getInstance().remove(screen);
        }
        // Любой другой экран убрать из списка
        else
        {
            ScreenManager.getInstance().remove(screen);
            lastScreen = null;
        }
    }


    //
    //  Функции Runnable
    //

    // Открытие следующего диалога
    public final void run()
    {
        // Entry point of the thread that dispatch starts when the challenge's needsThread returns
        // true.
        this.showNextScreen();
    }
}
