import java.io.IOException;

/**
 * Targeting entry: a publisher, optionally narrowed to one publication, with its weight.
 */
public final class PublicationRecord extends GainControl {

    private String publisherId;
    private String publicationId;

    public PublicationRecord() {
    }

    public PublicationRecord(String publisherId, String publicationId, float weight) {
        this.publisherId = publisherId;
        this.publicationId = publicationId;
        setVolume(weight);
    }

    /**
     * Without a publication id every publication of the publisher matches.
     */
    public final boolean matches(Publisher publisher) {
        if (publisherId == null || !publisherId.equals(publisher.getId())) {
            return false;
        }
        return publicationId == null || publicationId.equals(publisher.getPublication());
    }

    public final int getType() {
        return 34;
    }

    public final void readFields(DataReader reader) throws IOException {
        super.readFields(reader);
        publisherId = reader.readString();
        publicationId = reader.readString();
    }

    public final void writeFields(DataWriter writer) throws IOException {
        super.writeFields(writer);
        writer.writeString(publisherId);
        writer.writeString(publicationId);
    }
}
