import java.io.IOException;
import java.util.Hashtable;

/**
 * Analytics record of an ad impression together with an error code and
 * description.
 */
public final class AdImpression2 implements NamedItem, Persistable2 {
  
  /** ID of ad */
  private String adId;
  
  /** ID of creative in the container */
  private String creativeId;
  
  /** name of ad */
  private String source;
  
  /** error code of ad */
  private int errorCode;
  
  /** error description for ad */
  private String description;
  
  /**
   * Creates a record with the given values.
   * 
   * @param adId
   *           ad id
   * @param creativeId
   *          id of the ad creative
   * @param source
   *          name of ad
   * @param errorCode
   *          error code
   * @param description
   *          error description
   */
  public AdImpression2(final String adId, final String creativeId, final String source, final int errorCode, final String description) {
    
    this.adId = adId;
    this.creativeId = creativeId;
    this.errorCode = errorCode;
    this.description = description;
    this.source = source;
    
  }
  
  /**
   * Creates an empty record to be filled by deserialization.
   */
  public AdImpression2() {
    
  }
  
  public final void onResult(final XmlWriter writer) {
    
    Hashtable attrs = new Hashtable();
    
    // The + "" turns a null id into the text "null" instead of failing.
    attrs.put("id", adId + "");
    attrs.put("creative-id", creativeId + "");

    writer.openTag("ad-imp", attrs, false);
    
    attrs = new Hashtable();
    
    attrs.put("code", errorCode + "");
    // The error tag is written closed and nested inside ad-imp.
    attrs.put("desc", description + "");
    
    writer.openTag("error", attrs, true);
    
    writer.closeTag("ad-imp");
  }
  
  /**
   * Reads Analytics data from storage.
   * @param dataIn
   *          stream with data to read
   * @throws IOException
   *           in the case data cannot be read
   */
  public final void readFields(final DataReader dataIn) throws IOException { 
    // Reads the fields in the order writeFields writes them, after the type code.
    this.adId = dataIn.readString();
    this.creativeId = dataIn.readString();
    this.source = dataIn.readString();
    this.errorCode = dataIn.readInt();
    this.description = dataIn.readString();
  }

  /**
   * Writes stored Analytics data object to the stream.
   * @param out
   *          stream to write to
   * @throws IOException
   *           in the case data cannot be written into stream
   */
  public final void writeFields(final DataWriter out) throws IOException {
    // The type code is written first, so the reader can pick this class.
    out.writeInt(getType());
    out.writeString(adId);
    out.writeString(creativeId);
    out.writeString(source);
    out.writeInt(errorCode);
    out.writeString(description);
  }

  public final int getType() {
    return 22;
  }

  public final String getLabel() {
    return this.source;
  }

}
