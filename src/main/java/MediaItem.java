import java.io.IOException;

/**
 * Extends SerializableItem and adds the ability to show the user the host
 * of the media url as display name if no description is set.
 */
public final class MediaItem
				extends SerializableItem implements Routable {
    
    protected String mediaUrl;
    
    /**
     * Initiates a MediaItem.
     * 
     * @param name Product id
     * @param mediaUrl Url of the product attached
     * @param description Product description
     * @param type The type
     * @param enabled <code>true</code> if a user shall be able to interact
     *                                  with this product, <code>false</code> otherwise
     */
    public MediaItem(String name, String mediaUrl, String description, 
                    byte type, boolean enabled) {
        super(name, description, type, enabled);
        this.mediaUrl = mediaUrl;
    }

    /**
     * Default constructor, needed for deserialisation.
     */
    public MediaItem() {
    }

    /**
     * For display cases without description the host of the url
     * will be used, otherwise the description.
     * 
     * @return Description or url host if no description exists
     */
    public final String getDisplayName() {
        if (mediaUrl == null) {
            return "Error in URL";
        }
        boolean showUrl = (description == null || description.length() == 0);
        
        String url = null;
       
       if (showUrl) {
           url = TextUtils.extractHost(mediaUrl);
       }
        
        if (url == null) {
            url = "Error in URL";
        }
        
        if (showUrl) {
            return url;
        }
        
        return description;
    }
    
    /**
     *  @return String with the classname, product id,
     *               description, display name and media url.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName() + ": ");
        sb.append("id=" + this.name);
        sb.append(", description=" + ((this.description == null) ? "null" : this.description));
        sb.append(", displayName=" + ((getDisplayName() == null) ? "null" : getDisplayName()));
        sb.append(", mediaURL=" + ((this.mediaUrl == null) ? "null" : this.mediaUrl));
        
        return sb.toString();
    }
    
    /**
     * @see Persistable2
     */
    public final void readFields(DataReader in) throws IOException {
        super.readFields(in);
        mediaUrl = in.readString();
    }
    
    /**
     * @see Persistable2
     */
    public final void writeFields(DataWriter out) throws IOException {
        super.writeFields(out);
        out.writeString(mediaUrl);
    }
    
    public final int getType() { 
        return 14;
    }

}
