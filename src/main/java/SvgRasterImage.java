/*
 * Presents an SVGImage as a Bitmap that renders through ScalableGraphics at a width and height
 * this object keeps. Scaling returns a new wrapper over the same SVGImage with other dimensions,
 * so each drawing method sets the SVG viewport to this wrapper's size right before rendering.
 * getImage rasterizes into a new mutable Image.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableGraphics;

public final class SvgRasterImage implements Bitmap {

    private SVGImage svg;
    private int width, height; // may have been scaled

    public SvgRasterImage(SVGImage svgImage) {
        if (svgImage == null)
            throw new IllegalArgumentException("DefaultImage(null)");
        svg = svgImage;
        // Starts from the SVG's current viewport, which another wrapper sharing the same SVGImage
        // may have set during its last draw.
        this.width = svg.getViewportWidth();
        this.height = svg.getViewportHeight();
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final Image getImage() {
        try {
            Image i;

            if (Encoder.useDirect()) {
                // On the DirectUtils path the new image is filled with ARGB 0, which is fully
                // transparent.
                i = DirectUtils.createImage(width, height, 0);
            } else {
                i = Image.createImage(width, height);
            }
            draw(i.getGraphics(), 0, 0);
            return i;
        } catch (OutOfMemoryError memoryIssue) {
            // Callers get null when memory for the image cannot be allocated.
            return null;
        }
    }

    public final Bitmap scale(int newWidth, int newHeight) {
        if (newWidth < 1 || newHeight < 1) {
            throw new IllegalArgumentException("SvgImage.scale() with invalid dimensions");
        }
        try {
            // The new wrapper shares this SVGImage, so no SVG data is copied; only the stored size
            // differs.
            SvgRasterImage scaler = new SvgRasterImage(this.svg);
            scaler.width = newWidth;
            scaler.height = newHeight;
            return scaler;
        } catch (Exception e) {
            return null;
        }
    }

    public final void draw(Graphics g, int xOrigin, int yOrigin) {
        ScalableGraphics sg = ScalableGraphics.createInstance();
        sg.bindTarget(g);
        svg.setViewportWidth(width);
        svg.setViewportHeight(height);
        sg.render(xOrigin, yOrigin, svg);
        sg.releaseTarget();
    }

    public final void drawAnchored(Graphics g, int xOrigin, int yOrigin, int anchor) {
        // Right takes precedence over horizontal centre, and bottom over vertical centre. For a
        // 40-pixel width anchored HCENTER at x 100, rendering starts at x 80.
        if ((anchor & Graphics.RIGHT) != 0) {
            xOrigin -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            xOrigin -= width / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            yOrigin -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            yOrigin -= height / 2;
        }

        ScalableGraphics sg = ScalableGraphics.createInstance();
        sg.bindTarget(g);
        svg.setViewportWidth(width);
        svg.setViewportHeight(height);
        sg.render(xOrigin, yOrigin, svg);
        sg.releaseTarget();
    }

    // Shifting by srcX and srcY makes that source point land at xOrigin, yOrigin
    public final void drawRegion(Graphics g, int srcX, int srcY, int regionWidth, int regionHeight, int xOrigin, int yOrigin) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so only the requested region shows while the
        // whole SVG renders; the saved clip is restored afterwards.
        g.clipRect(xOrigin, yOrigin, regionWidth, regionHeight);

        ScalableGraphics sg = ScalableGraphics.createInstance();
        sg.bindTarget(g);
        svg.setViewportWidth(width);
        svg.setViewportHeight(height);
        sg.render(xOrigin - srcX, yOrigin - srcY, svg);
        sg.releaseTarget();
        g.setClip(clipX, clipY, clipWidth, clipH);
    }
}
