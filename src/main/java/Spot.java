import java.io.IOException;

/**
 * Holder for a spot id.
 */
public final class Spot extends BaseHandler implements AdHolder {

    private String spotId;

    public Spot() {

    }

    public final String getSpotId() {
        return spotId;
    }

    public final boolean hasSpotId() {
        return (spotId != null);
    }

    public final void onResult(XmlWriter writer) {

        writer.openTag("spot", null, false);
        writer.writeTextElement("spot-id", spotId + "");
        writer.closeTag("spot");
    }

    public final int getType() {
        return 3;
    }

    public final void readFields(DataReader in) throws IOException {
        spotId = in.readString();
    }

    public final void writeFields(DataWriter out) throws IOException {
        out.writeInt(3);
        out.writeString(spotId);
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Spot)) {
            return false;
        }

        Spot s = (Spot)obj;

        byte[] bytes1;
        byte[] bytes2;

        try {
            DataWriter in1 = new DataWriter();
            s.writeFields(in1);
            bytes1 = in1.toByteArray();

            DataWriter in2 = new DataWriter();
            this.writeFields(in2);
            bytes2 = in2.toByteArray();
        } catch (IOException e) {
            return false;
        }

        if (bytes1.length != bytes2.length) {
            return false;
        }

        for (int i = 0; i < bytes1.length; i++) {
            if (bytes1[i] != bytes2[i]) {
                return false;
            }
        }

        return true;
    }
}
