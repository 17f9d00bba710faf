/**
 * Places a content widget, wrapped so it can be drawn at a vertical offset, beside a Gauge that
 * acts as its scroll bar. The gauge value is the scroll position: key presses change it, and the
 * wrapper's offset is then set from it. Each dispatched event resets the gauge's limits from the
 * view and content heights.
 */
public final class ScrollBehavior extends ComponentGroup {

    private OffsetWrapper helper; // wraps the scrolled content
    private Gauge viewport;  // scroll bar

    public ScrollBehavior(Widget viewportContent, Gauge widget, boolean rightSide) {
        if (viewportContent == null)
            throw new IllegalArgumentException();
        helper = new OffsetWrapper(viewportContent);

        Layout h = new Layout();
        this.viewport = widget;
        Layout v = new Layout();
        int width = viewport.getBarWidth();
        if (rightSide) {
            h.setSpan(width, 0);
            v.setFill(0, width);
        }
        else {
            h.setSpan(0, width);
            v.setPlacement(0, width);
        }
        helper.setLayout(h);
        viewport.setLayout(v);

        addChild(helper, false);
        addChild(viewport, false);
    }

    // public API
    public final Widget getSource() {
        return helper.getChild();
    }

    // internal
    private void scrollBy(int offset) {
        viewport.setValues(viewport.getValue() + offset,
                viewport.getMinimum(), viewport.getMaximum());
        // The offset is read back from the gauge instead of using the sum, so the content follows
        // whatever value setValues accepted.
        helper.setOffset(0, viewport.getValue());
    }

    // public API
    public final void scrollToStart() {
        viewport.setValues(0, viewport.getMinimum(), viewport.getMaximum());
        helper.setOffset(0, 0);
    }

    // override
    public final void dispatchEvent(Bounds pointerBounds) {
        super.dispatchEvent(pointerBounds);

        int contentHeight = helper.getChild().getItemHeight(helper.getView().getWidth());
        if (getView().getHeight() > contentHeight) { // remove indicator
            viewport.setValues(0, 1, 1);
        }
        else { // fix up scroll constraints for scroll bar
            // A 120-pixel view over 300 pixels of content sets the limits to 120 and 300; when
            // both heights are equal, this branch runs too.
            viewport.setValues(viewport.getValue(), getView().getHeight(), contentHeight);
        }
    }

    // override
    public final void onKeyPressed(int keyCode, int gameAction) {
        // scroll by a third of the visible height
        int pageSize = getView().getHeight() / 3;
        // With a view height of 100, pageSize is 33, so game action 1 lowers the gauge value by 33
        // and game action 6 raises it by 33.
        switch (gameAction) {
            case 1: {
                scrollBy(-pageSize);
                break;
            }
            case 6: {
                scrollBy(pageSize);
                break;
            }
            default: {
                // unhandled event type
                break;
            }
        }
        super.onKeyPressed(keyCode, gameAction);
    }
}
