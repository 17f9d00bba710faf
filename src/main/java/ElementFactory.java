import java.io.IOException;

/**
 * The <code>ElementFactory</code> class is a factory for creating
 * objects implementing the "Persistable2" interface, given a type
 * code.
 */
public final class ElementFactory {
    /**
     * Create a new object implementing the "Persistable2"
     * interface according to the type code read from the reader.
     *
     * @param dr the reader from which to read a persistable object.
     * @return a "Persistable2" object, or null for an unknown type code.
     * @exception IOException if an error occurs reading the object from the reader.
     */
    public static Persistable2 create (final DataReader dr) throws IOException {
        final int classCode = dr.readInt();

        Persistable2 pe = null;
        switch (classCode) {
        case 3:
            pe = new Spot();
            pe.readFields(dr);
            break;
        case 4:
            pe = new AdCollection();
            pe.readFields(dr);
            break;
        case 5:
            pe = new ImageSize();
            pe.readFields(dr);
            break;
        case 6:
            pe = new TextInputConstraint();
            pe.readFields(dr);
            break;
        case 7:
            pe = new Publisher();
            pe.readFields(dr);
            break;
        case 8:
            pe = new ChannelNameList();
            pe.readFields(dr);
            break;
        case 9:
            pe = new Placement();
            pe.readFields(dr);
            break;
        case 10:
            pe = new Advertisement();
            pe.readFields(dr);
            break;
        case 11:
            pe = new ImageContent();
            pe.readFields(dr);
            break;
        case 12:
            pe = new TextCreative();
            pe.readFields(dr);
            break;
        case 14:
            pe = new MediaItem();
            pe.readFields(dr);
            break;
        case 15:
            pe = new NumberedItem();
            pe.readFields(dr);
            break;
        case 16:
            pe = new LocationRecord();
            pe.readFields(dr);
            break;
        case 17:
            pe = new HeaderList();
            pe.readFields(dr);
            break;
        case 18:
            pe = new StringPairRecord();
            pe.readFields(dr);
            break;
        case 21:
            pe = new AdImpression3();
            pe.readFields(dr);
            break;
        case 22:
            pe = new AdImpression2();
            pe.readFields(dr);
            break;
        case 23:
            pe = new PlaybackEvent(true);
            pe.readFields(dr);
            break;
        case 24:
            pe = new AdDeletedMessage();
            pe.readFields(dr);
            break;
        case 25:
            pe = new PlaybackEvent(false);
            pe.readFields(dr);
            break;
        case 26:
            pe = new SessionRecord();
            pe.readFields(dr);
            break;
        case 27:
            pe = new PublisherInfo();
            pe.readFields(dr);
            break;
        case 28:
            pe = new DoublePoint();
            pe.readFields(dr);
            break;
        case 30:
            pe = new IsoDateTime();
            pe.readFields(dr);
            break;
        case 31:
            pe = new DateRange();
            pe.readFields(dr);
            break;
        case 32:
            pe = new WeightedIdList();
            pe.readFields(dr);
            break;
        case 33:
            pe = new WildcardNameRule();
            pe.readFields(dr);
            break;
        case 34:
            pe = new PublicationRecord();
            pe.readFields(dr);
            break;
        }

        // An unknown code returns null, and no fields are read after it.
        return pe;
    }
}
