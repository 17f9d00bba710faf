import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This container displays all its elements in a row. Only
 * few elements are displayed, however.
 */
public final class ItemCarousel extends Widget
    implements ContentSource, Stoppable
{
    /** The owner page. */
    private TreeNode source;

    /** Items to display. */
    private Vector items = null;
    /** First visible item. */
    private int firstVisible = 0;
    /** The number of visible elements. */
    private int visibleCount = 0;

    /** Cached background image of the selected item. */
    private Bitmap selectedBackground = null;
    /** Cached highlight color. */
    private int highlightColor;
    /** Cached arrow. */
    private Bitmap nextArrow = null;
    /** Cached arrow. */
    private Bitmap prevArrow = null;
    /** Cached margin size. */
    private int margin;
    /** Arrow offset. */
    private int arrowWidth;
    /** Theme to detect changes. */
    private Skin lastTheme = null;

    /**
     * Initializes the objects.
     *
     * @param max the number of elements to an item row
     */
    public ItemCarousel(final int max) {
        // Sets how many item slots share the inner width. It must not be zero, because paint
        // divides the inner width by it.
        visibleCount = max;
    }

    /**
     * Sets items to be displayed.
     *
     * @param owner the owner page
     * @param list the vector holding Tagitem-s
     */
    public final void setItems(final TreeNode owner, final Vector list) {
        this.source = owner;
        // The vector is kept by reference, so later changes to it show on the next paint. The
        // selection and window are not re-clamped here.
        items = list;
    }

    /**
     * Gets the owner page.
     *
     * @return the parent item
     */
    public final TreeNode getOwner() {
        return source;
    }

    /**
     * Enumerates items are displayed.
     *
     * @return a vector with Tagitem-s
     */
    public final Vector getItems() {
        return items;
    }

    /**
     * Selects item at the given position. The offset is not
     * considered.
     *
     * @param off the offset to start with
     */
    public final void setIndex(final int off) {
        if (items == null) {
            return;
        }
        // Clamping without wrap-around: a negative index becomes 0 and one past the end becomes
        // the last item.
        this.selectedIndex = off;
        clampSelection(false);
    }

    /** Selected item. */
    private int selectedIndex = 0;

    /**
     * Selects item with the given key.
     *
     * @param selected the key to look for
     */
    public final void setKey(final ItemKey selected) {
        if (selected == null) {
            setIndex(0);
            return;
        }
        if (items == null) {
            return;
        }
        // If no item matches the key, pos stays 0 and the first item is selected. With several
        // matches the first one wins.
        int i = 0;
        int pos = 0;
        TreeNode tk;
        for (i = 0; i < items.size(); ++i) {
            tk = (TreeNode) items.elementAt(i);
            if (tk != null) {
                if (selected.equals(tk.toLocator())) {
                    pos = i;
                    break;
                }
            }
        }
        setIndex(pos);
    }

    /**
     * Gets selected item position.
     *
     * @return the item selected
     */
    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Paints item.
     *
     * @param g graphics
     */
    @Override
    public final void paint(final Graphics g) {
        if (items == null) {
            return;
        }
        int cw;
        int ch;
        cw = getView().getWidth();
        ch = getView().getHeight();
        // Cache values
        if (lastTheme != SkinManager.getInstance().getActiveSkin()) {
            lastTheme = SkinManager.getInstance().getActiveSkin();
            arrowWidth = SkinManager.getInstance().getActiveSkin().getInt((short) 231, 2);
            prevArrow = SkinManager.getInstance().getActiveSkin().getImage((short) 222);
            nextArrow = SkinManager.getInstance().getActiveSkin().getImage((short) 223);
            // The default margin is the arrow width plus the arrow offset. The previous arrow is
            // preferred if both exist. With no arrows the default is 0.
            int arrowSize = 0;
            if (prevArrow != null) {
                arrowSize = prevArrow.getWidth() + arrowWidth;
            } else if (nextArrow != null) {
                arrowSize = nextArrow.getWidth() + arrowWidth;
            }
            margin = SkinManager.getInstance().getActiveSkin().getInt((short) 230, arrowSize);
            highlightColor = SkinManager.getInstance().getActiveSkin().getInt((short) 183, 0x00ffffff);
            selectedBackground = SkinManager.getInstance().getActiveSkin()
                .loadImage((short) 221, (cw - (margin << 1)) / visibleCount, ch, (short) 1);
        }
        int cnt = items.size();
        // Slot width is the inner width split evenly. For example, cw 240, margin 20 and 4 slots
        // give (240 - 40) / 4 = 50.
        int w = (cw - (margin << 1)) / visibleCount;
        if (cnt > 1) {
            // Show arrows only if more than 1 item
            if (prevArrow != null) {
                prevArrow.draw(g, margin / 2 - prevArrow.getHeight() / 2 + arrowWidth, ch / 2 - prevArrow.getHeight() / 2);
            }
            if (nextArrow != null) {
                // Resets the x translation to absolute 0, then moves to the start of the right
                // margin.
                g.translate(-g.getTranslateX() + cw - margin, 0);
                nextArrow.draw(g, margin / 2 - nextArrow.getHeight() / 2 - arrowWidth, ch / 2 - nextArrow.getHeight() / 2);
            }
        }
        // Clears any x translation left by the arrows before laying out the slots.
        g.translate(-g.getTranslateX(), 0);
        if (AppStartupTask.isRightToLeft()) {
            // Lay the items out from the right edge.
            g.translate(cw - margin - w, 0);
        } else {
            g.translate(margin, 0);
        }

        // Draws at most visibleCount items starting at firstVisible, and never past the end of the
        // list.
        int max = Math.min(cnt, firstVisible + visibleCount);

        for (int i = firstVisible; i < max; ++i) {
            if (selectedIndex == i) {
                if (selectedBackground != null) {
                    selectedBackground.draw(g, 0, 0);
                } else {
                    g.setColor(highlightColor);
                    g.fillRect(0, 0, w, ch);
                }
            }

            // The thumbnail box is the slot less 16 pixels in width and 5 pixels at top and
            // bottom. For example, a 50x40 slot gives a 34x30 box.
            int iw = w - 16;
            int ih = ch - 5 - 5;

            ContentSpec spn = HistoryNavigator2.forPage((TreeNode) items.elementAt(i));
            SkinManager.getInstance();
            // A width and height of -1 are passed as the preferred size. This object receives stop
            // callbacks, which repaint it when a load finishes.
            Bitmap img = ItemCellView.loadThumbnail(spn, -1, -1, this);
            if (img != null) {
                Bitmap ims = ImageUtil.scaleImage(img, iw, ih);
                if (ims != null) {
                    ims.draw(g, (w - ims.getWidth())
                                / 2, ((ih - ims.getHeight()) / 2) + 5);
                }
            }
            // In right-to-left layout each slot steps one slot width to the left.
            if (AppStartupTask.isRightToLeft()) {
                g.translate(-w, 0);
            } else {
                g.translate(w, 0);
            }
        }
    }

    /**
     * Processes navigation commands.
     *
     * @param keyCode the key pressed
     * @param action the game action of the key
     */
    @Override
    public final void onKeyPressed(final int keyCode, final int action) {
        if (items == null) {
            return;
        } else if (action != Canvas.LEFT && action != Canvas.RIGHT) {
            return;
        }
        int dir = (action == Canvas.LEFT) ? -1 : 1;
        if (AppStartupTask.isRightToLeft()) {
            dir = -dir;
        }
        selectedIndex = selectedIndex + dir;
        clampSelection(true);
    }

    /**
     * Stops the helper by refreshing the widget.
     */
    public final void stop() {
        refresh();
    }

    /**
     * Clamps cursor coordinates to the proper range. Positions the window
     * for a special case.
     *
     * @param rotate <code>true</code> if rotate, <code>false</code> otherwise
     */
    private void clampSelection(final boolean rotate) {
        boolean onepage = false;
        int cnt;
        cnt = items.size();
        // When all items fit, the window always starts at 0.
        if (cnt <= visibleCount) {
            onepage = true;
        }
        if (rotate) {
            if (selectedIndex < 0) {
                selectedIndex = cnt - 1;
            } else if (selectedIndex >= cnt) {
                selectedIndex = 0;
            }
        } else {
            if (selectedIndex < 0) {
                selectedIndex = 0;
            } else if (selectedIndex >= cnt) {
                selectedIndex = cnt - 1;
            }
        }
        if (onepage) {
            firstVisible = 0;
        } else if (selectedIndex < 2) {
            // Show margin from the left.
            firstVisible = 0;
        } else if (selectedIndex >= (cnt - 2)) {
            // Show margin from the right.
            firstVisible = (cnt - visibleCount);
        } else if (selectedIndex <= firstVisible) {
            // Keeps one item visible to the left of the selection.
            firstVisible = selectedIndex - 1;
        } else if (selectedIndex > firstVisible + (visibleCount - 2)) {
            // Keeps one item visible to the right of the selection. For example, selection 5 with
            // 4 slots gives firstVisible 3.
            firstVisible = selectedIndex - visibleCount + 2;
        }
    }
}
