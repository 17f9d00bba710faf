/*
 * Keeps raw image bytes together with the width and height decoded from them, and writes them
 * after the parent's fields. handleData stores the bytes and decodes them once to learn the
 * dimensions. writeFields writes width, height, length and bytes, or a single 0 when there is
 * nothing to write, and readFields reads them back in the same order. getImage decodes the stored
 * bytes again on every call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageContent extends ContentResponse implements Notifier {

    private byte[] imageData = null;

    private int width;
    private int height;

    public ImageContent(String id, String mimeType) {
        super(id, mimeType);
    }

    public ImageContent() {
        super(null, null);
    }

    public final void handleData(byte[] bits) {
        this.imageData = bits;
        if (bits != null) {
            // The bytes are decoded here only to learn the dimensions; the Image itself is not
            // kept.
            Image img = Image.createImage(bits, 0, bits.length);
            this.width = img.getWidth();
            this.height = img.getHeight();
        }
    }

    public final void writeFields(DataWriter aStream) throws IOException {
        super.writeFields(aStream);
        // A lone 0 in the width slot means "no image". readFields tests width > 0 to decide
        // whether height, length and bytes follow.
        if (this.imageData == null || this.width <= 0) {
            aStream.writeInt(0);
            return;
        }
        aStream.writeInt(this.width);
        aStream.writeInt(this.height);
        aStream.writeInt(this.imageData.length);
        for (int i = 0; i < this.imageData.length; i++) {
            aStream.writeByte(this.imageData[i]);
        }
    }

    public final void readFields(DataReader aStream) throws IOException {
        super.readFields(aStream);
        this.width = aStream.readInt();
        // When width is 0, height and imageData keep their previous values, which are 0 and null
        // on a fresh object.
        if (width > 0) {
            this.height = aStream.readInt();
            int len = aStream.readInt();
            this.imageData = new byte[len];
            for (int i = 0; i < imageData.length; i++) {
                imageData[i] = aStream.readByte();
            }
        }
    }

    public final Image getImage() {
        Image img = null;
        // Every exception is swallowed, including the one thrown when no data is held, so the
        // caller gets null instead.
        try {
            img = Image.createImage(this.imageData, 0, this.imageData.length);
        } catch (Exception e) {
            // ignore
        }
        return img;
    }

    public final int getType() {
        return 11;
    }

}
