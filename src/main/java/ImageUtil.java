import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableImage;

/**
 * A factory for image resources and image processing routines.
 */
public final class ImageUtil {

    // prevent class instantiation
    private ImageUtil() {
    }

    /**
     * Creates an image from raw data and MIME type.
     * 
     * <p>Supported image formats:
     * <ul>
     * <li>formats supported by the platform's Image class
     * <li>SVG, possibly gzip-compressed - only where the SVG API is available
     * </ul>
     * 
     * @param data the image data to load
     * @param mime the associated MIME type
     * @return instance of an Image subclass; null if the data cannot be loaded as SVG
     * @throws NullPointerException if the image data are null
     */
    static public Bitmap loadImage(byte[] data, String mime) {
        if ( data == null ) throw new NullPointerException();

        // A non-SVG type tries the platform decoder first. If that rejects the data, it still
        // falls through to the SVG attempt. An SVG type skips the platform decoder.
        if ( ! "image/svg+xml".equals(mime) ) {
            try {
                Image image = Image.createImage(data, 0, data.length);
                return new BitmapImage(image);
            } catch ( IllegalArgumentException e ) {
            }
        }
        
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(data);
         
            // possibly compressed?
            if ( (data.length < 2) || (data[0] != (byte) 0x1F) || (data[1] != (byte) 0x8B) ) {
                // no compression needed
            } else {
                // decompress the vector data
                input = new DeflateInputStream(input);
            }
            
            SVGImage im = (SVGImage) ScalableImage.createImage(input, null);
            return new SvgRasterImage(im);
            
        } catch ( IOException e ) {
            return null;
        } catch ( NoClassDefFoundError noClass ) {
            return null;
        } finally {
            // The stream is closed on every path, including the null returns.
            StreamUtils.closeQuietly(input);
        }
    }
    
    /**
     * Scales an image proportionally so that it fits into the given maximum dimensions. If no scaling is
     * needed, the original image is returned unchanged. Otherwise, a new image instance is returned.
     * 
     * @param im the image to scale
     * @param maxWidth the desired maximum width in pixels (0 = no limit)
     * @param maxHeight the desired maximum heigth in pixels (0 = no limit)
     * @return instance of an image
     * @throws IllegalArgumentException if the image is null or any dimension is negative
     */
    static public Bitmap scaleImage(Bitmap im, int maxWidth, int maxHeight) {
        if ( im == null || maxWidth < 0 || maxHeight < 0 )
            throw new IllegalArgumentException();
        
        boolean resized = false;    
        int width = im.getWidth();
        int height = im.getHeight();
        
        // The width is fitted first, then the height is checked against the already reduced
        // height. Example: 400x300 into 200x100 gives 200x150, then 133x100. Integer division
        // truncates.
        if ( (width > maxWidth) && (maxWidth != 0) ) {
            height = height * maxWidth / width;
            width = maxWidth;
            resized = true;
        }
        
        if ( (height > maxHeight) && (maxHeight != 0) ) {
            width = width * maxHeight / height;
            height = maxHeight;
            resized = true;
        }
        
        // The original instance is returned when neither limit applies; a 0 limit never triggers
        // scaling.
        return resized ? im.scale(width, height) : im;
    }
}
