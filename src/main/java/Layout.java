/**
 * Bounds that place themselves inside the parent's bounds by constraints. On each side an inset
 * (left/right, top/bottom) and across a fixed size (width, height) may be set; -1 leaves one
 * unset. With no size the bounds stretch between the insets; with a size they sit at the set
 * inset, or at the far one when only that is set. A new Layout fills its parent.
 */
public class Layout extends Bounds {

    private int left = -1, right = -1, fixedWidth = -1;
    private int top = -1, bottom = -1, fixedHeight = -1;

    /** Placed at the left edge, offset from it, with the given width. */
    public final void setLeft(int offset, int width) {
        left = offset;
        right = -1;
        fixedWidth = width;
    }

    /** Placed at the right edge, offset from it, with the given width. */
    public final void setRight(int offset, int width) {
        right = offset;
        left = -1;
        fixedWidth = width;
    }

    public final void setPlacement(int offset, int width) {
        setLeft(offset, width);
    }

    public final void setFill(int offset, int width) {
        setRight(offset, width);
    }

    /** Stretched across, leaving the right and left insets free. */
    public final void setSpan(int rightInset, int leftInset) {
        setPadding(leftInset, rightInset);
    }

    /** Stretched across between the left and right insets. */
    public final void setPadding(int leftInset, int rightInset) {
        left = leftInset;
        right = rightInset;
        fixedWidth = -1;
    }

    public final void setMargin(int leftInset, int rightInset) {
        setPadding(leftInset, rightInset);
    }

    public final void setMargins(int leftInset, int rightInset) {
        setPadding(leftInset, rightInset);
    }

    /** Stretched in both directions between the four insets. */
    public final void setMargins(int leftInset, int topInset, int rightInset, int bottomInset) {
        setPadding(leftInset, rightInset);
        top = topInset;
        bottom = bottomInset;
        fixedHeight = -1;
    }

    /** Placed at the top edge, offset from it, with the given height. */
    public final void setVerticalBounds(int offset, int height) {
        top = offset;
        bottom = -1;
        fixedHeight = height;
    }

    /** The offsets from the left and top edges. */
    public final void setPosition(int x, int y) {
        left = x;
        top = y;
    }

    /** A size of 0 or less leaves that direction stretched. */
    public final void setSize(int width, int height) {
        fixedWidth = width > 0 ? width : -1;
        fixedHeight = height > 0 ? height : -1;
    }

    public final void setWidth(int width) {
        fixedWidth = width;
    }

    /**
     * Takes the place that the constraints give inside the parent's bounds, in the parent's own
     * coordinates.
     */
    public void markChanged(Bounds parent) {
        if (parent != null && parent != this) {
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            int l = left > 0 ? left : 0;
            int r = right > 0 ? right : 0;
            int t = top > 0 ? top : 0;
            int b = bottom > 0 ? bottom : 0;
            int w = fixedWidth >= 0 ? fixedWidth : pw - l - r;
            int h = fixedHeight >= 0 ? fixedHeight : ph - t - b;
            int nx = (fixedWidth >= 0 && left < 0 && right >= 0) ? pw - r - w : l;
            int ny = (fixedHeight >= 0 && top < 0 && bottom >= 0) ? ph - b - h : t;
            setBounds(nx, ny, w < 0 ? 0 : w, h < 0 ? 0 : h);
        }
        super.markChanged(parent);
    }
}
