import javax.microedition.lcdui.Graphics;

/**
 * An abstract representation of a widget to place inside a layout.
 */
public abstract class Widget implements Refreshable {
    /**
     * One lock is shared by all widgets.
     */
    private static Object LOCK = new Object();

    /** Reference to this item's parent. **/
    private Refreshable parent = null;
    private Bounds view = null;

    /**
     * Returns the global lock used for synchronizing widget interaction.
     *
     * @return object used to synchronize upon
     */
    public static Object getLock() {
        return LOCK;
    }
    /**
     * Set the view associated with this instance.
     *
     */
    public final void setLayout(final Bounds view) {
        synchronized (LOCK) {
            // The new view's changed state is cleared before it is attached.
            view.clearChanged();
            this.view = view;
        }
    }
    /**
     * Returns the associated view for this widget.
     *
     */
    public final Bounds getView() {
        return this.view;
    }

    /**
     * Attaches this widget to a parent.
     *
     * @param parent the parent which this widget resides in
     * @exception <code>IllegalArgumentException</code> if the parent is null
     */
    protected final void attach(final Refreshable parent) {
        // Validate the parent.
        if (parent == null) {
            throw new IllegalArgumentException();
        }

        // A widget attached without a view gets a new Layout.
        if (view == null) {
            setLayout(new Layout());
        }

        this.parent = parent;
    }
    /**
     * Detaches this widget from the parent.
     */
    protected final void detach() {
        this.parent = null;
    }
    /**
     * Clears the changed state of the view, if any.
     *
     */
    public void release() {
        if (this.view != null) {
            this.view.clearChanged();
        }
    }
    /**
     *  Passes the event on to the view.
     */
    public void dispatchEvent(final Bounds event) {
      // This throws if no view has been set.
      view.markChanged(event);
    }
    /**
     * getItemHeight
     *
     * @return int
     */
    public int getItemHeight(final int availWidth) {
        return view.getHeight();
    }
    /**
     * Paints the widget onto the graphics object.
     *
     * @param graphics  the <code>Graphics</code> object to paint the widget across.
     */
    public abstract void paint(final Graphics graphics);
    /**
     * onKeyPressed
     *
     * @param keyCode int
     * @param gameAction int
     */
    public void onKeyPressed(final int keyCode, final int gameAction) {
    }
    /**
     * Performs a refresh on this widget by asking the parent, if any, to refresh.
     */
    public final void refresh() {
        if (parent != null) {
            parent.refresh();
        }
    }
}
