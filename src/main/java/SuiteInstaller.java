/*
 * Downloads a MIDlet suite over a connection opened from the descriptor's icon path, installs it
 * with the platform Installer, and can later launch it. init must be called before install or
 * launch, because both read the descriptor and listener it stores. install reports progress
 * through the ProgressInputStream and reports its outcome to the InstallListener as numeric codes.
 * cancel may run on another thread; it sets a volatile flag and aborts the download stream, and
 * install reads that flag when it picks its error codes. launch finds the installed suite by a
 * numeric id or by a registry search on the descriptor's version string.
 */
import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.core.InstallerException;
import com.nokia.mid.impl.jms.core.JARFile;
import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.LauncherException;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.InputStream;

public final class SuiteInstaller {

    /**
     * Stops a second launch while one has succeeded; it is cleared on failure so launch can be
     * tried again.
     */
    private boolean launched;
    private InstallListener reporter;
    private AppDescriptor2 descriptor;
    private DisplayController config;
    private ProgressInputStream installSource;
    private InputStream inputStream;
    private Connection2 transport;
    /**
     * Volatile because cancel is called from a different thread than the one running install.
     */
    private volatile boolean cancelled;

    public SuiteInstaller() {
        launched = false;
        cancelled = false;
    }

    /**
     * Parses the number before the first comma, so "12 , x" gives 12. Null, empty or non-numeric
     * input gives -1; only NumberFormatException is mapped to -1.
     */
    public static final int parseCode(String value) {
        if (value == null || "".equals(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    public final void init(AppDescriptor2 appDescriptor2, InstallListener installListener, DisplayController displayController) {
        this.descriptor = appDescriptor2;
        this.reporter = installListener;
        this.config = displayController;
    }

    public final void install() {
        // A descriptor passes this check if any of data, uri or icon path is non-empty; if all
        // three are empty it is rejected with 906.
        boolean hasSource = this.descriptor.getData() != null && !this.descriptor.getData().equals("") || this.descriptor.getUri() != null && !this.descriptor.getUri().equals("") || this.descriptor.getIconPath() != null && !this.descriptor.getIconPath().equals("");
        if (!hasSource) {
            this.reporter.onError(906);
            return;
        }
        // The license notice is sent before any connection is opened.
        this.reporter.onNotice(this.descriptor.getLicense());
        try {
            // A null connection, a null stream or an ErrorCodeException are all reported as 903. A
            // null stream also closes the connection that was opened.
            this.transport = ConnectionManager.getInstance().openConnection(this.descriptor.getIconPath());
            if (this.transport == null) {
                this.reporter.onError(903);
                return;
            }
            this.transport.setListener(this.config);
            this.inputStream = this.transport.openInputStream((byte[]) null);
            if (this.inputStream == null) {
                this.reporter.onError(903);
                this.transport.close();
                return;
            }
        } catch (ErrorCodeException errorCodeException) {
            this.reporter.onError(903);
            return;
        }
        // Wrapping the stream with the transport length and the display controller lets reads
        // report progress, and gives cancel a stream to abort.
        this.installSource = new ProgressInputStream(this.config, this.transport.getLength(), this.inputStream);
        JARFile jarFile = new JARFile(this.installSource, this.descriptor.getIconPath());
        // The JAR is tagged as an OMA DRM message only when the descriptor name equals that type;
        // everything else is installed as a Java archive.
        if (this.descriptor.getName().equals("application/vnd.oma.drm.message")) {
            jarFile.setMimeType("application/vnd.oma.drm.message");
        } else {
            jarFile.setMimeType("application/java-archive");
        }
        Installer installer = Installer.getInstaller();
        if (!FileUtils.fileExists(this.descriptor.getVendor())) {
            FileSystem.getFileSystem().mkdirs(this.descriptor.getVendor());
        }
        // Cancellation is checked once before installing. A cancel during the install shows up as
        // an exception, which the handlers below map to -9.
        if (this.cancelled) {
            this.reporter.onError(902);
            return;
        }
        MIDletSuite mIDletSuite;
        try {
            mIDletSuite = installer.install(this.descriptor.getVendor(), this.descriptor.getJadFile(), jarFile, this.descriptor.isChecked());
        } catch (IllegalArgumentException illegalArgumentException) {
            this.reporter.onError(-9);
            return;
        } catch (InstallerException installerException) {
            if (this.cancelled) {
                this.reporter.onError(-9);
            } else {
                this.reporter.onError(-1);
            }
            return;
        } catch (SecurityException securityException) {
            if (this.cancelled) {
                this.reporter.onError(-9);
            } else {
                this.reporter.onError(-1);
            }
            return;
        } finally {
            // Runs on every path out of the install call, including success, so the stream and
            // connection are closed before the status is checked.
            StreamUtils.closeQuietly(this.inputStream);
            this.transport.close();
        }
        // Suite statuses 4, 5, 6 and 8 are reported as 907; any other status counts as success and
        // reports the vendor path.
        switch (mIDletSuite.getMIDletStatus()) {
            case 4:
            case 5:
            case 6:
            case 8: {
                this.reporter.onError(907);
                return;
            }
        }
        this.transport.close();
        this.reporter.onSuccess(this.descriptor.getVendor());
    }

    public final void launch() {
        String string = this.descriptor.getVersion();
        if (!this.launched) {
            this.launched = true;
            try {
                MIDletSuite mIDletSuite;
                // 44 is the comma character. A version with no comma is parsed as a numeric suite
                // id.
                if (string.indexOf(44) == -1) {
                    mIDletSuite = MIDletSuite.getMIDletSuite(Integer.parseInt(string));
                } else {
                    MIDletRegistry mIDletRegistry = MIDletRegistry.getMIDletRegistry();
                    // the version is a comma separated list; the registry is searched by its second and third fields
                    String firstKey;
                    if (string != null && !"".equals(string)) {
                        int firstComma = string.indexOf(",");
                        int secondComma;
                        // Example: for "a, b, c, d" the first key is "c" and the second is "b".
                        // For "a, b" there is no second comma, so the first key is "b" and the
                        // second is "a".
                        firstKey = (secondComma = string.indexOf(",", firstComma + 1)) != -1 ? string.substring(secondComma + 1, string.indexOf(",", secondComma + 1) != -1 ? string.indexOf(",", secondComma + 1) : string.length()).trim() : string.substring(firstComma + 1, string.length()).trim();
                    } else {
                        firstKey = "unknown";
                    }
                    String secondKey;
                    if (string != null && !"".equals(string)) {
                        int firstComma = string.indexOf(",");
                        int secondComma;
                        secondKey = (secondComma = string.indexOf(",", firstComma + 1)) != -1 ? string.substring(firstComma + 1, secondComma).trim() : string.substring(0, firstComma).trim();
                    } else {
                        secondKey = "unknown";
                    }
                    mIDletSuite = mIDletRegistry.findMIDletSuite(firstKey, secondKey);
                }
                if (mIDletSuite == null) {
                    // If nothing is found, the number before the first comma is tried as a suite
                    // id.
                    mIDletSuite = MIDletSuite.getMIDletSuite(parseCode(string));
                }
                if (mIDletSuite == null) {
                    this.reporter.onCancel();
                    return;
                }
                // Status 3 is launched directly; any other status is installed first, and a
                // negative install result cancels.
                if (mIDletSuite.getMIDletStatus() != 3 && mIDletSuite.install(1) < 0) {
                    this.reporter.onCancel();
                    return;
                }
                Launcher.getLauncher().launchMIDlet(mIDletSuite.getMIDletId(), null, null);
                return;
            } catch (Exception exception) {
                // Any Exception or Error clears launched so a later call can retry, and the
                // listener is told the launch was cancelled.
                this.launched = false;
                if (exception instanceof LauncherException) {
                    ((LauncherException) exception).getErrorCode();
                }
                this.reporter.onCancel();
                return;
            } catch (Error error) {
                this.launched = false;
                this.reporter.onCancel();
                return;
            }
        }
    }

    /**
     * The flag is set first and the stream then aborted so that a blocked install fails, and that
     * failure is then reported as cancelled.
     */
    public final void cancel() {
        this.cancelled = true;
        // If cancel comes before install has built the stream, only the flag is set, and install
        // sees it at its check before installing.
        if (this.installSource != null) {
            this.installSource.abort();
        }
    }
}
