/**
 * Downloads one content item to the file system on its own thread through the file handler, and
 * passes the handler's reports on: the file name and size to the screen's progress dialog, a
 * status code or the stored file's path to the status listener.
 */
public final class ContentLoader implements Callback, Runnable {
    private AppDescriptor2 item;
    private DisplayController screen;
    private StatusListener2 listener;

    public ContentLoader(AppDescriptor2 item, DisplayController screen, StatusListener2 listener) {
        if (item == null || screen == null || listener == null) {
            throw new IllegalArgumentException("ContentLoader");
        }
        this.item = item;
        this.screen = screen;
        this.listener = listener;
    }

    /**
     * Starts the download into the item's own folder, or the application folder when it has none;
     * the folder given is not used (the installer passes none).
     */
    public final void load(String folder) {
        if (item.getVendor() == null || item.getVendor().equals("")) {
            item.setVendor(FileUtils.getAppDirPath());
        }
        new Thread(this).start();
    }

    public final void run() {
        FileJms handler = Factory.createFileHandler();
        handler.init(item, this, screen);
        handler.download(0, true);
    }

    public final void onFileEvent(String name, long size) {
        screen.showFileProgress(name, size);
    }

    public final void onStatus(int status) {
        listener.onStatus(status);
    }

    public final void onFileStored(String path) {
        listener.onComplete();
        listener.onMessage(path);
    }
}
