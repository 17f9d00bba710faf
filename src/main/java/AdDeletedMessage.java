import java.io.IOException;
import java.util.Hashtable;

/**
 * Analytics record telling the server that a cached ad was removed, with the reason code
 * (2 failed to cache, 3 cache cleared, 4 never cached, others as given to AdCache.deleteAd).
 */
public final class AdDeletedMessage implements NamedItem {

    private String adId;
    private String guid;
    private int code;

    public AdDeletedMessage(String adId, String guid, int code) {
        this.adId = adId;
        this.guid = guid;
        this.code = code;
    }

    public AdDeletedMessage() {
    }

    public final void onResult(XmlWriter writer) {
        Hashtable attrs = new Hashtable();
        attrs.put("id", adId + "");
        attrs.put("code", code + "");
        writer.openTag("ad-deleted", attrs, true);
    }

    public final String getLabel() {
        return guid;
    }

    public final int getType() {
        return 24;
    }

    public final void readFields(DataReader in) throws IOException {
        adId = in.readString();
        guid = in.readString();
        code = in.readInt();
    }

    public final void writeFields(DataWriter out) throws IOException {
        out.writeInt(getType());
        out.writeString(adId);
        out.writeString(guid);
        out.writeInt(code);
    }
}
