/*
 * Describes one purchase option: a price, a URI, an access key and a list of payment methods,
 * keyed by the id and namespace from IdentifiedEntity. Setters check their input,
 * findPaymentMethod searches the list by payment id, and readFrom and writeTo store the fields
 * after the superclass data through ObjectCodec in one order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
* One purchase option with its price, uri and payment methods
*/
public final class PurchaseOption extends IdentifiedEntity
implements Persistable
{
   private String uri;
   private String price;
   private ItemKey accessInfo;
   /**
    * Stays null until the first addPaymentMethod, so getPaymentMethods can return null.
    */
   private Vector paymentMethods;

   public PurchaseOption(String idKey, String namespace)
   {
      super(idKey, namespace);
   }

   /**
    * Placeholder name and namespace for an instance filled in by readFrom.
    */
   private PurchaseOption()
   {
      super(" ", " ");
   }

   public final void setPrice(String price)
   {
      if (price == null) {
         throw new IllegalArgumentException("Price can't be null.");
      }
      this.price = price;
   }

   public final void setUri(String uri)
   {
      // Both null and the empty string are rejected.
      if (uri == null || uri.equals("")) {
         throw new IllegalArgumentException("Illegal uri for PurchaseOption");
      }
      this.uri = uri;
   }

   public final void addPaymentMethod(PaymentMethod paymentMethod)
   {
      if (paymentMethod == null) {
         throw new IllegalArgumentException("PaymentMethod can't be null");
      }
      if (this.paymentMethods == null) {
         this.paymentMethods = new Vector();
      }
      this.paymentMethods.addElement(paymentMethod);
   }

   public final void setAccessInfo(ItemKey id)
   {
      // Unlike the other setters, this accepts null.
      this.accessInfo = id;
   }

   public final String getPrice()
   {
      return this.price;
   }

   public final String getUri()
   {
      return this.uri;
   }

   public final Vector getPaymentMethods()
   {
      return this.paymentMethods;
   }

   public final PaymentMethod findPaymentMethod(String id)
   {
      if (this.paymentMethods != null) {
         Enumeration en = this.paymentMethods.elements();
         while (en.hasMoreElements()) {
            PaymentMethod pm = (PaymentMethod)en.nextElement();
            // The first method with an equal payment id wins. Null comes back when none matches or
            // no methods were added.
            if (pm.getPaymentId().equals(id)) {
               return pm;
            }
         }
      }
      return null;
   }

   public final ItemKey getAccessInfo()
   {
      return this.accessInfo;
   }

   // Persistable

   public final short getTypeCode()
   {
      // 4101 identifies this type among Persistable codes.
      return 4101;
   }

   public final void readFrom(InputStream in) throws IOException
   {
      DataInputStream dis = new DataInputStream(in);
      super.readFrom(dis);
      Object o;
      // The order is price, payment methods, URI, access info. A null read keeps the current
      // price, methods or access info, but the URI is always replaced.
      if ((o = ObjectCodec.readObject(dis)) != null) {
         this.price = (String)o;
      }
      if ((o = ObjectCodec.readObject(dis)) != null) {
         this.paymentMethods = (Vector)o;
      }
      this.uri = (String)ObjectCodec.readObject(dis);
      if ((o = ObjectCodec.readObject(dis)) != null) {
         this.accessInfo = (ItemKey)o;
      }
   }

   public final void writeTo(OutputStream out) throws IOException
   {
      DataOutputStream dos = new DataOutputStream(out);
      super.writeTo(dos);
      ObjectCodec.writeObject(this.price, dos);
      ObjectCodec.writeObject(this.paymentMethods, dos);
      ObjectCodec.writeObject(this.uri, dos);
      ObjectCodec.writeObject(this.accessInfo, dos);
   }
}
