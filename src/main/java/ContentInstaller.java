/*
 * Installs a downloaded content item and reports the outcome on screen. start sends DRM content to
 * the browser; otherwise it runs a ContentLoader, which calls back into onStatus on failure,
 * onComplete, and onMessage with the stored file name. A listener set through setListener takes
 * over status codes and also receives the stored file name. Items with a homepage also report
 * their outcome through SuiteInfo.notifyInstall. The cancelled flag, set in onComplete for
 * zero-priority items, makes onMessage only hide other screens.
 */
import javax.microedition.lcdui.Displayable;

public final class ContentInstaller implements StatusListener2 {
    /**
     * Set only by onComplete when the item's priority is zero.
     */
    private boolean cancelled = false;
    private DisplayController screen;
    private AppDescriptor2 contentItem;
    private AppDescriptor target;
    private Callback2 context;
    private Callback listener;

    public ContentInstaller(DisplayController screen, AppDescriptor2 contentItem, Callback2 context, AppDescriptor target) {
        this.screen = screen;
        this.contentItem = contentItem;
        this.context = context;
        this.target = target;
    }

    /**
     * Leaves context and target null, and onMessage dereferences both unless cancelled.
     */
    public ContentInstaller(DisplayController screen, AppDescriptor2 contentItem) {
        this.screen = screen;
        this.contentItem = contentItem;
    }

    public final void setListener(Callback listener) {
        this.listener = listener;
    }

    public final void start() {
        SuiteInfo helper = new SuiteInfo();
        // DRM content skips the loader: its URI opens in the browser and other screens are hidden.
        if (SuiteInfo.isDrmContent(this.contentItem)) {
            BrowserLauncher.openUrl(this.contentItem.getUri());
            this.screen.hideOthers((Displayable) null);
            return;
        }
        ContentLoader loader = new ContentLoader(this.contentItem, this.screen, this);
        loader.load(null);
    }

    public final void onStatus(int code) {
        String msg2;
        String msg = null;
        msg2 = null;
        // With a listener, the code goes only to it and no message is shown, but the homepage
        // notice below still runs.
        if (this.listener != null) {
            this.listener.onStatus(code);
        } else {
            // Codes 0 and 3 show an informational message. Codes 1, 2, 4 and 5 log event 3201 and
            // show an error; 6 shows an error without logging; other codes show nothing. For
            // example, code 4 logs 3201 and shows string 183 as an error.
            if (code == 0 || code == 3) {
                LogManager.logEvent(this.context, (short) 1101, true);
                msg2 = Strings.get(196);
            } else if (code == 1) {
                LogManager.logEvent(this.context, (short) 3201, true);
                msg = Strings.get(222);
            } else if (code == 2) {
                LogManager.logEvent(this.context, (short) 3201, true);
                msg = Strings.get(168);
            } else if (code == 5) {
                LogManager.logEvent(this.context, (short) 3201, true);
                msg = Strings.get(179);
            } else if (code == 4) {
                LogManager.logEvent(this.context, (short) 3201, true);
                msg = Strings.get(183);
            } else if (code == 6) {
                msg = Strings.get(231);
            }
        }
        // Runs whether or not a listener is set, with the code mapped through getErrorMessageId.
        if (this.contentItem.getHomepage() != null) {
            SuiteInfo helper2 = new SuiteInfo();
            SuiteInfo.notifyInstall(this.contentItem, SuiteInfo.getErrorMessageId(code));
        }
        if (msg2 != null) {
            this.screen.showMessage(msg2);
        } else if (msg != null) {
            this.screen.showError(msg);
        }
    }

    public final void onComplete() {
        LogManager.logEvent(this.context, (short) 1100, false);
        // A nonzero priority brings the screen's current display back; zero priority marks the
        // install as cancelled for onMessage.
        if (this.contentItem.getPriority() != 0) {
            this.screen.showCurrent();
        } else {
            this.cancelled = true;
        }
    }

    /**
     * name is the stored file's path; it is saved against the target together with the item's
     * name.
     */
    public final void onMessage(String name) {
        String grantCode;
        if (!this.cancelled) {
            DownloadItem item;
            this.context.putContentMime(this.target, this.contentItem.getName());
            this.context.putContentPath(this.target, name);
            EntryRegistry registry = StoreRegistry.getDliStore();
            // The download record for the target's data supplies the location. A disabled record
            // is evicted after its location has been copied.
            item = (DownloadItem) registry.load(this.target.getData());
            if (item != null) {
                this.context.setLocation(item.getLocation());
            }
            if (item != null && !item.isEnabled()) {
                registry.evict(item.toLocator());
            }
            LogManager.logEvent(this.context, (short) 1120, false);
            // The default grant string is replaced when the stored path lies under the first root
            // directory; rootDirPaths must have at least one slot.
            grantCode = Strings.get(233);
            String baseDir = FileUtils.rootDirPaths[0];
            if (baseDir != null && name.indexOf(FileUtils.toFilePath(baseDir)) != -1) {
                grantCode = Strings.get(223);
            }
            // Theme content, matched by the exact name or a vendor ending in .nth, gets a resource
            // panel and other screens are hidden. Everything else gets a plain message built from
            // the same two arguments.
            if (this.contentItem.getName().equals("application/vnd.nok-s40theme") ||
                    this.contentItem.getVendor().endsWith(".nth")) {
                ScreenDialog.showResourcePanel(Strings.get(238,
                        new String[]{this.contentItem.getCopyright(), grantCode}),
                        ScreenDialog.OPTIONS_ACTION, null);
                this.screen.hideOthers((Displayable) null);
            } else {
                this.screen.showMessage(Strings.format(238, new String[]{this.contentItem.getCopyright(), grantCode}));
            }
            PurchaseCache.store(this.context);
        } else {
            this.screen.hideOthers((Displayable) null);
        }
        // The listener is told about the stored file even when the install was cancelled.
        if (this.listener != null) {
            this.listener.onFileStored(name);
        }
        if (this.contentItem.getHomepage() != null) {
            // Success is reported with 900 in place of an error message id.
            SuiteInfo.notifyInstall(this.contentItem, 900);
        }
    }
}
