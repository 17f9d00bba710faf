/*
 * Draws single-line and word-wrapped text with one font and color, optionally outlined by a shadow
 * color drawn one pixel off in four directions. drawWrapped asks wrapText for at most as many rows
 * as fit in the given height and draws them one line step apart. When the anchor requests it, the
 * block is centered vertically.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	private boolean shadow;
	private int color;
	private int shadowColor;
	private Font font;
	
	public TextRenderer (final Font font, final int color)
	{
		// 16777215 is 0xFFFFFF, so the default shadow color is white.
		this.shadowColor = 16777215;
		this.shadow = false;
		this.color = 0;
		this.font = font;
		this.color = color;
	}
	
	public TextRenderer (final Font font, final int color, final int shadowColor,
			final boolean shadow)
	{
		this.shadowColor = 16777215;
		this.shadow = false;
		this.color = 0;
		this.font = font;
		this.color = color;
		this.shadowColor = shadowColor;
		this.shadow = shadow;
	}
	
	public final Font getFont ()
	{
		return font;
	}
	
	public final int getLineHeight ()
	{
		// Sizes 8 and 0 are SIZE_SMALL and SIZE_MEDIUM, which get 3 and 1 extra pixels of spacing;
		// other sizes use the bare font height.
		switch (font.getSize ())
		{
			case 8:
				return font.getHeight () + 3;
			case 0:
				return font.getHeight () + 1;
			default:
				return font.getHeight ();
		}
	}
	
	public final void drawText (final Graphics graphics, final String s, final int n, final int n2,
			final int n3)
	{
		graphics.setFont (font);
		if (shadow)
		{
			graphics.setColor (shadowColor);
			graphics.drawString (s, n, n2 - 1, n3);
			graphics.drawString (s, n, n2 + 1, n3);
			graphics.drawString (s, n + 1, n2, n3);
			graphics.drawString (s, n - 1, n2, n3);
		}
		graphics.setColor (color);
		graphics.drawString (s, n, n2, n3);
	}
	
	public final void drawWrapped (final Graphics graphics, final String s, final int n, final int n2,
			final int n3, final int n4, int c)
	{
		int n5 = n2;
		int lineHeight = getLineHeight ();
		// Number of whole rows that fit: for example, height 50 with line height 14 gives 3.
		final int n6 = n4 / lineHeight;
		final Vector wrapText = wrapText (s, n3, n6);
		if ((c & 0x2) != 0x0)
		{
			// vertical centering: shift the first line down and draw from the top
			c = (c & ~0x2) | 0x10;
			// Example: 3 row slots holding 2 rows move the first row down by (3-2)*14/2 = 7
			// pixels.
			n5 += (n6 - wrapText.size ()) * lineHeight / 2;
		}
		else
		{
			if (n6 > 1)
			{
				// Leftover height split over the gaps; if it is at least one pixel, the step grows
				// by one. Example: height 50, line height 14, 3 rows gives (50-42)/2 = 4, so the
				// step becomes 15.
				if ((n4 - n6 * lineHeight) / (n6 - 1) > 0)
				{
					lineHeight++;
				}
			}
		}
		final Enumeration elements = wrapText.elements ();
		while (elements.hasMoreElements ())
		{
			drawText (graphics, (String) elements.nextElement (), n, n5, c);
			n5 += lineHeight;
		}
	}
	
	/**
	 * Splits the text at newlines into paragraphs and breaks each paragraph at spaces into rows
	 * narrower than charWidth pixels, keeping blank paragraphs as empty rows. The result never has
	 * more than n rows, and the last allowed row takes the rest of the paragraph, shortened by
	 * Encoder.fitToWidth. The result is empty when charWidth or n is not positive.
	 */
	public final Vector wrapText (final String s, final int charWidth, final int n)
	{
		final Vector vector;
		vector = new Vector ();
		if ((charWidth > 0) && (n > 0))
		{
			final String text = s.replace ('\r', ' ').replace ('\t', ' ');
			int lineStart = 0;
			while (true)
			{
				final int newline;
				String line;
				if ((newline = text.indexOf ('\n', lineStart)) != -1)
				{
					line = text.substring (lineStart, newline);
					lineStart = newline + 1;
				}
				else if (lineStart != 0)
				{
					line = text.substring (lineStart);
				}
				else
				{
					line = text;
				}
				final String trimmed = line.trim ();
				int rowStart = 0;
				int position = 0;
				while (true)
				{
					final int space;
					// Passes over runs of spaces at the scan position without measuring anything.
					if ((space = trimmed.indexOf (' ', position)) == position)
					{
						position++;
						continue;
					}
					int width;
					if (space != -1)
					{
						// Width of the current row plus the next word, measured up to the next
						// space.
						width = font.stringWidth (trimmed.substring (rowStart, space));
					}
					else if ((width = font.stringWidth (trimmed.substring (rowStart))) < charWidth)
					{
						position = trimmed.length ();
					}
					rowDone:
					{
						// If the row with the next word still fits, the word is taken and the scan
						// moves past the space; otherwise the row ends before that word.
						if ((width < charWidth) && (space != -1))
						{
							position = space + 1;
						}
						else
						{
							// a single word wider than the row is cut at the last fitting character
							if (position == rowStart)
							{
								while ((position + 1 < trimmed.length ()) && (font.stringWidth (trimmed.substring (rowStart, position + 1)) < charWidth))
								{
									position++;
								}
							}
							// Last permitted row: everything left in the paragraph goes in, then
							// the method returns.
							if (vector.size () >= n - 1)
							{
								vector.addElement (Encoder.fitToWidth (trimmed.substring (rowStart), font, charWidth));
								break rowDone;
							}
							vector.addElement (trimmed.substring (rowStart, position).trim ());
							rowStart = position;
						}
						if (position != trimmed.length ())
						{
							continue;
						}
					}
					// Moves to the next paragraph only if this one ended at a newline and rows
					// remain.
					if ((newline != -1) && (vector.size () < n))
					{
						break;
					}
					return vector;
				}
			}
		}
		return vector;
	}
}
