import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A persistable record of an ad and the ad spot it belongs to.
 */
public final class AdRecord 
    implements Persistable
{

    private int id;
    private int state;
    private ObjectList spot;
    private String label;
    private String tag;

    /**
     * Create a record of an ad.
     *
     * @param id An ID of the advertisement associated with this ad record.
     * @param spotHistory The ad spot information as an ObjectList.
     */
    public AdRecord(int id, ObjectList spotHistory) 
    {
        // A spot history is required because getSpotType reads its last entry.
        if (spotHistory == null) {
            throw new IllegalArgumentException();
        }
        // New records always begin in state 0; label and tag stay null until they are set.
        this.state = 0;
        this.id = id;
        this.spot = spotHistory;
    }

    /**
     * Set the ad state.
     */
    public final void setState(int state)
    {
        this.state = state;
    }

    /**
     * Set the ad label.
     */
    public final void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Set the ad tag.
     */
    public final void setTag(String tag)
    {
        this.tag = tag;
    }

    /**
     * @return The ad's ID.
     */
    public final int getId() 
    {
        return this.id;
    }

    /**
     * @return The ad's state.
     */
    public final int getState() 
    {
        return this.state;
    }

    public final ItemKey getSpotType()
    {
        return spot.last();
    }

    public final short getTypeCode() 
    {
        return 16;
    }

    public final void readFrom(InputStream sourceStream)
        throws IOException 
    {
        DataInputStream input = new DataInputStream(sourceStream);
        // Fields must be read in the same order writeTo writes them; a null or non-Integer value
        // here throws while unboxing.
        this.id = ((Integer)ObjectCodec.readObject(input)).intValue();
        this.state = ((Integer)ObjectCodec.readObject(input)).intValue();
        this.spot = (ObjectList)ObjectCodec.readObject(input);
        this.label = (String)ObjectCodec.readObject(input);
        this.tag = (String)ObjectCodec.readObject(input);
    }

    public final void writeTo(OutputStream sinkStream) 
        throws IOException
    {
        DataOutputStream output = new DataOutputStream(sinkStream);

        // Each field is written through ObjectCodec, so a null label or tag is handed to it as is.
        ObjectCodec.writeObject(new Integer(this.id), output);
        ObjectCodec.writeObject(new Integer(this.state), output);
        ObjectCodec.writeObject(this.spot, output);
        ObjectCodec.writeObject(this.label, output);
        ObjectCodec.writeObject(this.tag, output);

    }


}
