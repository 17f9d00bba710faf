import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable picture: a raster image (BitmapImage) or a rendered vector image (SvgRasterImage).
 */
public interface Bitmap {

    int getWidth();

    int getHeight();

    /** The picture as a MIDP image. */
    Image getImage();

    /** Draws at x, y anchored top-left. */
    void draw(Graphics g, int x, int y);

    void drawAnchored(Graphics g, int x, int y, int anchor);

    /** Draws the source region (srcX, srcY, width, height) at x, y. */
    void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int x, int y);

    /** A copy scaled to the given size. */
    Bitmap scale(int width, int height);
}
