/*
 * Placement holds one string that is written as a placement XML element. When persisted, it writes
 * its type code 9 before the string, and readFields reads only the string back.
 */
import java.io.IOException;

public final class Placement implements ResultListener, ResultHandler, Persistable2 {
  private String value;

  public final void onResult(XmlWriter writer) {
    writer.writeTextElement("placement", value);
  }

  public final int getType() {
    return 9;
  }

  public final void readFields(DataReader reader) throws IOException {
    value = reader.readString();
  }

  public final void writeFields(DataWriter writer) throws IOException {
    writer.writeInt(getType());
    writer.writeString(value);
  }
}
