/*
 * Holds descriptive data for one application suite (name, vendor, version, timestamps, raw data
 * and its JADFile) as a mutable record filled through setters and read back through getters. Text
 * fields start as empty strings, so readers get "" rather than null until a value is set; homepage
 * has no initializer and stays null. getNotifyUrl reads only the JADFile reference, so it yields
 * null until setJadFile has stored one.
 */
import com.nokia.mid.impl.jms.core.JADFile;

public final class AppDescriptor2 {
    private String name = "";
    private String vendor = "";
    /**
     * Stays -1 until setPriority stores another value; no other method in this class changes it.
     */
    private byte priority = -1;
    private boolean loaded = false;
    private String uri = "";
    private String iconPath = "";
    /**
     * Null until setData; setData and getData pass the array reference through unchanged, so every
     * caller shares one array.
     */
    private byte[] data = null;
    private JADFile jadFile = null;
    private String description = "";
    private String license = "";
    private String copyright = "";
    private String author = "";
    private boolean updated = false;
    private String version = "";
    private boolean checked = false;
    /**
     * created and modified are plain longs with no unit or conversion applied here; both read 0
     * until their setters run.
     */
    private long created;
    private long modified;
    /**
     * Unlike the other text fields, this starts as null, so getHomepage can return null.
     */
    private String homepage;

    public final void setName(String name) {
        this.name = name;
    }

    public final void setUri(String uri) {
        this.uri = uri;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final void setCreated(long created) {
        this.created = created;
    }

    public final void setIconPath(String author) {
        this.author = author;
    }

    public final void setModified(long modified) {
        this.modified = modified;
    }

    public final void setDescription(String iconPath) {
        this.iconPath = iconPath;
    }

    public final void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public final void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public final void setLicense(String description) {
        this.description = description;
    }

    public final void setAuthor(String license) {
        this.license = license;
    }

    public final void setJadFile(JADFile jadFile) {
        this.jadFile = jadFile;
    }

    public final void setPriority(byte priority) {
        this.priority = priority;
    }

    public final void markLoaded(boolean flag) {
        this.loaded = true;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getName() {
        return this.name;
    }

    public final String getLicense() {
        return this.license;
    }

    /**
     * Only raises the flag; nothing in this class clears it afterwards.
     */
    public final void markUpdated() {
        this.updated = true;
    }

    public final void markChecked(boolean flag) {
        this.checked = true;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public final String getCopyright() {
        return this.copyright;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getIconPath() {
        return this.iconPath;
    }

    public final String getHomepage() {
        return this.homepage;
    }

    /**
     * The suite's install-notify address, from its JAD; null without one.
     */
    public final String getNotifyUrl() {
        return this.jadFile == null ? null : this.jadFile.getProperty("MIDlet-Install-Notify");
    }

    public final long getCreated() {
        return this.created;
    }

    public final long getModified() {
        return this.modified;
    }

    public final String getVendor() {
        return this.vendor;
    }

    public final String getUri() {
        return this.uri;
    }

    public final JADFile getJadFile() {
        return this.jadFile;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final boolean isUpdated() {
        return this.updated;
    }

    public final String getVersion() {
        return this.version;
    }

    public final byte getPriority() {
        return this.priority;
    }
}
