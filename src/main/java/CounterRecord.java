/*
 * List item that stores an integer count and, when isEnabled is called, opens the current search
 * page at that index; the count is persisted after the base fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CounterRecord extends ItemBase
{
    private int count = 0;


    public CounterRecord(String text, String icon)
    {
        super(text, icon, Strings.get(28));

        this.setDescription(Strings.get(26));
        this.setName(Strings.get(25));

        this.setIconType((byte)26);
    }


    public final void setCount(int count)
    {
        this.count = count;
    }

    /**
     * Opens the active search engine's current page at index count; returns true when that
     * succeeds or no engine exists, and false when it throws.
     */
    public final boolean isEnabled()
    {
        try
        {
            HistoryNavigator2 nav;
            if ((nav = SearchScreen.getCurrentEngine()) != null)
            {
                nav.openWithIndex(nav.getCurrentPage().toLocator(), this.count);
            }

            return true;
        }
        catch (Exception exc)
        {
            return false;
        }
    }



    public final short getTypeCode()
    {
        return 18;
    }



    /**
     * Mirrors writeTo: base fields first, then the count boxed as an Integer through ObjectCodec.
     */
    public final void readFrom(InputStream aStream) throws IOException
    {

        super.readFrom(aStream);
        DataInputStream reader = new DataInputStream(aStream);

        this.count = ((Integer)ObjectCodec.readObject(reader)).intValue();
    }

    public final void writeTo(OutputStream aStream) throws IOException
    {

        super.writeTo(aStream);
        DataOutputStream writer = new DataOutputStream(aStream);

        ObjectCodec.writeObject(new Integer(this.count), writer);
    }

}
