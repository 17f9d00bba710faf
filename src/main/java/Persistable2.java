import java.io.IOException;

/**
 * Utility representing an object that can be serialized to output streams and be deserialized
 * from input streams.
 */
public interface Persistable2 extends Typed {

  /**
   * Writes this data object.
   * 
   * @param out output stream that contents shall be written to
   * @throws java.io.IOException if something went wrong
   */
  void writeFields(DataWriter out) throws IOException;
  
  /**
   * Reads object's content.
   * 
   * @param in input stream where contents shall be read from
   * @throws java.io.IOException if something went wrong
   */
  void readFields(DataReader in) throws IOException;
}
