import java.io.IOException;
import java.util.Hashtable;

/**
 * Text input constraint. A maxLength of -1 means no limit.
 */
public final class TextInputConstraint implements ResultSink, ResultListener, Persistable2 {

  private int maxLength = -1;

  public TextInputConstraint() {
  }

  /**
   * Writes this constraint as a "text" tag, with a max-length attribute when a limit is set.
   * 
   * @param writer
   *          the writer receiving the tag
   */
  public final void onResult(XmlWriter writer) {
    if (maxLength != -1) {
      final Hashtable attributes = new Hashtable();
      // The attribute is the plain decimal, so 20 gives "20".
      attributes.put("max-length", new StringBuffer().append(maxLength).append("").toString());
      writer.openTag("text", attributes, true);
    } else {
      writer.openTag("text", null, true);
    }
  }

  public final int getType() {
    return 6;
  }

  /**
   * Nothing is read. writeFields() writes only type code 6, so maxLength is not persisted.
   */
  public final void readFields(DataReader reader) {
  }

  public final void writeFields(DataWriter writer) throws IOException {
    writer.writeInt(6);
  }

  public final int getMaxLength() {
    // No limit is reported as 0.
    if (maxLength < 0) {
      return 0;
    }
    return maxLength;
  }
}
