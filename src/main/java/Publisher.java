import java.io.IOException;
import java.util.Hashtable;

/**
 * The <code>Publisher</code> class implements an element data structure.
 */
public final class Publisher implements EventSource, ResultListener, Persistable2 {
    
    private String id = null;
    
    private String publication = null;
    
    /**
     * Returns publication.
     * 
     * @return publication.
     */
    public String getPublication() {
        return publication;
    }
    
    /**
     * Returns id.
     * 
     * @return id.
     */
    public String getId() {
        return id;
    }
    
    /**
     * Sets publication.
     * 
     * @param publication the publication.
     */
    public void setPublication(final String publication) {
        this.publication = publication;
    }
    
    /**
     * Sets id.
     * 
     * @param id the id.
     */
    public void setId(final String id) {
        this.id = id;
    }
    
    /**
     * Writes element event on the given document writer.
     * 
     * @param writer the document writer.
     */
    public void onResult(final XmlWriter writer) {
        // Initialize tag attributes
        Hashtable attributes = new Hashtable();
        attributes.put("id", id);
        // The publication attribute is left out when it is null or empty; id is always put in.
        if (publication != null && publication.length() > 0) {
            attributes.put("publication", publication);
        }
        
        // "publisher" element
        writer.openTag("publisher", attributes, true);
    }
    
    /**
     * Returns the type that identifies a persistable.
     * 
     * @return the type code.
     */
    public int getType() {
        // This code is written first by writeFields and identifies a Publisher when reading.
        return 7;
    }
    
    /**
     * Reads the contents of an object into the fields of this object.
     * 
     * @throws IOException if the contents cannot be read due to I/O errors.
     */
    public void readFields(final DataReader ds) throws IOException {
        publication = ds.readString();
        id = ds.readString();
    }
    
    /**
     * Outputs the contents of this object to a writable data stream.
     * 
     * @throws IOException if the contents cannot be written due to I/O errors.
     */
    public void writeFields(final DataWriter dos) throws IOException {
        // The type code is written ahead of the fields, but readFields does not read it back, so
        // the caller has to consume it before calling readFields.
        dos.writeInt(getType());
        // Field order has to match readFields: publication first, then id.
        dos.writeString(publication);
        dos.writeString(id);
    }
    
}
