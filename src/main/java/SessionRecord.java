import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Analytics record describing an application session.
 */
public final class SessionRecord implements NamedItem {
  
  /** 
   * Start time of application activity.
   */
  private IsoDateTime start;
  
  /** 
   * End time of application activity.
   */
  private IsoDateTime end;
  
  /** 
   * Collection whose first item may describe the publisher.
   */
  private Record ad;
  
  /**
   * Creates an object with pre-set attributes.
   * @param start
   *          start time of application activity
   * @param end
   *          end time of application activity
   * @param adpointer
   *          collection whose first item may describe the publisher
   */
  public SessionRecord(final Date start, final Date end, final Record adpointer) {
   
    this.start = new IsoDateTime(start);
    // The end date is clamped against the start date before it is stored.
    Date modified_end = TextUtils.clampDate(start, end);
    this.end = new IsoDateTime(modified_end);
    this.ad = adpointer;
  } 

  /** Creates an object. */
  public SessionRecord() {
  }
  
  public final void onResult(final XmlWriter writer) {
    
    Hashtable attrs = new Hashtable();
    
    writer.openTag("session", null, false);
    
    String TAG_PUBLISHER = "publisher";
    // Assumes ad is an AdCollection; another Record type makes this cast throw.
    Enumeration data = ((AdCollection) ad).getItems();
    
    if (data.hasMoreElements()) {
      ResourceHandler o = (ResourceHandler) data.nextElement();
      // The publisher tag is written only when the first item is a Publisher; other items are
      // ignored.
      if (o instanceof Publisher) {
        Publisher inf = (Publisher) o;
        attrs.put("id", inf.getId());
        attrs.put("publication", inf.getPublication());
        writer.openTag(TAG_PUBLISHER, attrs, true);
      }
    }
   
    writer.writeTextElement("start-time", this.start.toString());    
    // Duration is end minus start, in milliseconds.
    writer.writeTextElement("duration", (this.end.getTimeMillis() 
        - this.start.getTimeMillis()) + "");    
    
    writer.closeTag("session");
  }
  
  /**
   * Reads Analytics data from storage.
   * @param dataIn
   *          stream with data to read
   * @throws IOException
   *           in the case data cannot be read
   */
  public final void readFields(final DataReader dataIn) throws IOException {    
    // Each field is read as a self-describing element; a null result keeps the current value.
    Persistable2 res = ElementFactory.create(dataIn);
    if (res != null) {
      this.start = (IsoDateTime) res;
    }
    
    res = ElementFactory.create(dataIn);
    if (res != null) {
      this.end = (IsoDateTime) res;
    }
    
    res = ElementFactory.create(dataIn);
    if (res != null) {
      this.ad = (AdCollection) res;
    }
  }

  /**
   * Writes stored Analytics data object to the stream.
   * @param out
   *          stream to write to
   * @throws IOException
   *           in the case data cannot be written into stream
   */
  public final void writeFields(final DataWriter out) throws IOException {
    // The write order is type code, start, end, ad collection; readFields must read the fields in
    // this same order.
    out.writeInt(getType());
    this.start.writeFields(out);
    this.end.writeFields(out);
    ((AdCollection) this.ad).writeFields(out);
  }

  public final int getType() {
    return 26;
  }

  public final String getLabel() {
    return null;
  }
  
}
