import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class provides a repackaged image that is wrapped to provide
 * additional functionality, such as scaling.
 */
final public class BitmapImage implements Bitmap
{
   /** Reference to the packed image provided by this class */
   private Image img;

   /**
    * Create a new wrapped image using the base reference as contents
    * @param base - Base image to assign to this object
    */
   public BitmapImage (Image base)
   {
      // A wrapper is never created without an image, so the getters never see a null image.
      if (base == null)
      {
         throw new IllegalArgumentException ("DefaultImage(null)");
      }
      this.img = base;
   }

   /**
    * Return the high-level image that is contained by this object
    * @return The underlying image object
    */

   public final Image getImage ()
   {
      return img;
   }


   public final int getWidth ()
   {
      return img.getWidth ();
   }

   public final int getHeight ()
   {
      return img.getHeight ();
   }

   public final void draw (Graphics g, int x, int y)
   {
      g.drawImage (img, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawAnchored (Graphics g, int x, int y, int anchor)
   {
      g.drawImage (img, x, y, anchor);
   }

   public final void drawRegion (Graphics g, int offX, int remY, int width, 
      int height, int x, int y)
   {
      // The region starts at source x offX.
      g.drawRegion (img, offX, remY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * This is a best-efforts scaling method that attempts to resize an image 
    * to the desired dimensions. However, as the amount of memory required to
    * perform this operation can be large, the method does NOT guarantee the
    * image will be scaled.
    * @param width - The new desired image width
    * @param height - The new desired image height
    * @return An image that has been scaled to the desired dimensions or null
    * on failure
    */
   
   public final Bitmap scale (int width, int height)
   {
      if (width < 1 || height < 1)
      {
         throw new IllegalArgumentException ("BitmapImage.scale() with invalid" +
               " dimensions");
      }

      try
      {
         final int srcWidth = getWidth ();
         final int srcHeight = getHeight ();
         // Both pixel buffers are allocated at once, which is where an out-of-memory error is most
         // likely.
         int[] rawdata = new int[width*height];
         int[] iRawSource;
         iRawSource = new int[ srcWidth * srcHeight ];

         img.getRGB (iRawSource, 0, srcWidth, 0, 0, srcWidth, srcHeight );

         // Scale the image (16.16 fixed point steps)
         int xratio  = (srcWidth << 16) / width;
         int yratio  = (srcHeight << 16) / height;
         int xposition = xratio>>1;
         int yposition = yratio>>1;

         // horizontal loop
         for(int y=0;y<height;y++)
         {
             // Each destination row is written contiguously; the source row comes from the integer
             // part of yposition.
             int startSrc = y*width;
             int endSrc = startSrc + width;
             for(int x=startSrc;x<endSrc;x++)
             {
                 rawdata[x] = iRawSource[
                         (yposition>>16)*srcWidth +
                         (xposition>>16)];
                 xposition+=xratio;
             }
             // The x accumulator is reset for each row, while y keeps moving down one step per
             // row.
             xposition=xratio>>1;
             yposition+=yratio;
         }

         // The alpha channel is kept by passing true to createRGBImage.
         return new BitmapImage (Image.createRGBImage (rawdata, width, height, true));
      }
      catch (OutOfMemoryError ome)
      {
         // Failing to scale returns null, and callers must check for it.
         return null;   // Not enough memory to scale
      }
   }
}
