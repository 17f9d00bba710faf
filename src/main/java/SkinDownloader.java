import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

/**
 * Fetches a skin file from its URI on a thread of its own, keeps it in the store under the skin's
 * key (where SkinManager looks for saved skins) and hands the loaded skin to the callback. A
 * failed or cancelled download is reported through handleEntry with the skin's name and variant.
 */
public final class SkinDownloader implements Runnable {

    private final String skinName;
    private final String variant;
    private final AppCallback callback;
    private volatile boolean cancelled = false;
    private ContentConnection connection = null;

    /**
     * @param skin the skin's URI, which is also its name
     * @param vrt the skin's variant (its checksum)
     * @param cb receives the skin, or the failure
     * @param user true when the user chose the skin (SkinManager keeps that itself)
     */
    public SkinDownloader(String skin, String vrt, AppCallback cb, boolean user) {
        this.skinName = skin;
        this.variant = vrt;
        this.callback = cb;
    }

    public final void start() {
        new Thread(this).start();
    }

    /**
     * Stops the download; the callback hears of it as a failure.
     */
    public final void cancel() {
        cancelled = true;
        StreamUtils.closeQuietly(connection);
    }

    public final void run() {
        Skin skin = null;
        InputStream in = null;
        try {
            connection = (ContentConnection) Connector.open(skinName, Connector.READ);
            in = connection.openInputStream();
            byte[] data = StreamUtils.readBytes(in);
            if (!cancelled) {
                skin = new Skin(skinName, variant);
                skin.load(new DataInputStream(new ByteArrayInputStream(data)));
                StoreManager.getInstance().saveBytes(SkinManager.skinKey(skinName, variant), data);
            }
        } catch (Exception e) {
            skin = null;
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(connection);
            connection = null;
        }

        if (skin != null && !cancelled) {
            callback.handleConfig(skin);
        } else {
            callback.handleEntry(skinName, variant);
        }
    }
}
