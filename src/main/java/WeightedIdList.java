/*
 * Stores a list of string ids together with a weight kept through the inherited volume setting,
 * and serializes both. writeFields writes the base fields, then the id count and each id, and
 * readFields reads them back in that order.
 */
import java.io.IOException;
import java.util.Vector;

public final class WeightedIdList extends GainControl {
  private String[] ids;

  public WeightedIdList() {
    this.ids = new String[0];
  }

  public WeightedIdList(Vector idList, float weight) {
    this.ids = new String[idList.size()];

    for(int i = 0; i < idList.size(); ++i) {
      // Each element must be a String; any other type throws ClassCastException.
      this.ids[i] = (String)idList.elementAt(i);
    }

    this.setVolume(weight);
  }

  public final boolean containsId(String id) {
    for(int i = 0; i < this.ids.length; ++i) {
      if(this.ids[i].equals(id)) {
        return true;
      }
    }

    return false;
  }

  public final int getType() {
    return 32;
  }

  public final void readFields(DataReader reader) throws IOException {
    super.readFields(reader);
    // A negative count is rejected; ids are collected first and swapped in only after every read
    // succeeds, so a failed read leaves the old ids.
    int length = reader.readInt();
    if(length < 0) {
      throw new IOException("Invalid id count");
    }

    Vector idList = new Vector();

    for(int i = 0; i < length; ++i) {
      idList.addElement(reader.readString());
    }

    String[] readIds = new String[idList.size()];
    idList.copyInto(readIds);
    this.ids = readIds;
  }

  public final void writeFields(DataWriter writer) throws IOException {
    super.writeFields(writer);
    writer.writeInt(this.ids.length);

    for(int i = 0; i < this.ids.length; ++i) {
      writer.writeString(this.ids[i]);
    }

  }

  public final String toString() {
    StringBuffer buffer;
    (buffer = new StringBuffer()).append(this.getClass().getName());
    // Example output: the class name, a "Weight:" line, then "Ids: a, b" for ids a and b.
    buffer.append((new StringBuffer()).append("\nWeight: ").append(this.getVolume()).append("\n").toString());
    buffer.append("Ids: ");

    for(int i = 0; i < this.ids.length; ++i) {
      if(i > 0) {
        buffer.append(", ");
      }

      buffer.append(this.ids[i]);
    }

    return buffer.toString();
  }
}
