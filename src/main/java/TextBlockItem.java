/*
 * Draws a string as wrapped lines in a TextRenderer font, aligned within the view and limited to
 * the clip area. Wrapped lines are cached with the width they were made for; paint and
 * getItemHeight both use wrapLines, and setContent drops the cache.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlockItem extends Widget {

    private String text;
    private TextRenderer font;
    private int maxWidth = Integer.MAX_VALUE;
    private int alignment;
    private Vector wrappedLines;
    private int wrappedWidth;

    public final void setContent(String textContent, TextRenderer fontToUse, int lineWid, int align) {
        this.text = textContent;
        this.font = fontToUse;
        this.maxWidth = lineWid;
        this.alignment = align;
        wrappedLines = null;
        release();
    }

    private Vector wrapLines(int wrapWidth) {
        // Rewraps only on first use or a new width, so paints and height queries at one width
        // share one Vector.
        if (wrappedLines == null || wrapWidth != wrappedWidth) {
            wrappedLines = font.wrapText(text, wrapWidth, maxWidth);
            wrappedWidth = wrapWidth;
        }
        return wrappedLines;
    }

    public final void paint(Graphics graphics) {
        int wid = getView().getWidth();
        int hei = getView().getHeight();

        if (wid == 0 || text == null || font == null) {
            return;
        }

        Vector renderedLines = wrapLines(wid);

        int lineHeight = font.getLineHeight();
        int lineNumber = hei / lineHeight;
        int x = 0;
        int y = 0;

        int alignmentMode = alignment;
        if ((alignment & Graphics.VCENTER) != 0) {
            alignmentMode &= ~Graphics.VCENTER;
            alignmentMode |= Graphics.TOP;
            // Draw from the top instead, offset so that the block of
            // equally high lines ends up vertically centered
            y += lineHeight * (lineNumber - renderedLines.size()) / 2;

        }
        else if ((alignment & Graphics.BOTTOM) != 0) {
            alignmentMode &= ~Graphics.BOTTOM;
            alignmentMode |= Graphics.TOP;
            y += hei - lineHeight * renderedLines.size();
        }

        if ((alignment & Graphics.HCENTER) != 0) {
            // The horizontal anchor bit is kept, so x is the point drawText aligns each line to.
            x += wid / 2;
        }
        else if ((alignment & Graphics.RIGHT) != 0) {
            x += wid;
        }

        // The band starts one line above the clip so a line crossing the clip's top is still
        // drawn; the first line below the band ends the loop.
        int minY = graphics.getClipY() - lineHeight;
        int maxY = graphics.getClipHeight() + graphics.getClipY();

        for (Enumeration en = renderedLines.elements(); en.hasMoreElements();) {
            String line = (String) en.nextElement();
            if (y < minY) {
                y += lineHeight;
                continue;
            }
            else if (y > maxY) {
                break;
            }
            font.drawText(graphics, line, x, y, alignmentMode);
            y += lineHeight;
        }
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
    }

    public final int getItemHeight(int wid) {
        if (wid == 0 || text == null || font == null) {
            return 0;
        }
        Vector renderedLines = wrapLines(wid);
        return font.getLineHeight() * renderedLines.size();
    }
}
