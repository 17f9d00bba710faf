import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The screens of the payment method selector: a list of variants, or of purchase options with
 * their payment methods, and the confirmation before a purchase without payment methods. The
 * choices are passed on to the selector.
 */
public final class PaymentSelectorView implements ScreenListener {
    private PaymentMethodSelector selector;
    // The screen shown before the selector, removed once the selector shows its own
    private Displayable previous;
    private List list;
    private Displayable prompt;
    // The entries of the list: Variant objects, or pairs of PurchaseOption and PaymentMethod
    private Vector entries = new Vector();
    private boolean shown = false;

    public PaymentSelectorView(PaymentMethodSelector selector, Displayable previous) {
        if (selector == null) {
            throw new IllegalArgumentException("PaymentSelectorView:PaymentMethodSelector<null>");
        }
        this.selector = selector;
        this.previous = previous;
    }

    public final void showVariants(Vector variants) {
        list = new List(Strings.get(308), List.IMPLICIT);
        entries.removeAllElements();
        for (int i = 0; i < variants.size(); i++) {
            Variant variant = (Variant) variants.elementAt(i);
            list.append(variant.getName(), null);
            entries.addElement(variant);
        }
    }

    /**
     * Lists each payment method of each stored option as "price, method".
     */
    public final void showPurchaseOptions(Vector refs) {
        List options = new List(Strings.get(308), List.IMPLICIT);
        entries.removeAllElements();
        for (int i = 0; i < refs.size(); i++) {
            PurchaseOption po = (PurchaseOption) StoreRegistry.getPoStore().load((ItemKey) refs.elementAt(i));
            if (po == null || po.getPaymentMethods() == null) {
                continue;
            }
            Vector methods = po.getPaymentMethods();
            for (int j = 0; j < methods.size(); j++) {
                PaymentMethod pm = (PaymentMethod) methods.elementAt(j);
                String price = po.getPrice() != null ? po.getPrice() + ", " : "";
                options.append(price + pm.getPaymentName(), null);
                entries.addElement(new Object[] { po, pm });
            }
        }
        replaceList(options);
    }

    public final void showConfirmation() {
        showMessage(Strings.get(210));
    }

    public final void showMessage(String text) {
        removePrompt();
        prompt = ScreenDialog.showResourcePanel(text, 258, this);
        removePrevious();
    }

    /**
     * Shows the list, if any; the screen shown before the selector goes either way, since a
     * payment started at once puts up the purchase's own screens.
     */
    public final void display() {
        if (list != null && !shown) {
            shown = true;
            ScreenManager.getInstance().pushScreen(list, this);
        }
        removePrevious();
    }

    /**
     * Called after a variant was chosen: the list is dropped unless it now shows options.
     */
    public final void update() {
        if (list != null && entries.size() > 0 && entries.elementAt(0) instanceof Variant) {
            close();
        }
    }

    private void replaceList(List options) {
        List old = list;
        list = options;
        if (shown) {
            ScreenManager.getInstance().pushScreen(list, this);
            if (old != null) {
                ScreenManager.getInstance().remove(old);
            }
        }
    }

    private void removePrevious() {
        if (previous != null) {
            ScreenManager.getInstance().remove(previous);
            previous = null;
        }
    }

    private void removePrompt() {
        if (prompt != null) {
            ScreenManager.getInstance().remove(prompt);
            prompt = null;
        }
    }

    private void close() {
        if (list != null) {
            ScreenManager.getInstance().remove(list);
            list = null;
        }
        shown = false;
    }

    public final void onScreenChanged(ScreenCommandHandler handler, Displayable d) {
        if (d == list) {
            handler.showCommand(MainCommands.SEARCH_ACTION);
        }
    }

    public final void onCommand(CommandSpec spec, Displayable d) {
        if (d == prompt) {
            removePrompt();
            // CANCEL_ACTION is the dialogs' affirmative command
            if (spec == MainCommands.CANCEL_ACTION) {
                selector.setMethod(null);
                selector.setItem(null);
            } else {
                selector.finish();
            }
        } else if (d == list) {
            // SEARCH_ACTION leaves the list; the list's own select command picks the entry
            if (spec == MainCommands.SEARCH_ACTION) {
                close();
                selector.finish();
                return;
            }
            int index = list.getSelectedIndex();
            if (index < 0 || index >= entries.size()) {
                return;
            }
            Object entry = entries.elementAt(index);
            if (entry instanceof Variant) {
                selector.setOption((Variant) entry);
            } else {
                Object[] pair = (Object[]) entry;
                close();
                selector.setMethod((PurchaseOption) pair[0]);
                selector.setItem((PaymentMethod) pair[1]);
            }
        }
    }

    public final void onKey(short keyID, Displayable d) {
    }
}
