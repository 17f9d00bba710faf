/*
 * Stand-in for JSR-226's SVG image (see ScalableImage): the document is read to its end, and the
 * width and height attributes of its root element, where given in plain numbers, set the viewport.
 */
package javax.microedition.m2g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGImage extends ScalableImage {
    public static ScalableImage createImage(InputStream stream, ExternalResourceHandler handler) throws IOException {
        if (stream == null) {
            throw new NullPointerException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        String text = new String(out.toByteArray(), "UTF-8");
        int root = text.indexOf("<svg");
        if (root < 0) {
            throw new IOException("not an SVG document");
        }
        SVGImage image = new SVGImage();
        String tag = text.substring(root, Math.max(root, text.indexOf('>', root)));
        image.viewportWidth = attribute(tag, "width", image.viewportWidth);
        image.viewportHeight = attribute(tag, "height", image.viewportHeight);
        return image;
    }

    private static int attribute(String tag, String name, int fallback) {
        int at = tag.indexOf(" " + name + "=\"");
        if (at < 0) {
            return fallback;
        }
        int start = at + name.length() + 3;
        int end = start;
        while (end < tag.length() && Character.isDigit(tag.charAt(end))) {
            end++;
        }
        return end > start ? Integer.parseInt(tag.substring(start, end)) : fallback;
    }
}
