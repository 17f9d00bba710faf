import java.io.IOException;

// Абстрактный базовый класс для изменения уровня громкости
public abstract class GainControl implements ValueListener, Persistable2
{
    private float volume = 1.0f;


    public final float getVolume()
    {
        return this.volume;
    }

    public final void setVolume(float aVolume)
    {
        // The volume is clamped to -1.0 to 1.0, e.g. 1.5 becomes 1.0.
        if (aVolume < -1.0f) aVolume = -1.0f;
        else if (aVolume > 1.0f) aVolume = 1.0f;

        this.volume = aVolume;
    }


    /**
     * Reads only the float, while writeFields writes the type code first; the code is expected to
     * be consumed before this.
     */
    public void readFields(DataReader aReader) throws IOException
    {
        this.volume = aReader.readFloat();
    }

    public void writeFields(DataWriter aWriter) throws IOException
    {
        aWriter.writeInt(getType());

        aWriter.writeFloat(this.volume);
    }
}
