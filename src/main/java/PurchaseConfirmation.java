/*
 * Asks whether to open an item for purchase and then shows it in a MediaPreview screen, skipping
 * the question when setting 130 is off.
 */
import javax.microedition.lcdui.Displayable;

// Запрос пользователю на покупку
public final class PurchaseConfirmation implements CommandListener2
{
    private String  returnUrl;
    private Uri     item;

    private Alert2  confirmScreen;


    public PurchaseConfirmation(Uri anItem, String aReturnUrl)
    {
        if (anItem == null)
            throw new IllegalArgumentException();

        this.item = anItem;
        this.returnUrl = aReturnUrl;
    }


    public final void start()
    {
        // The panel shows the item URI in a formatted message and reports its commands to this
        // object.
        if (Settings.isTrue((short) 130))
        {
            this.confirmScreen = ScreenDialog.showResourcePanel(
                Strings.format(317, new String[] {item.getUri()}),
                258, this);
        }
        else
            this.launchPurchase();
    }


    private void launchPurchase()
    {
        // The preview is pushed before startPreview is called on it.
        MediaPreview mform = new MediaPreview(null, null, item, returnUrl);
        ScreenManager.getInstance().push(mform);
        mform.startPreview();
    }



    // CommandListener2 Functions

    public final void onKey(short aKey, Displayable aScreen) {}

    /**
     * Only the panel's commands are handled: CANCEL_ACTION continues to the preview, and any
     * command removes the panel.
     */
    public final void onCommand(CommandSpec aCommand, Displayable aScreen)
    {
        // Форма вопроса
        if (aScreen == this.confirmScreen)
        {
            // Продолжить покупку
            if (aCommand == MainCommands.CANCEL_ACTION)
            {
                launchPurchase();
            }

            ScreenManager.getInstance().remove(this.confirmScreen);
        }
    }
}
