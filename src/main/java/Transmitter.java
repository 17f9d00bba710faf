import java.util.Vector;

/**
 * Installs a batch of downloaded descriptors one after the other: suites through an install
 * controller, other content through a content installer. Each result starts the next item; at the
 * end the stored file names are listed.
 */
public final class Transmitter implements InstallListener, Callback {
    private DisplayController ui;
    private Vector descriptors;
    private Callback2 container;
    private Vector items;
    private Vector stored = new Vector();
    private int current = -1;

    public Transmitter(DisplayController ui, Vector descriptors, Callback2 container, Vector items) {
        if (ui == null || descriptors == null || items == null) {
            throw new IllegalArgumentException("Transmitter");
        }
        this.ui = ui;
        this.descriptors = descriptors;
        this.container = container;
        this.items = items;
    }

    public final void send() {
        next();
    }

    // Starts the next descriptor, or shows the results when all have been handled.
    private void next() {
        current++;
        if (current >= descriptors.size()) {
            ui.clearPending();
            if (stored.size() > 0) {
                ui.showList(stored, container);
            } else {
                ui.showError(Strings.get(222));
            }
            return;
        }
        ui.showCounter(current + 1, descriptors.size());
        AppDescriptor2 descriptor = (AppDescriptor2) descriptors.elementAt(current);
        if (descriptor.isLoaded()) {
            InstallController controller = new InstallController(this);
            controller.setLogger(container);
            controller.setView(ui);
            controller.setDescriptor(descriptor, true);
        } else {
            AppDescriptor target = current < items.size() ? (AppDescriptor) items.elementAt(current) : null;
            ContentInstaller installer = new ContentInstaller(ui, descriptor, container, target);
            installer.setListener(this);
            installer.start();
        }
    }

    private String currentName() {
        return ((AppDescriptor2) descriptors.elementAt(current)).getCopyright();
    }

    public final void onSuccess(String message) {
        String name = currentName();
        stored.addElement(name != null ? name : message);
        next();
    }

    public final void onError(int status) {
        next();
    }

    public final void onNotice(String message) {
    }

    public final void onCancel() {
        next();
    }

    public final void onFileStored(String path) {
        stored.addElement(path);
        next();
    }

    public final void onStatus(int status) {
        next();
    }

    public final void onFileEvent(String name, long size) {
    }
}
