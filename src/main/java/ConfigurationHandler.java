/*
 * Applies configuration directives from a server response as they arrive through the QueryRequest
 * callbacks: sendWithParams receives an element name with its attributes, and sendTo receives an
 * element end. Whether directives may change settings is fixed at construction from whether the
 * response's session is primary. While an action element is open, every callback goes to an
 * ActionHandler delegate, which sendTo drops after the action ends. Configuration attributes
 * update settings and the channel layout. Statistics elements either redirect the event log or,
 * when not enabled, register the statistics server for the session.
 */
import java.util.Hashtable;

// Обработчик директив конфигурации из ответа сервера
public final class ConfigurationHandler implements QueryRequest
{
    /**
     * The parsed response, giving the session, its id and the namespace stored with the statistics
     * URI.
     */
    private NcdResponseParser config;

    // Обработчик вложенной директивы
    private QueryRequest delegate;

    // Разрешена ли обработка директив конфигурации
    private boolean enabled = false;


    public ConfigurationHandler(NcdResponseParser aResponse)
    {
        if (aResponse == null) throw new IllegalArgumentException("ConfigurationHandler : NcdHandler<null>");

        this.config = aResponse;

        // Copied once here; later changes to the session do not change this flag.
        this.enabled    = aResponse.getSession().isPrimary();
    }



    public final void sendWithParams(String aEltName, int aSeqNumber, Hashtable aAttrs, String aCdata) throws ProtocolException
    {
        // Делегировать, если указан делегат
        if (this.delegate != null)
        {
            // While a delegate is set, elements go only to it and are not interpreted here.
            delegate.sendWithParams(aEltName, aSeqNumber, aAttrs, aCdata);
            return;
        }



        if (aEltName.equals("configurationResponse"))
        {
            // Запомнить срок действия конфигурации
            if (aAttrs.containsKey("expirationDelta") && this.enabled)
            {
                String sDelta = (String)aAttrs.get("expirationDelta");

                Settings.set((short) 134, String.valueOf(AppStartupTask.dateFromDelta(sDelta).getTime()));
                Settings.save();
            }


            // Обработать переключение вида страницы
            if (aAttrs.containsKey("uiStyle") && this.enabled)
            {
                String sUiStyle = (String)aAttrs.get("uiStyle");
                if (sUiStyle != null)
                {
                    // Each known style stores its name and reconfigures the root channel; an
                    // unrecognised value leaves the setting as it was, but the style is still
                    // reapplied and saved.
                    if ("tabUI".equals(sUiStyle))
                    {
                        Settings.set((short) 132, "tabUI");
                        ChannelManager.getInstance().getRoot().configure(
                            (short) 0, 1, (short) 0);
                    }
                    else if ("gridUI".equals(sUiStyle))
                    {
                        Settings.set((short) 132, "gridUI");
                        ChannelManager.getInstance().getRoot().configure(
                            (short) 2, 0, (short) 0);
                    }
                    else if ("listUI".equals(sUiStyle))
                    {
                        Settings.set((short) 132, "listUI");
                        ChannelManager.getInstance().getRoot().configure(
                            (short) 1, 0, (short) 0);
                    }

                    // Применить стиль
                    ChannelManager.getInstance().applyStyle();

                    // Запомнить этот стиль
                    Settings.save();
                }

                return;
            }
        }


        // Настройки сервера здесь не обрабатываются
        else if (aEltName.equals("serverDetails") ||
                 aEltName.equals("accessPoint") && this.enabled)
        {
        }


        // Директиву action передать отдельному обработчику
        else if (aEltName.equals("action") && this.enabled)
        {
            // The new ActionHandler receives the following elements until sendTo sees the end of
            // "action"; this opening element itself is not passed to it.
            delegate = new ActionHandler();
            return;
        }

        else if (aEltName.equals("statistics"))
        {
            String curSettings = (String)aAttrs.get("eventReportUri");
            String accTypes = (String)aAttrs.get("acceptTypes");


            // An empty eventReportUri ends handling with no effect.
            if (!Encoder.isEmpty(curSettings))
            {
                if (this.enabled)
                {
                    // Запомнить URI сервера статистики
                    Settings.set((short) 122, curSettings);
                    Settings.set((short) 123, config.getNamespace());
                    Settings.save();

                    // Переключить журнал событий на этот сервер
                    if (LogManager.isActive())
                    {
                        // With logging active, the pending log is sent, and a session that is a
                        // ContainerNode not yet loaded adds an event carrying its URI.
                        LogManager.getInstance().sendEntry(null);

                        EventBase sess = config.getSession();
                        if (sess instanceof ContainerNode)
                        {
                            boolean loaded = ((ContainerNode)sess).isLoaded();
                            if (!loaded)
                            {
                                EventLog newPathBuilderObj = LogManager.getInstance().getEntry(null, true);
                                if (newPathBuilderObj != null)
                                {
                                    StpEventRecord evtStruct = newPathBuilderObj.addEntry((short) 3101, null, null, null);
                                    evtStruct.putExtension((byte) 2, sess.getUri());
                                    LogManager.getInstance().storeEntry(newPathBuilderObj, false);
                                }
                            }
                        }
                        return;
                    }
                }

                // Зарегистрировать сервер статистики для сессии
                else
                {
                    // A non-primary session changes no settings; its statistics URI, namespace and
                    // acceptTypes are registered under its session id instead.
                    StringTriple newItem = new StringTriple(curSettings, config.getNamespace());
                    newItem.setThird(accTypes);
                    LogManager.register(config.getSessionId(), newItem);
                }
            }
        }
    }


    public final void sendTo(String aDataset, int aRsxId) throws ProtocolException
    {
        // Делегировать при указанном делегате
        if (this.delegate != null)
        {
            // The delegate sees every end, including the closing action, before it is dropped
            // below.
            this.delegate.sendTo(aDataset, aRsxId);
        }


        if (aDataset.equals("action"))
        {
            delegate = null;
        }
        else if (aDataset.equals("accessPoint"))
        {
        }
    }

    public final void flush()
    {
    }

    public final void onProtocolError(ProtocolException e) throws ProtocolException
    {
        if (this.delegate != null)
            this.delegate.onProtocolError(e);

        // The error is rethrown after the delegate has seen it, unless the delegate throws first.
        throw e;
    }

}
