/*
 * Holds an ordered list of channel names and writes it as nested XML channel tags, saves and
 * restores it through DataWriter and DataReader, and prints it for debugging. The XML and binary
 * forms both keep the insertion order.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChannelNameList
implements ResultListener, Marker, Persistable2
{
   private Vector names = new Vector();

   public final void addName(String s)
   {
      names.addElement(s);
   }

   public final String getName(int i)
   {
      return (String)names.elementAt(i);
   }

   public final int size()
   {
      return names.size();
   }

   // ResultListener

   public final void onResult(XmlWriter w)
   {
      // indent counts the names already opened. For names a, b, c it is 2 when c is reached, so
      // the two outer tags get closed. An empty list writes nothing.
      int indent = 0;
      for (Enumeration en = names.elements(); en.hasMoreElements(); indent++) {
         String name = (String)en.nextElement();
         Hashtable attrs = new Hashtable();
         attrs.put("name", name);
         // The flag is true only for the last name, whose tag is not closed here.
         w.openTag("channel", attrs, !en.hasMoreElements());
         if (!en.hasMoreElements()) {
            // close the tags of the enclosing channels
            while (indent != 0) {
               w.closeTag("channel");
               indent--;
            }
         }
      }
   }

   public final int getType()
   {
      return 8;
   }

   // Persistable2

   public final void readFields(DataReader in) throws IOException
   {
      int n;
      // A count of zero or less reads nothing. Names read are appended to any already held.
      if((n = in.readInt()) > 0){
         for(int i=0;i<n;i++){
            String str = in.readString();
            names.addElement(str);
         }
      }
   }

   public final void writeFields(DataWriter out) throws IOException
   {
      Enumeration n = this.names.elements();
      // The leading 8 equals getType(). readFields starts at the count, so this value must be
      // consumed before it runs.
      out.writeInt(8);
      out.writeInt(this.names.size());
      while(n.hasMoreElements()){
         String str = (String)(n.nextElement());
         out.writeString(str);
      }
   }

   // Object

   public final String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append(getClass().getName());
      buf.append("Names: ");
      final int size = this.names.size();
      for (int i = 0; i < size; i++) {
         if (i > 0) {
            buf.append("/");
         }
         buf.append(names.elementAt(i));
      }
      return buf.toString();
   }
}
