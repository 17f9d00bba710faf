import javax.microedition.lcdui.Displayable;

/**
 * The screens of a purchase: a waiting panel while requests run, the confirmation of the chosen
 * option, and the payment-required and retry prompts. The user's answers go back to the purchase.
 */
public final class PurchaseView implements CommandListener2 {

    // The view of the running purchase, for the static calls
    private static PurchaseView current;

    private Purchase purchase;
    // The waiting panel, or null
    private Displayable panel;
    // The open prompt, or null
    private Displayable prompt;
    // What confirming the open prompt does: 0 pay, 1 retry
    private int promptKind;

    public PurchaseView(Purchase purchase) {
        if (purchase == null) {
            throw new IllegalArgumentException("PurchaseView:Purchase<null>");
        }
        this.purchase = purchase;
        current = this;
    }

    public final void showPurchasing() {
        showPanel(Strings.get(236));
    }

    public final void showProcessing() {
        showPanel(Strings.get(300));
    }

    public final void showSubscribing() {
        showPanel(Strings.get(236));
    }

    public final void setWaiting(boolean waiting) {
        if (waiting) {
            showPanel(Strings.get(300));
        } else {
            removePanel();
        }
    }

    public final void showConfirmation(String title, String price, String paymentName) {
        showPrompt(Strings.format(237, new String[] { title, price, paymentName }), 0);
    }

    public final void showPaymentRequired() {
        showPrompt(Strings.get(402), 1);
    }

    public final void showRetryPrompt() {
        showPrompt(Strings.get(398), 1);
    }

    public final void showMessage(String message) {
        removePanel();
        ScreenDialog.showInfo(message);
    }

    public final void close() {
        removePanel();
        removePrompt();
    }

    /**
     * Closes the screens of the running purchase's view.
     */
    public static void dispose() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    /**
     * Brings back the screen that was shown before the purchase's screens.
     */
    public static void restoreDisplay() {
        if (current != null) {
            current.close();
        }
        Displayable screen = ScreenManager.getInstance().getCurrent();
        if (screen != null) {
            ScreenManager.getInstance().refresh(screen);
        }
    }

    private void showPanel(String text) {
        removePanel();
        panel = ScreenDialog.showPanelWithListener(text, 0, this);
    }

    private void removePanel() {
        if (panel != null) {
            ScreenManager.getInstance().remove(panel);
            panel = null;
        }
    }

    private void showPrompt(String text, int kind) {
        removePanel();
        removePrompt();
        promptKind = kind;
        prompt = ScreenDialog.showResourcePanel(text, 258, this);
    }

    private void removePrompt() {
        if (prompt != null) {
            ScreenManager.getInstance().remove(prompt);
            prompt = null;
        }
    }

    public final void onCommand(CommandSpec spec, Displayable display) {
        if (display == prompt) {
            removePrompt();
            // CANCEL_ACTION is the dialogs' affirmative command
            if (spec == MainCommands.CANCEL_ACTION) {
                if (promptKind == 0) {
                    // The payment may send messages or wait for the browser, so it leaves the
                    // UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            purchase.handleState();
                        }
                    }).start();
                } else {
                    purchase.startBackgroundTask();
                }
            } else {
                purchase.close(false);
            }
        } else if (display == panel) {
            if (spec == MainCommands.SEARCH_ACTION) {
                removePanel();
                purchase.cancel();
                purchase.cancelTask();
            }
        }
    }

    public final void onKey(short keyID, Displayable display) {
    }
}
