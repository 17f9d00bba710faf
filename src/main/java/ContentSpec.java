import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Metadata common to every catalog entity: name, description, icon and the extension fields the
 * server sent. The label is the checksum, so it matches the label of the entity's locator.
 */
public abstract class ContentSpec extends IdentifiedEntity {
    private String name;
    private String description;
    private Uri icon;
    private byte iconType;
    private Hashtable extensions;

    protected ContentSpec(String id, String namespace) {
        super(id, namespace);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getTitle() {
        return name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getDescription() {
        return description;
    }

    public final void setIcon(Uri icon) {
        this.icon = icon;
    }

    public final Uri getIcon() {
        return icon;
    }

    public final void setIconType(byte iconType) {
        this.iconType = iconType;
    }

    public final void setExtensions(Hashtable extensions) {
        this.extensions = extensions;
    }

    /**
     * The extension fields by name, or null when there are none.
     */
    public final Hashtable getAttributes() {
        return extensions;
    }

    private String getExtension(String key) {
        return extensions == null ? null : (String) extensions.get(key);
    }

    public final String getSubtitle() {
        return getExtension("subtitle");
    }

    public final String getSource() {
        return getExtension("source");
    }

    public final String getSourceUrl() {
        return getExtension("sourceUrl");
    }

    public final String getLabel() {
        return getChecksum();
    }

    public final ItemKey getKey() {
        return toLocator();
    }

    /**
     * The icon at its own size; with allowRetrieval a missing icon is downloaded and listener is
     * stopped once it has arrived.
     */
    public final CachedResource loadIcon(Stoppable listener, boolean allowRetrieval) {
        return CachedResource.load(icon, -1, -1, listener, allowRetrieval);
    }

    public final CachedResource openResource(Stoppable listener, boolean allowRetrieval) {
        return loadIcon(listener, allowRetrieval);
    }

    public final CachedResource getResource(Stoppable listener, boolean allowRetrieval) {
        return loadIcon(listener, allowRetrieval);
    }

    /**
     * The icon scaled to width x height.
     */
    public final CachedResource loadContent(Stoppable listener, int width, int height, boolean allowRetrieval) {
        return CachedResource.load(icon, width, height, listener, allowRetrieval);
    }

    public final void addCommands(ScreenCommandHandler handler) {
        validate(handler);
    }

    /**
     * Shows the commands that fit this entity; subclasses add theirs.
     */
    public void validate(ScreenCommandHandler handler) {
    }

    public void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        DataInputStream data = new DataInputStream(in);
        name = (String) ObjectCodec.readObject(data);
        description = (String) ObjectCodec.readObject(data);
        icon = (Uri) ObjectCodec.readObject(data);
        iconType = data.readByte();
        extensions = (Hashtable) ObjectCodec.readObject(data);
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        DataOutputStream data = new DataOutputStream(out);
        ObjectCodec.writeObject(name, data);
        ObjectCodec.writeObject(description, data);
        ObjectCodec.writeObject(icon, data);
        data.writeByte(iconType);
        ObjectCodec.writeObject(extensions, data);
    }
}
