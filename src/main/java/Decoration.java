/*
 * Paints a widget filled with a background colour taken from a skin, with a bitmap drawn on top.
 * The bitmap is either one passed in, or a skin resource loaded at the view's size. The anchor
 * field selects how a passed-in image is sized: 1 scales it to the full view, 2 scales it with
 * ImageUtil, and any other value leaves it as is. For anchors 0 and 2, the alignment flags move
 * the drawing point within the view. useSecondary picks the active skin over the pending skin, for
 * both the colour and the image.
 */
import javax.microedition.lcdui.Graphics;

public final class Decoration extends Widget {
    private short anchor;
    private int alignFlags;
    private short resourceId = -1;
    private short colorId = -1;
    private boolean useSecondary;
    private Bitmap content;

    public Decoration(Bitmap image, short fit, int alignment) {
        if (image == null) {
            throw new IllegalArgumentException();
        }
        this.content = image;
        this.anchor = fit;
        this.alignFlags = alignment;
    }

    /**
     * This constructor always uses anchor 1 and no alignment flags, so the loaded resource is
     * requested at the full view size.
     */
    public Decoration(short resId, short fallbackColor, boolean secondary, short isFullFit, int align) {
        this.resourceId = resId;
        this.colorId = fallbackColor;
        this.useSecondary = secondary;
        this.anchor = 1;
        this.alignFlags = 0;
    }

    /**
     * After a first OutOfMemoryError, the cached resources are cleared and the load is tried once
     * more. If the second try fails too, the result is null and nothing is drawn.
     */
    private Bitmap resolveContent(int targetW, int targetH, boolean isRetry) {
        try {
            if (this.content != null) {
                if (this.anchor == 1) {
                    return this.content.scale(targetW, targetH);
                } else {
                    return this.anchor == 2 ? ImageUtil.scaleImage(this.content, targetW, targetH) : this.content;
                }
            } else {
                return this.useSecondary ? SkinManager.getInstance().getActiveSkin().loadImage(this.resourceId, targetW, targetH, this.anchor) : SkinManager.getInstance().getPendingSkin().loadImage(this.resourceId, targetW, targetH, this.anchor);
            }
        } catch (OutOfMemoryError err) {
            // free cached resources and retry once
            if (isRetry) {
                return null;
            } else {
                CachedResource.clearCache();
                return this.resolveContent(targetW, targetH, true);
            }
        }
    }

    public final void paint(Graphics g) {
        int w = this.getView().getWidth();
        int h = this.getView().getHeight();
        Object meta = null;
        if (this.useSecondary) {
            meta = SkinManager.getInstance().getActiveSkin().getValue(this.colorId);
        } else {
            meta = SkinManager.getInstance().getPendingSkin().getValue(this.colorId);
        }

        // The background is filled only when the skin value is an Integer colour; any other value,
        // or null, leaves the area unpainted.
        if (meta instanceof Integer) {
            g.setColor((Integer)meta);
            g.fillRect(0, 0, w, h);
        }

        Bitmap img = this.resolveContent(w, h, false);
        if (img != null) {
            int xOff = 0;
            int yOff = 0;
            // For example, a 240x320 view with flags 1 and 2 set gives the point (120,160), and
            // flag 8 alone gives (240,0). With anchor 1 the point stays at (0,0), because the
            // image already fills the view.
            if (this.anchor == 0 || this.anchor == 2) {
                if ((this.alignFlags & 2) != 0) {
                    yOff = h / 2;
                } else if ((this.alignFlags & 32) != 0) {
                    yOff = h;
                }

                if ((this.alignFlags & 1) != 0) {
                    xOff = w / 2;
                } else if ((this.alignFlags & 8) != 0) {
                    xOff = w;
                }
            }

            img.drawAnchored(g, xOff, yOff, this.alignFlags);
        }
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
    }

    public final int getItemHeight(int forWidth) {
        // When anchor is 0, the height is that of the content resolved at the given width with no
        // height limit; otherwise the superclass decides.
        return this.anchor != 0 && this.anchor != 0 ? super.getItemHeight(forWidth) : this.resolveContent(forWidth, Integer.MAX_VALUE, false).getHeight();
    }
}
