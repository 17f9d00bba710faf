/*
 * Extends ContentSpec with a set of variants and default, maximum and minimum URIs, and decides
 * which commands a screen shows for this content. validate first offers an edit or save command
 * based on the variants. It then looks in PurchaseCache for a past purchase of this key and picks
 * an application, item, media or image command from the record's stored paths, item count, MIME
 * type and content id. readFrom and writeTo append the four fields after the superclass data in
 * one order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
* @see ContentSpec
*/
public class ContentVariantGroup extends ContentSpec
{
   private Uri defaultValue, maxValue, minValue;
   private Vector variants;

   public ContentVariantGroup(String idKey, String namespace)
   {
      super(idKey, namespace);
      variants = new Vector();
   }

   public final void setDefaultValue(Uri uri)
   {
      this.defaultValue = uri;
   }

   public final void setMaxValue(Uri uri)
   {
      this.maxValue = uri;
   }

   public final void setMinValue(Uri uri)
   {
      this.minValue = uri;
   }

   public final void addVariant(Variant variant)
   {
      if (variant == null) {
         throw new IllegalArgumentException("addVariant(null)");
      }
      // Duplicates, judged by the variants' equals, are ignored so each variant appears once.
      if (!variants.contains(variant)) {
         variants.addElement(variant);
      }
   }

   public final Uri getDefaultValue()
   {
      return this.defaultValue;
   }

   public final Uri getMaxValue()
   {
      return this.maxValue;
   }

   public final Vector getVariants()
   {
      return variants;
   }

   public void validate(ScreenCommandHandler cmt)
   {
      super.validate(cmt);
      Vector variants = this.variants;
      // SAVE_ACTION replaces EDIT_ACTION if any variant has a default option. The loop checks
      // every variant, but only one command is shown.
      if (variants.size() > 0) {
         CommandSpec editCmd = MainCommands.EDIT_ACTION;
         Enumeration en = variants.elements();
         while (en.hasMoreElements()) {
            if (((Variant)en.nextElement()).getDefaultOption() != null) {
               editCmd = MainCommands.SAVE_ACTION;
            }
         }
         cmt.showCommand(editCmd);
      }

      if (variants.size() > 0) {
         Callback2 d = PurchaseCache.load(getKey());
         // Nothing more is shown when the cache has no record for this key.
         if (d != null) {
            String str = null;
            // A null or empty content path falls back to the URI string of the record.
            if ((str = d.getContentPath()) == null
            || str.equals("")) {
               Uri uri2 = d.getUri();
               if (uri2 != null) str = uri2.getUri();
            }
            // the content was bought by user in some previous session
            if (str != null) {
               // install menu
               cmt.showCommand(MainCommands.APPLICATION_ACTION);
            } else {
               // check if it an image or a sound file
               Vector items = d.getItemList();
               if (items != null) {
                  // More than one item gets the item command. With one or zero items, the first
                  // content path is examined instead.
                  if (items.size() > 1) {
                     cmt.showCommand(MainCommands.ITEM_ACTION);
                  } else {
                     str = d.getFirstContentPath();
                     if (str != null) {
                        MimeValidator.init();
                        // Paths that fail MimeValidator add no command.
                        if (MimeValidator.isValid(str)) {
                           if (!d.hasContentId()) {
                              AppDescriptor item =
                                 (AppDescriptor)items.elementAt(0);
                              byte mediaType;
                              int label = 0;
                              RequestFactory f2 = new RequestFactory(null);
                              // When the MIME type classifies as 18 or 10, the file name decides
                              // the type instead.
                              if (((int)(mediaType = f2.classify(d.getContentMime(item)))) == 18
                              || ((int)(mediaType)) == 10) {
                                 mediaType = f2.resolve(d.getFileName(item));
                              }

                              // Types 6, 4, 5 and 21 show the media command, 9 shows nothing, and
                              // any other type shows the image command.
                              if ((((int)(mediaType)) == 6)
                              || (((int)(mediaType)) == 4)
                              || (((int)(mediaType)) == 5)
                              || (((int)(mediaType)) == 21)) {
                                 cmt.showCommand(MainCommands.MEDIA_ACTION);
                              } else if (!(((int)(mediaType)) == 9)) {
                                 cmt.showCommand(MainCommands.IMAGE_ACTION);
                              }
                           } else {
                              // With a content id, the application command appears only if that
                              // suite is active.
                              if (SuiteInfo.isSuiteActive(d.getContentId())) {
                                 cmt.showCommand(MainCommands.APPLICATION_ACTION);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }


   // Persistable

   public short getTypeCode()
   {
      return 0;
   }

   public void readFrom(InputStream in) throws IOException
   {
      // The superclass reads from the raw stream before the DataInputStream wrapper is created,
      // matching the order in writeTo.
      super.readFrom(in);
      DataInputStream dis = new DataInputStream(in);
      defaultValue = (Uri)ObjectCodec.readObject(dis);
      maxValue = (Uri)ObjectCodec.readObject(dis);
      minValue = (Uri)ObjectCodec.readObject(dis);
      variants = (Vector)ObjectCodec.readObject(dis);
   }

   public void writeTo(OutputStream out) throws IOException
   {
      super.writeTo(out);
      DataOutputStream dos = new DataOutputStream(out);
      ObjectCodec.writeObject(defaultValue, dos);
      ObjectCodec.writeObject(maxValue, dos);
      ObjectCodec.writeObject(minValue, dos);
      ObjectCodec.writeObject(variants, dos);
   }
}
