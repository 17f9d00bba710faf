/*
 * Holds the descriptive fields of an app package (key, file size, jar URL, trust flag, provider,
 * data reference, name, vendor and version) and persists them through ObjectCodec. writeTo emits
 * the nine fields in a fixed order and readFrom reads them back in that same order, so the two
 * methods must change together. Only size and the three text identity fields are checked by their
 * setters.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AppDescriptor implements Persistable {
  private String key = "";
  /**
   * -1 is the initial value and setSize refuses anything below 0, so -1 here can only come from
   * construction or from readFrom.
   */
  private long size = -1L;
  private String jarUrl = "";
  private boolean trusted = true;
  private ItemKey data = null;
  private String provider = "";
  private String name = "";
  private String version = "";
  private String vendor = "";

  public final void setJarUrl(String jarUrl) {
    this.jarUrl = jarUrl;
  }

  public final void setSize(long size) {
    // Zero is accepted; any negative size, including -1, throws IllegalArgumentException and
    // leaves the old size in place.
    if(size > -1L) {
      this.size = size;
    } else {
      throw new IllegalArgumentException("Size of the file can't be under 0");
    }
  }

  public final void setData(ItemKey data) {
    this.data = data;
  }

  public final void setProvider(String provider) {
    this.provider = provider;
  }

  public final void setTrusted(String trustedValue) {
    // Only the exact string "true" yields true: "TRUE" or "1" give false, and a null argument
    // throws NullPointerException.
    this.trusted = trustedValue.equals("true");
  }

  public final void setName(String name) {
    if(name == null) {
      throw new IllegalArgumentException("MIDlet name can\'t be null");
    } else {
      this.name = name;
    }
  }

  public final void setVendor(String vendor) {
    if(vendor == null) {
      throw new IllegalArgumentException("MIDlet vendor can\'t be null");
    } else {
      this.vendor = vendor;
    }
  }

  public final void setVersion(String version) {
    if(version == null) {
      throw new IllegalArgumentException("MIDlet version can\'t be null");
    } else {
      this.version = version;
    }
  }

  public final ItemKey getData() {
    return this.data;
  }

  public final String getKey() {
    return this.key;
  }

  public final void setKey(String key) {
    this.key = key;
  }

  public final String getProvider() {
    return this.provider;
  }

  public final String getName() {
    return this.name;
  }

  public final String getVendor() {
    return this.vendor;
  }

  public final String getJarUrl() {
    return this.jarUrl;
  }

  public final String getVersion() {
    return this.version;
  }

  public final short getTypeCode() {
    return 4099;
  }

  public final void readFrom(InputStream in) throws IOException {
    DataInputStream dataIn = new DataInputStream(in);
    Object value;
    // key, jarUrl, provider and data keep their current values when the stream holds null for
    // them, whereas size and trusted are unboxed directly and must arrive as Long and Boolean.
    if((value = ObjectCodec.readObject(dataIn)) != null)
      this.key = (String)value;
    this.size = ((Long)ObjectCodec.readObject(dataIn)).longValue();
    if((value = ObjectCodec.readObject(dataIn)) != null)
      this.jarUrl = (String)value;
    this.trusted = ((Boolean)ObjectCodec.readObject(dataIn)).booleanValue();
    if((value = ObjectCodec.readObject(dataIn)) != null)
      this.provider = (String)value;
    if((value = ObjectCodec.readObject(dataIn)) != null)
      this.data = (ItemKey)value;
    // name, vendor and version are assigned as read, without the null checks their setters apply.
    this.name = (String)ObjectCodec.readObject(dataIn);
    this.vendor = (String)ObjectCodec.readObject(dataIn);
    this.version = (String)ObjectCodec.readObject(dataIn);
  }

  public final void writeTo(OutputStream out) throws IOException {
    DataOutputStream dataOut = new DataOutputStream(out);
    ObjectCodec.writeObject(this.key, dataOut);
    // Boxed so they travel as Long and Boolean, which readFrom casts back.
    ObjectCodec.writeObject(new Long(this.size), dataOut);
    ObjectCodec.writeObject(this.jarUrl, dataOut);
    ObjectCodec.writeObject(new Boolean(this.trusted), dataOut);
    ObjectCodec.writeObject(this.provider, dataOut);
    ObjectCodec.writeObject(this.data, dataOut);
    ObjectCodec.writeObject(this.name, dataOut);
    ObjectCodec.writeObject(this.vendor, dataOut);
    ObjectCodec.writeObject(this.version, dataOut);
  }

  public final String toString() {
    // The key's hashCode in hex, an underscore, then data; for key "a" (hashCode 97) this gives
    // "61_" followed by the data's string form, or "61_null" when data is null.
    return (new StringBuffer()).append(Integer.toHexString(this.key.hashCode())).append("_").append(this.data).toString();
  }
}
