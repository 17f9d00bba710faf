/*
 * Base class for downloaded content results. It tracks the source URI, a byte size that can grow
 * as data arrives, flags and a completion mark, and leaves handleData to subclasses. Only the size
 * and URI are persisted beyond the superclass fields.
 */
import java.io.IOException;

/**
 * Superclass of all ContentResponses
 */
public abstract class ContentResponse
extends AdImpression implements Persistable2
{
   private int size;
   private String uri;
   private boolean complete;
   private int flags;
   private String text;

   public ContentResponse(String uri, String requestId)
   {
      super(requestId);
      this.uri = uri;
      this.size = 0;
      this.complete = false;
      this.flags = 0;
      this.text = "";

   }

   /**
    * Handles incoming content data
    */
   public abstract void handleData(byte[] buf);

   public final int getSize()
   {
      return size;
   }

   public final void setSize(int size)
   {
      this.size = size;
   }

   public final void increaseSize(int amount)
   {
      // Adds to the running size: with size 100, increaseSize(50) gives 150.
      this.size += amount;
   }

   public final String getUri()
   {
      return uri;
   }

   public final boolean isComplete()
   {
      return complete;
   }

   public final void setComplete(boolean v)
   {
      this.complete = true;
   }

   public final int getFlags()
   {
      return flags;
   }


   public final void setFlags(int flags)
   {
      this.flags = flags;
   }

   public final String getText()
   {
      return this.text;
   }

   // Persistable2

   public void writeFields(DataWriter out) throws IOException
   {
      // Superclass fields come first, then size and URI. readFields must read in the same order.
      super.writeFields(out);
      out.writeInt(this.size);
      // a null uri is written as an empty string
      String s = null;
      if (this.uri == null) {
         s = "";
      } else {
         s = this.uri;
      }
      out.writeString(s);
   }

   public void readFields(DataReader in) throws IOException
   {
      super.readFields(in);
      this.size = in.readInt();
      this.uri = in.readString();
      // Any restored response counts as complete.
      complete = true;
   }
}
