/*
 * Records a content item on top of the name and namespace from IdentifiedEntity: a list of
 * AppDescriptor entries, an access key, an installation report URI, a lifetime and a MIME type.
 * Setters reject null where they check for it. readFrom and writeTo encode the fields through
 * ObjectCodec after the superclass fields, in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
* @see ContentSpec
*/
public final class ContentInfo extends IdentifiedEntity
implements Persistable
{
   private ItemKey accessInfo;
   private Vector items;
   private String installationReportUri = "";
   /**
    * Defaults are a lifetime of -1 and empty strings until a value is set or read.
    */
   private long lifetime  = -1;
   private String mimeType  = "";

   /**
    * Placeholder name and namespace. items stays null here until readFrom supplies a list.
    */
   private ContentInfo()
   {
      super(" ", " ");
   }

   public ContentInfo(String name, String namespace)
   {
      super(name, namespace);
      items = new Vector();
   }

   public final void addItem(AppDescriptor item)
   {
      if (item != null) {
         items.addElement(item);
      } else {
         throw new IllegalArgumentException("Can't add null");
      }
   }

   public final void setAccessInfo(ItemKey id)
   {
      if (id == null) {
         throw new IllegalArgumentException("Can't add null");
      }
      this.accessInfo = id;
   }

   public final void setInstallationReportUri(String uri)
   {
      if (uri == null) {
         throw new IllegalArgumentException(
            "Can't add null InstallationReportUri");
      }
      this.installationReportUri = uri;
   }

   public final void setLifetime(long ms)
   {
      this.lifetime = ms;
   }

   public final void setMimeType(String mimeType)
   {
      if (mimeType == null) {
         throw new IllegalArgumentException(
            "Mime type can't set as null for ContentInfo:UriAccessInfo");
      }
      this.mimeType = mimeType;
   }

   public final Vector getItems()
   {
      return items;
   }

   public final long getLifetime()
   {
      return lifetime;
   }

   public final String getInstallationReportUri()
   {
      return installationReportUri;
   }

   public final ItemKey getAccessInfo()
   {
      return accessInfo;
   }

   // Persistable

   public final short getTypeCode()
   {
      // 4097 identifies this type among Persistable codes.
      return 4097;
   }

   public final void readFrom(InputStream in) throws IOException
   {
      DataInputStream dis = new DataInputStream(in);
		super.readFrom(dis);
      // Reads must follow the order of writeTo exactly: report URI, lifetime, items, access info,
      // MIME type.
      Object o = ObjectCodec.readObject(dis);
      installationReportUri = (String)o;

      o = ObjectCodec.readObject(dis);
      // The lifetime is written as a Long object, so a null read here would throw rather than fall
      // back to a default.
      lifetime =  ((Long)o).longValue();

      o = ObjectCodec.readObject(dis);
      // A null items or access value leaves the current field unchanged, while the two strings are
      // assigned even when null.
      if (o != null) {
         items = (Vector)o;
      }

      o = ObjectCodec.readObject(dis);
      if (o != null) {
         this.accessInfo = (ItemKey)o;
      }
      o = ObjectCodec.readObject(dis);
      this.mimeType = (String)o;
   }

   public final void writeTo(OutputStream out) throws IOException
   {
      DataOutputStream dos = new DataOutputStream(out);
      super.writeTo(dos);
      ObjectCodec.writeObject(installationReportUri, dos);
      ObjectCodec.writeObject(new Long(lifetime), dos);
      ObjectCodec.writeObject(items, dos);
      ObjectCodec.writeObject(accessInfo, dos);
      ObjectCodec.writeObject(mimeType, dos);
   }
}
