/*
 * Paints list and grid cells: as a Widget, RowPainter hands one cell index of its GridView to that
 * grid's paintCell, passing whether the grid currently selects it. The static paintRow,
 * paintBackground and paintIcons draw a generic row from background, icons, badge, title, subtitle
 * and info text using the pending skin's styles. Horizontal positions are mirrored when
 * AppStartupTask.isRightToLeft() is true.
 */
import javax.microedition.lcdui.Graphics;

public final class RowPainter extends Widget {
    private GridView item;
    /**
     * Index of the cell this widget paints; the default -1 makes paint draw nothing.
     */
    private int selectedIndex = -1;

    public RowPainter(GridView item) {
        this.item = item;
    }

    final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final void paint(Graphics graphics) {
        if (this.selectedIndex >= 0) {
            // The cell is drawn as selected only when its index is the grid's selected index.
            boolean selected = this.item.getSelectedIndex() == this.selectedIndex;
            Bounds bounds = this.getView();
            Skin skin = SkinManager.getInstance().getPendingSkin();
            this.item.paintCell(graphics, skin, this.selectedIndex, selected, bounds.getWidth(), bounds.getHeight());
        }

    }

    /**
     * Lays out one list row: icon at the leading edge, optional badge at the trailing edge, title
     * with optional subtitle between. When AppStartupTask.isRightToLeft() is true, leading and
     * trailing sides swap.
     */
    public static void paintRow(Graphics graphics, Skin skin, boolean selected, int width, int height, Bitmap icon,
            Bitmap overlay, Bitmap badge, String title, String subtitle, String info, int infoWidth) {
        paintBackground(graphics, skin, selected, width, height);
        int rightOffset = 0;
        // The icon side is skin int 102, with 32 or 42 passed as its default, capped at height -
        // 4; e.g. a 40-pixel row with a subtitle gets min(42, 36) = 36 and a 40-wide icon area.
        int iconSize = Math.min(skin.getInt((short) 102, subtitle == null ? 32 : 42), height - 4);
        int iconArea = iconSize + 4;
        int textOffset = iconArea;
        if (icon != null || overlay != null) {
            // Icons are centred in the icon area: x lies half its width from the leading edge, y
            // at mid-height.
            int half = iconArea / 2;
            paintIcons(graphics, icon, overlay, AppStartupTask.isRightToLeft() ? width - half : half, height / 2, iconSize,
                    iconSize);
        }

        if (badge != null) {
            int badgeSize = Math.min(32, height - 4);
            int badgeArea = badgeSize + 4;
            // The badge is scaled to a square of at most 32 pixels, and its area width becomes the
            // trailing offset for the text.
            badge = ImageUtil.scaleImage(badge, badgeSize, badgeSize);
            int half = badgeArea / 2;
            badge.drawAnchored(graphics, AppStartupTask.isRightToLeft() ? half : width - half, height / 2, 3);
            rightOffset = badgeArea;
        }

        TextRenderer titleStyle = skin.getStyle(selected ? (short) 404 : (short) 402);
        int titleY = (height - titleStyle.getLineHeight()) / 2;
        TextRenderer subtitleStyle = skin.getStyle(selected ? (short) 405 : (short) 403);
        int gap = (height - titleStyle.getLineHeight() - subtitleStyle.getLineHeight()) / 3;
        if (subtitle != null) {
            titleY = gap;
        }

        // The info text is only shown when no badge occupies the trailing side
        if (badge == null && info != null) {
            // Info text is truncated to infoWidth, placed 4 pixels in from the trailing edge and
            // centred on the title line's height; its width plus 8 is then reserved from the text
            // space.
            TextRenderer infoStyle = skin.getStyle(selected ? (short) 409 : (short) 408);
            String infoText = Encoder.truncate(info, infoStyle.getFont(), infoWidth);
            int infoTextWidth = infoStyle.getFont().stringWidth(infoText);
            infoStyle.drawText(graphics, infoText,
                    AppStartupTask.isRightToLeft() ? rightOffset + 4 + infoTextWidth : width - rightOffset - 4 - infoTextWidth,
                    titleY + (titleStyle.getLineHeight() - infoStyle.getLineHeight() + 1) / 2,
                    16 | AppStartupTask.getBufferSize());
            rightOffset += infoTextWidth + 8;
        }

        int textX = AppStartupTask.isRightToLeft() ? width - textOffset : textOffset;
        // Text width excludes the icon area and any badge or info space; title and subtitle are
        // truncated to it.
        int textWidth = width - textOffset - rightOffset;
        if (title != null) {
            titleStyle.drawText(graphics, Encoder.truncate(title, titleStyle.getFont(), textWidth), textX, titleY,
                    16 | AppStartupTask.getBufferSize());
        }

        if (subtitle != null) {
            subtitleStyle.drawText(graphics, Encoder.truncate(subtitle, subtitleStyle.getFont(), textWidth), textX,
                    (gap << 1) + titleStyle.getLineHeight(), 16 | AppStartupTask.getBufferSize());
        }
    }

    /**
     * Unselected rows get no background; a selected row uses skin image 220 when it loads, else
     * fills with value 104 when that is an Integer, else draws nothing.
     */
    public static void paintBackground(Graphics graphics, Skin skin, boolean selected, int width, int height) {
        if (selected) {
            Bitmap background;
            if ((background = skin.loadImage((short) 220, width, height, (short) 1)) != null) {
                background.draw(graphics, 0, 0);
                return;
            }

            Object color;
            if ((color = skin.getValue((short) 104)) instanceof Integer) {
                graphics.setColor((Integer) color);
                graphics.fillRect(0, 0, width, height);
            }
        }

    }

    public static void paintIcons(Graphics graphics, Bitmap icon, Bitmap overlay, int x, int y, int iconWidth,
            int iconHeight) {
        try {
            Bitmap scaledIcon;
            if (icon != null && (scaledIcon = ImageUtil.scaleImage(icon, iconWidth, iconHeight)) != null) {
                scaledIcon.drawAnchored(graphics, x, y, 3);
            }

            Bitmap scaledOverlay;
            if (overlay != null && (scaledOverlay = ImageUtil.scaleImage(overlay, iconWidth, iconHeight)) != null) {
                // The overlay is anchored half the icon size right of and above the icon centre.
                scaledOverlay.drawAnchored(graphics, x + iconWidth / 2, y - iconHeight / 2, 24);
            }
        } catch (IllegalArgumentException e) {
        }

    }
}
