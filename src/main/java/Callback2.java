/*
 * Holds one purchase or download record: the keys of the purchased item, its variant, purchase
 * option and subscription, content paths and MIME types filed per app descriptor, plus payment,
 * label, vendor, category, URI and status fields. The item list and access key are not stored
 * here; they are looked up each time by loading the variant's default option from
 * StoreRegistry.getCiStore() as a ContentInfo. writeTo and readFrom move every field through
 * ObjectCodec in one fixed order behind a format number: 2 is written, and 1 or 2 is accepted on
 * read. Equality and hashing use only the primary key, which is the entity key or, failing that,
 * the subscription key.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Callback2 extends IdentifiedEntity {
    private ItemKey entityRef;
    /**
     * Stays -1 until setState is called; it is written and read as an Integer.
     */
    private int state = -1;
    private boolean consumed = false;
    private String paymentMethod = "";
    private String description = "";
    private Variant variant;
    private ItemKey purchaseOptionRef;
    private Date purchaseDate;
    private ItemKey subscriptionRef;
    private boolean verified = false;
    /**
     * Keyed by AppDescriptor.toString(), or by "" when putContentPath is given a null descriptor;
     * contentMimes below uses the same keys.
     */
    private Hashtable contentPaths = new Hashtable();
    private Hashtable contentMimes = new Hashtable();
    private String contentId;
    private String productId;
    private String label;
    private String vendor;
    private String category;
    /**
     * A single path kept apart from the per-descriptor maps; both setContentPath and setLocation
     * write it, but only setContentPath rejects null.
     */
    private String contentPath;
    private Uri uri;

    public Callback2() {
        // The superclass gets single-space id and description strings, so a record made this way
        // has no real id until readFrom fills it in.
        super(" ", " ");
    }

    public Callback2(String id, String desc) {
        super(id, desc);
    }

    /**
     * getItemList runs twice here, and each run loads the default option from the store again.
     */
    public final boolean hasItems() {
        return this.getItemList() != null && this.getItemList().size() > 0;
    }

    public final Vector getItemList() {
        ContentInfo info = this.resolveEntity();
        return info != null ? info.getItems() : null;
    }

    /**
     * The variant must already be set, because it is dereferenced without a check. Returns null
     * when the variant has no default option or the store has nothing under that key; otherwise it
     * casts the loaded object to ContentInfo.
     */
    private ContentInfo resolveEntity() {
        ItemKey defaultOption = this.variant.getDefaultOption();
        if (defaultOption != null) {
            Persistable ent = StoreRegistry.getCiStore().load(defaultOption);
            if (ent != null) {
                return (ContentInfo)ent;
            }
        }
        return null;
    }

    public final void setContentPath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Uri content path can't be null");
        }
        this.contentPath = path;
    }

    /** The download's location (its rights key); null when it has none. */
    public final void setLocation(String path) { this.contentPath = path; }
    public final void setProductId(String pid) { this.productId = pid; }
    public final String getContentPath() { return this.contentPath; }

    public final boolean hasContentId() {
        return this.contentId != null;
    }

    public final ItemKey getEntityRef() {
        ContentInfo info = this.resolveEntity();
        return info != null ? info.getAccessInfo() : null;
    }

    public final boolean isConfirmed() {
        return this.verified;
    }

    /**
     * Returns only the part after the last separator. A '/' is looked for first, so "a/b/c.jar"
     * gives "c.jar", while "C:\x\y.jad" falls through to the backslash search and gives "y.jad". A
     * path with no separator comes back whole, since lastIndexOf returns -1 and substring(0) is
     * the full string. With no path stored for the descriptor, the result is "".
     */
    public final String getFileName(AppDescriptor appInfo) {
        if (this.contentPaths != null) {
            if (appInfo == null) {
                throw new IllegalArgumentException("FileInfo can't be null");
            }

            String rawPath = (String)this.contentPaths.get(appInfo.toString());
            if (rawPath != null) {
                if (rawPath.indexOf("/") != -1) {
                    int idx = rawPath.lastIndexOf('/');
                    return rawPath.substring(idx + 1);
                }
                int idx = rawPath.lastIndexOf('\\');
                return rawPath.substring(idx + 1);
            }
        }
        return "";
    }

    public final String getContentId() { return this.contentId; }

    /**
     * Unlike getFileName, this returns null rather than "" when the map holds nothing for the
     * descriptor's string.
     */
    public final String getContentMime(AppDescriptor appInfo) {
        if (this.contentMimes != null) {
            if (appInfo == null) {
                throw new IllegalArgumentException("FileInfo can't be null");
            }
            return (String)this.contentMimes.get(appInfo.toString());
        }
        return "";
    }

    public final void markConsumed(boolean val) { this.consumed = true; }
    public final void setState(int s) { this.state = s; }
    public final void setDescription(String d) { this.description = d; }
    public final void setContentId(String id) { this.contentId = id; }

    public final void setEntityRef(ItemKey ref) {
        if (ref == null) {
            throw new IllegalArgumentException("DownloadInfoContainer : setEntityRef :ref<null>");
        }
        this.entityRef = ref;
    }

    public final void setVerified(boolean val) { this.verified = true; }

    public final void setVariant(Variant ent) {
        if (ent == null) {
            throw new IllegalArgumentException("DownloadInfoContainer : setEntityVariant : variant<null>");
        }
        this.variant = ent;
    }

    public final void setPurchaseOptionRef(ItemKey ref) {
        if (ref == null) {
            throw new IllegalArgumentException("DownloadInfoContainer : setPurchaseOptionRef : purchOptRef<null>");
        }
        this.purchaseOptionRef = ref;
    }

    public final void setPaymentMethod(String method) {
        if (method == null) {
            throw new IllegalArgumentException("PaymentMethod name can't be null in DownloadInfoContainer");
        }
        this.paymentMethod = method;
    }

    public final void setPurchaseDate(Date d) { this.purchaseDate = d; }

    /**
     * A second call with the same descriptor string replaces the earlier path.
     */
    public final void putContentPath(AppDescriptor appInfo, String path) {
        if (path == null) {
            throw new IllegalArgumentException("DownloadInfoContainer:setContentPath:path<null>");
        }
        String key = "";
        if (appInfo != null) {
            key = appInfo.toString();
        }
        this.contentPaths.put(key, path);
    }

    public final void putContentMime(AppDescriptor appInfo, String mime) {
        if (mime == null) {
            throw new IllegalArgumentException("DownloadInfoContainer:setContentMime:mime<null>");
        }
        String key = "";
        if (appInfo != null) {
            key = appInfo.toString();
        }
        this.contentMimes.put(key, mime);
    }

    public final void setSubscriptionRef(ItemKey ref) {
        if (ref == null) {
            throw new IllegalArgumentException("DownloadInfoContainer : setSubscriptionRef : sub<null>");
        }
        this.subscriptionRef = ref;
    }

    public final void setLabel(String l) { this.label = l; }
    public final void setCategory(String c) { this.category = c; }
    public final void setVendor(String v) { this.vendor = v; }

    public final void setUri(Uri u) {
        if (u == null) {
            throw new IllegalArgumentException("Illegal uri address.");
        }
        this.uri = u;
    }

    public final String getProductId() { return this.productId; }
    /**
     * Both equals and hashCode depend on this, so the entity key or the subscription key must be
     * set before a record is compared or put in a hashed collection.
     */
    public final ItemKey getPrimaryRef() { return this.entityRef != null ? this.entityRef : this.subscriptionRef; }
    /** The key the purchase is cached and logged under: the purchased item's or subscription's key. */
    public final ItemKey getKey() { return getPrimaryRef(); }
    public final Variant getVariant() { return this.variant; }
    public final ItemKey getPurchaseOptionRef() { return this.purchaseOptionRef; }
    public final ItemKey getSubscriptionRef() { return this.subscriptionRef; }
    public final String getPaymentMethod() { return this.paymentMethod; }
    public final String getDescription() { return this.description; }
    public final Date getPurchaseDate() { return this.purchaseDate; }
    public final int getState() { return this.state; }

    /**
     * Hashtable.get throws NullPointerException on a null key, so the key must not be null.
     */
    public final String getContentPathFor(String key) {
        String localContentPath = null;
        if (this.contentPaths != null) {
            localContentPath = (String)this.contentPaths.get(key);
        }
        return localContentPath;
    }

    public final Hashtable getContentPaths() { return this.contentPaths; }

    /**
     * Goes through the default option's items in order and returns the path stored for the first
     * item that has one. Failing that, it returns whatever value the map's enumeration yields
     * first, and Hashtable gives no order for that. The result is null when no variant is set or
     * the map is empty.
     */
    public final String getFirstContentPath() {
        if (this.variant != null) {
            EntryRegistry store = StoreRegistry.getCiStore();
            ItemKey ref = this.variant.getDefaultOption();
            Persistable item = store.load(ref);
            if (item != null) {
                Vector items = ((ContentInfo)item).getItems();
                if (items != null && items.size() > 0) {
                    for (int i = 0; i < items.size(); ++i) {
                        String currentPath = this.getContentPathFor(((AppDescriptor)items.elementAt(i)).toString());
                        if (currentPath != null) {
                            return currentPath;
                        }
                    }
                }
            }
            // fall back to any stored path
            if (this.contentPaths != null) {
                Enumeration paths = this.contentPaths.elements();
                if (paths.hasMoreElements()) {
                    return (String)paths.nextElement();
                }
            }
        }
        return null;
    }

    public final String getVendor() { return this.vendor; }
    public final String getCategory() { return this.category; }
    public final Uri getUri() { return this.uri; }
    public final String getLabel() { return this.label; }
    public final boolean isConsumed() { return this.consumed; }
    public final short getTypeCode() { return 4103; }

    /**
     * readFrom reads the same values in exactly this order after the superclass data, so moving,
     * removing or inserting a write breaks reading of existing records. Primitives are boxed so
     * that ObjectCodec can write them.
     */
    public final void writeTo(OutputStream op) throws IOException {
        super.writeTo(op);
        DataOutputStream doutput = new DataOutputStream(op);
        // Format number. readFrom reads the trailing verified flag only when this value is 2.
        ObjectCodec.writeObject(new Integer(2), doutput);
        ObjectCodec.writeObject(this.entityRef, doutput);
        ObjectCodec.writeObject(new Integer(this.state), doutput);
        ObjectCodec.writeObject(new Boolean(this.consumed), doutput);
        ObjectCodec.writeObject(this.paymentMethod, doutput);
        ObjectCodec.writeObject(this.variant, doutput);
        ObjectCodec.writeObject(this.purchaseOptionRef, doutput);
        ObjectCodec.writeObject(this.contentPaths, doutput);
        ObjectCodec.writeObject(this.purchaseDate, doutput);
        ObjectCodec.writeObject(this.subscriptionRef, doutput);
        ObjectCodec.writeObject(this.description, doutput);
        ObjectCodec.writeObject(this.contentId, doutput);
        ObjectCodec.writeObject(this.contentMimes, doutput);
        ObjectCodec.writeObject(this.label, doutput);
        ObjectCodec.writeObject(this.vendor, doutput);
        ObjectCodec.writeObject(this.category, doutput);
        ObjectCodec.writeObject(this.contentPath, doutput);
        ObjectCodec.writeObject(this.uri, doutput);
        ObjectCodec.writeObject(this.productId, doutput);
        ObjectCodec.writeObject(new Boolean(this.verified), doutput);
    }

    public final void readFrom(InputStream ip) throws IOException {
        super.readFrom(ip);
        DataInputStream dip = new DataInputStream(ip);
        Object obj = null;
        int versionNum = 0;
        
        // A failure while reading or unboxing the format number is reported with the same
        // IOException as an unsupported format number.
        try {
            obj = ObjectCodec.readObject(dip);
            versionNum = (Integer)obj;
        } catch (Exception e) {
            throw new IOException("Invalid purchase history format");
        }

        if (versionNum != 1 && versionNum != 2) {
            throw new IOException("Invalid purchase history format");
        }

        Object temp;
        // For the fields read under a null check, a stored null leaves the current value in place,
        // so description stays "" and the maps stay the empty Hashtables made at construction.
        // state and consumed are unboxed directly, so a null stored there raises
        // NullPointerException rather than IOException.
        if ((temp = ObjectCodec.readObject(dip)) != null) this.entityRef = (ItemKey)temp;
        this.state = (Integer)ObjectCodec.readObject(dip);
        this.consumed = (Boolean)ObjectCodec.readObject(dip);
        this.paymentMethod = (String)ObjectCodec.readObject(dip);
        if ((temp = ObjectCodec.readObject(dip)) != null) this.variant = (Variant)temp;
        if ((temp = ObjectCodec.readObject(dip)) != null) this.purchaseOptionRef = (ItemKey)temp;
        if ((temp = ObjectCodec.readObject(dip)) != null) this.contentPaths = (Hashtable)temp;
        if ((temp = ObjectCodec.readObject(dip)) != null) this.purchaseDate = (Date)temp;
        if ((temp = ObjectCodec.readObject(dip)) != null) this.subscriptionRef = (ItemKey)temp;
        if ((temp = ObjectCodec.readObject(dip)) != null) this.description = (String)temp;
        if ((temp = ObjectCodec.readObject(dip)) != null) this.contentId = (String)temp;
        if ((temp = ObjectCodec.readObject(dip)) != null) this.contentMimes = (Hashtable)temp;

        // From here on, values are assigned as read, so a stored null becomes null in the field.
        this.label = (String)ObjectCodec.readObject(dip);
        this.vendor = (String)ObjectCodec.readObject(dip);
        this.category = (String)ObjectCodec.readObject(dip);
        this.contentPath = (String)ObjectCodec.readObject(dip);
        this.uri = (Uri)ObjectCodec.readObject(dip);
        this.productId = (String)ObjectCodec.readObject(dip);
        // format version 2 appends the verified flag
        if (versionNum == 2) {
            this.verified = (Boolean)ObjectCodec.readObject(dip);
        }
    }

    /**
     * Any non-null argument is cast to Callback2, and two records are equal when their primary
     * keys are equal, matching hashCode.
     */
    public final boolean equals(Object o) {
        if (o == null) return false;
        return ((Callback2)o).getPrimaryRef().equals(this.getPrimaryRef());
    }

    public final int hashCode() {
        return this.getPrimaryRef().hashCode();
    }
}
