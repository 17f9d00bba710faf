/*
 * Holds one payment option: an id, a display name, an integer type, an optional external provider
 * and SMS details kept as a multi-map from key to a Vector of values. Only the id, the name and
 * the type are persisted, through ObjectCodec in a fixed order. The provider and the SMS map stay
 * in memory only.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PaymentMethod implements Persistable {

    // SMS information, each key maps to a vector of values
    private Hashtable smsInfo;

    // represents an option for using external provider
    private ExternalUri provider;

    // id of the PaymentMethod, used to decide which one has been selected
    private String paymentId = "";

    // name of the payment option
    private String paymentName = "";

    // payment type
    private int type = -1;
        
    // Setters
    
    public final void setType(int type) {
        this.type = type;
    }

    public final void setPaymentId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("PaymentMethod id can not be set " +
                                               "to null");
        }
        paymentId = id;
    }

    public final void setPaymentName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name od the PaymentMethod can't be " +
                                               "set as null");
        }
        paymentName = name;
    }

     public final void setProvider(ExternalUri provider) {
        this.provider = provider;
    }

    public final void addSmsInfo(String smsKey, String value) {
        // A null key, a null value or an empty key is rejected, but an empty value is accepted.
        if (smsKey == null || value == null || smsKey.length() == 0) {
            throw new IllegalArgumentException("Invalid sms information");
        } 
        // The map is created lazily, so getSmsInfo returns null until the first add or after
        // clearSmsInfo.
        if (smsInfo == null) {
            smsInfo = new Hashtable();
        }

        Vector sub = null;
        // The first value for a key starts a new Vector and later values are appended. Duplicates
        // are kept in order, so adding ("a","1") twice gives ["1","1"].
        if (smsInfo.get(smsKey) == null) {
            sub = new Vector();
        } else {
            sub = (Vector)smsInfo.get(smsKey);
        }
        
        sub.addElement(value);

        smsInfo.put(smsKey, sub);
    }

    public final void clearSmsInfo() {
        // Drops every key at once. The next addSmsInfo builds a fresh map.
        this.smsInfo = null;
    }

    // Getters
     
    public final int getType() {
        return type;
    }

    public final String getPaymentId() {
        return paymentId;
    }

    public final Hashtable getSmsInfo() {
        return smsInfo;
    }

    public final ExternalUri getProvider() {
        return provider;
    }

    public final String getPaymentName() {
        return paymentName;
    }

    /**
     * Interface method for Persistable.
     *
     * @return type code.
     */
    public final short getTypeCode() {
        return 4102;
    }

    /**
     * Interface method for Persistable.
     *
     * @param in
     * @throws IOException
     */
    public final void readFrom(InputStream in) throws IOException {
        final DataInputStream din = new DataInputStream(in);
        // The read order must mirror writeTo: id, then name, then type.
        paymentId = (String) ObjectCodec.readObject(din);
        paymentName = (String) ObjectCodec.readObject(din);
        // The type is stored as decimal text. For example, -1 is written as "-1" and parsed back
        // to -1; non-numeric text throws NumberFormatException.
        type = Integer.parseInt((String)ObjectCodec.readObject(din));
    }

    /**
     * Interface method for Persistable.
     *
     * @param out
     * @throws IOException
     */
    public final void writeTo(OutputStream out) throws IOException {
        final DataOutputStream dout = new DataOutputStream(out);
        ObjectCodec.writeObject(paymentId, dout);
        ObjectCodec.writeObject(paymentName, dout);
        ObjectCodec.writeObject(Integer.toString(type), dout);
    }
}
