import java.io.IOException;

/**
 * Analytics record holding a geographic location.
 */
public final class LocationRecord extends AbstractRecord implements Persistable2, ActionHost {
  
  /**
   * The recorded coordinates.
   */
  private DoublePoint point;
  
  /**
   * Constructs an empty record to be filled by deserialization.
   */
  public LocationRecord() {
    
  }
  
  /**
   * Constructs a record for the given coordinates.
   * @param lat latitude value
   * @param lon longitude value
   */
  public LocationRecord(final double lat, final double lon) {
    point = new DoublePoint(lat, lon);
  }

  /**
   * Returns this object predefined type identifier.
   * @return type id
   */
  public final int getType() {
    // Type code written first by writeFields and used to pick this class when reading.
    return 16;
  }

  /**
   * Writes stored Analytics data object to the stream.
   * @param out
   *          stream to write to
   * @throws IOException
   *           in the case data cannot be written into stream
   */
  public final void writeFields(final DataWriter out) throws IOException {
    // The type code goes first and the point follows.
    super.writeFields(out);
    // Throws if the record was built with the empty constructor and never read.
    point.writeFields(out);
  }
  
  /**
   * Reads Analytics data from storage.
   * @param in
   *          stream with data to read
   * @throws IOException
   *           in the case data cannot be read
   */
  public final void readFields(final DataReader in) throws IOException {
    super.readFields(in);
    // The point is read as a self-describing element, so its own type code is read too.
    point = (DoublePoint) ElementFactory.create(in);
  }
  
}
