/*
 * Stacks the child widgets vertically and paints each one inside its own translated and clipped
 * area. Each child sits at its view's y offset plus the running total, and advances the total by
 * that offset, its height and a 2-pixel gap. getItemHeight sums the same amounts, but asks every
 * child for its height at the given width, while paint uses each view's own width.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class PanelLayout extends ComponentGroup
{

	
	public final void paint(Graphics g)
	{
		int ox = g.getTranslateX();
		int oy = g.getTranslateY();
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cwidth = g.getClipWidth();
		int cheight = g.getClipHeight();

		int y = 0;
		for (Enumeration e = getChildren(); e.hasMoreElements();)
		{
			Widget widget = (Widget) e.nextElement();
			Bounds size = widget.getView();
			int w = size.getWidth();
			int h = widget.getItemHeight(w);
			g.translate(size.getX(), (size.getY() + y));
			g.clipRect(0, 0, w, h);
			y += (size.getY() + h) + 2;
			widget.paint(g);
			// Restores the original translation and clip, so the next child is placed from the
			// panel's origin and is not confined to this child's clip.
			g.translate((ox - g.getTranslateX()), (oy - g.getTranslateY()));
			g.setClip(cx, cy, cwidth, cheight);
		}
	}

	public final int getItemHeight(int width)
	{
		int y = 0;
		for (Enumeration e = getChildren(); e.hasMoreElements();)
		{
			Widget widget = (Widget) e.nextElement();
			Bounds size = widget.getView();
			int h = widget.getItemHeight(width);
			y += (size.getY() + h) + 2;
		}
		return y;
	}
}
