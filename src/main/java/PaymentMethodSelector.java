/*
 * Guides the choice of how to pay for content. show() either resolves a single preselected variant
 * or asks the selector view to list the variants, and the view calls back through setOption,
 * setMethod and setItem. resolveOptions loads the purchase option behind the chosen variant.
 * Depending on how many options and payment methods exist, it opens an access URI, asks for
 * confirmation, lists the options or starts payment. startPayment first tries an automatic payment
 * from cached purchase data and otherwise opens a Purchase transaction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

// Мастер выбора пользователем способа платежа
public final class PaymentMethodSelector
{
    /**
     * The content group being bought; its key selects cached purchase data, and its name appears
     * in messages.
     */
    private ContentVariantGroup method;
    private Vector options;
    private Variant selectedOption;
    private PurchaseOption selectedMethod;
    private PaymentMethod selectedItem;
    private ExtendedUri pendingRecord;
    private Purchase purchase;
    private PaymentSelectorView selectorView;
    private String label;
    private boolean paymentStarted = false;


    /**
     * aVariants must not be null, since its size is read at once; a single variant is preselected
     * so show() skips the variant list.
     */
    public PaymentMethodSelector(ContentVariantGroup aMethod, Vector aVariants, String aLabel, Displayable pv)
    {
        if (aMethod == null)
            throw new IllegalArgumentException("Invalid parameters for PaymentMethodSelector constructor");

        this.selectorView = new PaymentSelectorView(this, pv);
        this.method = aMethod;
        this.options = aVariants;

        if (aVariants.size() == 1) {
            this.selectedOption = (Variant)aVariants.elementAt(0);
        }

        this.label = aLabel;
    }


    /**
     * The view is displayed in every case: after the variant list, after an info message, or after
     * resolving the preselected variant.
     */
    public final void show()
    {
        if (this.selectedOption != null)
            resolveOptions();
        else if (this.options != null && this.options.size() != 0)
            this.selectorView.showVariants(this.options);
        else {
            ScreenDialog.showInfo(Strings.get(177));
        }
        this.selectorView.display();
    }


    // Выбор способа оплаты
    private void resolveOptions()
    {
        Vector refs;
        // Exactly one purchase option is resolved here; several options, or one option with more
        // than one payment method, end in the option list below.
        if ((refs = this.selectedOption.getOptions()) != null && refs.size() != 0)
        {
            if (refs.size() == 1)
            {
                ItemKey recId = (ItemKey)this.selectedOption.getOptions().elementAt(0);
                this.selectedMethod = (PurchaseOption)StoreRegistry.getPoStore().load(recId);

                // Способы платежа не заданы
                Vector methods;
                // With no payment methods, an access URI is looked up through the variant's
                // default ContentInfo and its access-info key in the uai store; pendingRecord is
                // null if any link of that chain is missing.
                if ((methods = this.selectedMethod.getPaymentMethods()) == null || methods.size() == 0)
                {
                    // Найти ссылку на данные, описанные в параметрах контента

                    EntryRegistry ciStore = StoreRegistry.getCiStore();

                    ItemKey File_id;

                    if ((File_id = this.selectedOption.getDefaultOption()) != null)
                    {
                        ContentInfo ci;
                        if ((ci = (ContentInfo)ciStore.load(File_id)) == null)
                            this.pendingRecord = null;
                        else
                        {
                            ItemKey uai_id;
                            if ((uai_id = ci.getAccessInfo()) != null)
                            {
                                EntryRegistry uaiStore = StoreRegistry.getUaiStore();

                                Persistable uaiRecord;
                                if ((uaiRecord = uaiStore.load(uai_id)) != null)
                                {
                                    this.pendingRecord = (ExtendedUri)uaiRecord;
                                }
                                else
                                {
                                    this.pendingRecord = null;
                                }
                            }
                            else
                            {
                                this.pendingRecord = null;
                            }
                        }
                    }
                    else
                    {
                        this.pendingRecord = null;
                    }

                    // Если данных для оплаты в кеше нет, открыть ссылку и выйти

                    if (this.pendingRecord != null)
                    {
                        // If an access URI exists but nothing is cached for this content group,
                        // the URI is opened in the browser and selection stops.
                        if (PurchaseCache.load(this.method.getKey()) == null)
                        {
                            BrowserLauncher.openUrl(this.pendingRecord.getUri().getUri());
                            return;
                        }
                    }


                    // Продолжить процесс выбора способа платежа

                    this.paymentStarted = true;


                    // With setting 130 on, the user is asked first: a content file holding more
                    // than one item, for example 3, gets a message naming the group and the count,
                    // and any other case gets the plain confirmation.
                    if (Settings.isTrue((short) 130))
                    {
                        boolean purchaseConfirm = false;

                        ContentInfo ci;
                        if ((ci = (ContentInfo)StoreRegistry.getCiStore().load(this.selectedOption.getDefaultOption())) != null)
                        {
                            // Отображение "запроса продолжения"
                            // для нескольких объектов в одном файле
                            Vector items;
                            if ((items = ci.getItems()).size() > 1)
                            {
                                purchaseConfirm = true;

                                this.selectorView.showMessage(Strings.format(139,
                                    new String[]{ this.method.getName(), Integer.toString(items.size())}));
                            }
                        }

                        if (! purchaseConfirm)
                        {
                            this.selectorView.showConfirmation();
                        }
                        return;
                    }

                    // setMethod(null) keeps the loaded option, and setItem(null) then finds it
                    // selected and calls startPayment(true) for the full form.
                    this.setMethod(null);
                    this.setItem(null);

                    return;
                }

                // Способ платежа один
                if (methods.size() == 1)
                {
                    // A single payment method is taken without asking and paid without requesting
                    // the full form.
                    this.selectedItem = (PaymentMethod)methods.elementAt(0);
                    this.startPayment(false);
                    return;
                }
            }

            // Дать пользователю выбрать из нескольких вариантов
            this.selectorView.showPurchaseOptions(refs);
            return;
        }
        else
        {
            ScreenDialog.showInfo(Strings.get(177));
        }
    }


    // Вызов операции покупки
    private void startPayment(boolean full)
    {
        // Попытаться оплатить автоматически по данным из кеша

        if (this.selectedItem != null && this.selectedItem.getType() == 0)
        {
            // Automatic payment is tried only for a chosen method of type 0 on a group that is not
            // a ServiceNamespace, and only when cached data exists for its key.
            if (! (this.method instanceof ServiceNamespace))
            {
                // Попытаться определить данные, необходимые для оплаты, по кешу
                Callback2 params;
                if ((params = PurchaseCache.load(this.method.getKey())) != null)
                {
                    // Начать автоматическую оплату
                    DownloadTask ei = new DownloadTask(this.method, null, this.label);

                    // The cached parameters get the chosen payment id and option reference before
                    // DownloadTask uses them; if it reports failure, the full transaction below
                    // runs.
                    params.setDescription(this.selectedItem.getPaymentId());
                    params.setPurchaseOptionRef(this.selectedMethod.toLocator());

                    if (ei.handleDownloadInfo(params))
                        return;

                    // Не прошла автоматизированная оплата
                }
            }
        }


        // Данные для оплаты не определены или автоматическая оплата не прошла -
        // открыть полную форму выбора способа покупки

        // Создать транзакцию
        this.purchase = Purchase.getInstance();

        // Установить параметры транзакции
        this.purchase.start(this.method, null, this.label);

        // full is true when no payment method was chosen, and asks the transaction for its
        // complete form.
        if (full)
            this.purchase.requestFullForm();


        if (this.selectedItem != null)
            this.purchase.purchase(this.selectedOption, this.selectedMethod, this.selectedItem.getPaymentId());
        else
            this.purchase.purchase(this.selectedOption, this.selectedMethod, null);
    }





    public final void setOption(Variant vgr)
    {
        // Replaces any preselection and resolves again before the view refreshes.
        this.selectedOption = vgr;
        this.resolveOptions();

        this.selectorView.update();
    }

    public final void setMethod(PurchaseOption paymentMethod)
    {
        // null is ignored, so an earlier selection is kept.
        if (paymentMethod != null)
            this.selectedMethod = paymentMethod;
    }

    public final void setItem(PaymentMethod pm)
    {
        if (pm != null)
            selectedItem = pm;

        // With an option known, a given method pays directly and a missing one opens the full
        // form; with neither, an info message is shown and the transaction is closed as
        // unsuccessful.
        if (selectedMethod != null)
        {
            if (pm != null)
                startPayment(false);
            else
                startPayment(true);
        }
        else if (pm == null)
        {
            ScreenDialog.showInfo(Strings.get(177));

            this.purchase.close(false);
        }
    }






    // Отмена выбора способа платежа
    public final void finish()
    {
        // The warning depends on whether selection got past the point where paymentStarted is set.
        if (this.paymentStarted)
            ScreenDialog.showWarning(Strings.get(196));
        else
            ScreenDialog.showWarning(Strings.get(306));

        if (Purchase.isInProgress())
            Purchase.getInstance().close(false);
    }
}
