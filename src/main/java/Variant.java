import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Describes a product variant with a name, an optional description and a set
 * of purchase options.
 */
public class Variant implements Persistable {
  /** Variant id. */
  private String id;

  /** common name of this variant */
  private String name;

  /** optional description of the variant */
  private String description;

  /** default purchase option */
  private ItemKey defaultOption;

  /** set of possible purchase options */
  private Vector options;

  /**
   * Constructs new variant.
   * 
   * @param id
   *          unique id of the variant
   * @param name
   *          common name of the variant
   */
  public Variant(String id, String name) {
    // An id or name that is null or empty is rejected, so both always hold text after
    // construction.
    if (id == null || id.length() == 0 || name == null || name.length() == 0) {
      throw new IllegalArgumentException("Variant(" + id + ", " + name + ")");
    }
    this.id = id;
    this.name = name;
    // No default option and an empty option list until options are added.
    defaultOption = null;
    options = new Vector();
  }

  /**
   * Sets new description for the variant.
   * 
   * @param description
   *          variant description to set
   */
  public final void setDescription(final String description) {
    this.description = description;
  }

  /**
   * Sets one of the variant's options as default one.
   * 
   * @param option
   *          purchase option to set default
   */
  public final void setDefaultOption(final ItemKey option) {
    // The value is not checked against the options list, and null is accepted.
    defaultOption = option;
  }

  /**
   * Adds a purchase option to the variant. An option already present is not
   * added again.
   * 
   * @param option
   *          purchase option to add
   */
  public final void addOption(final ItemKey option) {
    if (option == null) {
      throw new IllegalArgumentException("addPurchaseOption(null)");
    }
    // Duplicates are found with contains, which compares by equals.
    if (!options.contains(option)) {
      options.addElement(option);
    }
  }

  /**
   * Returns the id of this variant.
   * 
   * @return the id of this variant
   */
  public final String getId() {
    return id;
  }

  /**
   * Returns common name of this variant.
   * 
   * @return variant name
   */
  public final String getName() {
    return name;
  }

  /**
   * Gets default variant's purchase option.
   * 
   * @return default purchase option
   */
  public final ItemKey getDefaultOption() {
    return defaultOption;
  }

  /**
   * Gets available variant's purchase options.
   * 
   * @return list of available purchase options
   */
  public final Vector getOptions() {
    // Returns the live list, so changes made by the caller change this variant.
    return options;
  }

  /**
   * Returns the type id of the object for serialization.
   * 
   * @return type id of a variant
   */
  public final short getTypeCode() {
    // Serialization type id; it must stay unique among persisted types and stay the same across
    // releases, or stored data cannot be read back.
    return 5;
  }

  /**
   * Construct this object state from the serialized data.
   * 
   * @param in
   *          the serialized stream
   * @exception IOException
   *              is thrown if error occurs on stream reading
   */
  public final void readFrom(final InputStream in) throws IOException {
    // Fields are read in the same order writeTo writes them; both methods must change together.
    DataInputStream din = new DataInputStream(in);
    id = (String) ObjectCodec.readObject(din);
    name = (String) ObjectCodec.readObject(din);
    description = (String) ObjectCodec.readObject(din);
    defaultOption = (ItemKey) ObjectCodec.readObject(din);
    // After reading, options can be null if null was written, so the non-null state from the
    // constructor no longer holds.
    options = (Vector) ObjectCodec.readObject(din);

  }

  /**
   * Serialize this object into the given stream.
   * 
   * @param out
   *          the stream for serialization
   * @exception IOException
   *              is thrown if error occurs on stream writing
   */
  public final void writeTo(final OutputStream out) throws IOException {
    DataOutputStream dos = new DataOutputStream(out);
    ObjectCodec.writeObject(id, dos);
    ObjectCodec.writeObject(name, dos);
    ObjectCodec.writeObject(description, dos);
    ObjectCodec.writeObject(defaultOption, dos);
    ObjectCodec.writeObject(options, dos);
  }
}
