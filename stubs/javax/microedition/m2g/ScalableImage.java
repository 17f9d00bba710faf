/*
 * Stand-in for JSR-226 (scalable 2D vector graphics), which no registry serves. A renderer is not
 * rebuilt: an image loaded from a stream keeps only its viewport size.
 */
package javax.microedition.m2g;

import java.io.IOException;
import java.io.InputStream;

public abstract class ScalableImage {
    int viewportWidth = 100;
    int viewportHeight = 100;

    public static ScalableImage createImage(InputStream stream, ExternalResourceHandler handler) throws IOException {
        return SVGImage.createImage(stream, handler);
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public void setViewportWidth(int width) {
        viewportWidth = width;
    }

    public void setViewportHeight(int height) {
        viewportHeight = height;
    }
}
