import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Connection to data kept in the record stores: "rms://name" reads the store of that name.
 */
public final class RecordStoreInputStream implements Connection2 {

    private String storeName;
    private InputStream stream;
    private long length = -1;
    private DisplayController listener;

    public RecordStoreInputStream(String url) {
        this.storeName = url.substring(url.indexOf("rms://") + "rms://".length());
    }

    /**
     * Fails with code 8 if this connection is already registered and with code 0 if the store is
     * missing.
     */
    public final InputStream openInputStream(byte[] data) throws ErrorCodeException {
        if (ConnectionManager.getInstance().isRegistered(this)) {
            throw new ErrorCodeException((short) 8);
        }
        byte[] bytes;
        try {
            bytes = StoreManager.getInstance().loadBytes(this.storeName);
        } catch (RuntimeException e) {
            throw new ErrorCodeException((short) 0);
        }
        this.length = bytes.length;
        this.stream = new ByteArrayInputStream(bytes);
        ConnectionManager.getInstance().registerConnection(this);
        if (this.listener != null) {
            this.listener.onConnected();
        }
        return this.stream;
    }

    public final void close() {
        StreamUtils.closeQuietly(this.stream);
        this.stream = null;
        ConnectionManager.getInstance().unregisterConnection(this);
    }

    public final void setListener(DisplayController listener) {
        this.listener = listener;
    }

    public final long getLength() {
        return this.length;
    }
}
