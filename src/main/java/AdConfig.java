import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folder metadata: the contact of the folder (phone, e-mail, message) and the skin its pages use.
 */
public final class AdConfig extends ContentSpec {
    private String phoneNumber;
    private String eMail;
    private String message;
    private String skinName;
    private String skinVariant;

    public AdConfig(String id, String namespace) {
        super(id, namespace);
    }

    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public final String getPhone() {
        return phoneNumber;
    }

    public final void setEMail(String eMail) {
        this.eMail = eMail;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    /**
     * The skin is named by its URI, and its variant by the checksum.
     */
    public final void setSkin(String uri, String checksum) {
        this.skinName = uri;
        this.skinVariant = checksum;
    }

    public final String getSkinName() {
        return skinName;
    }

    public final String getSkinVariant() {
        return skinVariant;
    }

    public final String getPrimary() {
        return skinName;
    }

    public final String getSecondary() {
        return skinVariant;
    }

    public final short getTypeCode() {
        return 1;
    }

    public final void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        DataInputStream data = new DataInputStream(in);
        phoneNumber = (String) ObjectCodec.readObject(data);
        eMail = (String) ObjectCodec.readObject(data);
        message = (String) ObjectCodec.readObject(data);
        skinName = (String) ObjectCodec.readObject(data);
        skinVariant = (String) ObjectCodec.readObject(data);
    }

    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        DataOutputStream data = new DataOutputStream(out);
        ObjectCodec.writeObject(phoneNumber, data);
        ObjectCodec.writeObject(eMail, data);
        ObjectCodec.writeObject(message, data);
        ObjectCodec.writeObject(skinName, data);
        ObjectCodec.writeObject(skinVariant, data);
    }
}
