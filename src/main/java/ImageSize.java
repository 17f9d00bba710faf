/*
 * Keeps a maximum width and height, writes them as a self-closing image element with max-width and
 * max-height attributes, and persists them as two ints behind a type code of 5.
 */
import java.io.IOException;
import java.util.Hashtable;

/**
 * The maximum image size, written as an image element with max-width and
 * max-height attributes.
 */
public final class ImageSize implements ResultListener, Persistable2, SubscriptionSource {
    private int height = 0;
    private int width = 0;

    public final void setSize(int mWidth, int mHeight) {
    	width = mWidth;
    	height = mHeight;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final void onResult(XmlWriter xmlWriter) {
        Hashtable attrs = new Hashtable();
        // Unset sizes are 0, so a fresh instance writes max-width="0" and max-height="0".
        attrs.put("max-width", new StringBuffer().append(width).append("").toString());
        attrs.put("max-height", new StringBuffer().append(height).append("").toString());
        xmlWriter.openTag("image", attrs, true);
    }

    public final int getType() {
        return 5;
    }

    /**
     * Reading starts at the width, so the caller must already have consumed the leading type code
     * that writeFields writes.
     */
    public final void readFields(DataReader dataReader) throws IOException {
        width = dataReader.readInt();
        height = dataReader.readInt();
    }

    public final void writeFields(DataWriter dataWriter)
            throws IOException {
        dataWriter.writeInt(5);
        dataWriter.writeInt(width);
        dataWriter.writeInt(height);
    }
}
