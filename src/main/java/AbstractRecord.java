import java.io.IOException;

/**
 * Base class for analytics records which are written with their type code.
 */
public abstract class AbstractRecord implements Persistable2, CacheListener {
  
  /**
   * Writes stored Analytics data object to the stream.
   * @param out
   *          stream to write to
   * @throws IOException
   *           in the case data cannot be written into stream
   */
  public void writeFields(final DataWriter out) throws IOException {
    // Every record starts with its type code; subclasses call this first and then write their own
    // fields.
    out.writeInt(getType());
  }
  
  /**
   * Reads Analytics data from storage.
   * @param in
   *          stream with data to read
   * @throws IOException
   *           in the case data cannot be read
   */
  public void readFields(final DataReader in) throws IOException {
  }
  
}
