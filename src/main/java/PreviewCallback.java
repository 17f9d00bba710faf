/*
 * Declares callbacks that a CacheListener also receives as a record's preview becomes ready,
 * closes, or is checked for being active.
 */
import javax.microedition.io.ConnectionNotFoundException;

public interface PreviewCallback extends CacheListener {

    public abstract void onPreviewReady(final Record record);

    public abstract void onPreviewClosed(final Record record);

    public abstract boolean isPreviewActive(final Record record) throws ConnectionNotFoundException;
}
