import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;

import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

/**
 * What the phone can handle: the media types its players take, the files it holds and the MIDlet
 * suites installed through its own registry. Picked by FileSizeReader.duplicate on phones with
 * their own file system; it keeps FileSizeReader's answers otherwise.
 */
public class MimeValidator extends FileSizeReader {
    private static MimeValidator instance;
    private static String[] contentTypes;
    private static Vector suites;

    public static synchronized MimeValidator getInstance() {
        if (instance == null) {
            instance = new MimeValidator();
        }
        return instance;
    }

    /**
     * Reads the media types the device's players take, once.
     */
    public static synchronized void init() {
        if (contentTypes == null) {
            try {
                contentTypes = Manager.getSupportedContentTypes(null);
            } catch (Throwable t) {
                contentTypes = new String[0];
            }
        }
    }

    /**
     * With active, the suite list is read from the registry again at the next getSuites.
     */
    public void setActive(boolean active) {
        if (active) {
            suites = null;
        }
    }

    /**
     * The installed MIDlet suites; with all, also those not (or no longer) ready to run.
     */
    public static synchronized Vector getSuites(boolean all) {
        if (suites == null) {
            suites = new Vector();
            try {
                MIDletSuite[] list = MIDletRegistry.getMIDletRegistry().getMIDletSuites();
                for (int i = 0; i < list.length; i++) {
                    suites.addElement(list[i]);
                }
            } catch (Throwable t) {
                // No registry on this device
            }
        }
        Vector result = new Vector();
        for (int i = 0; i < suites.size(); i++) {
            MIDletSuite suite = (MIDletSuite) suites.elementAt(i);
            if (all || suite.getMIDletStatus() == MIDletSuite.INSTALLED) {
                result.addElement(suite);
            }
        }
        return result;
    }

    /**
     * A suite the user may remove: any other than this program.
     */
    public static boolean validate(MIDletSuite suite) {
        if (suite == null) {
            return false;
        }
        String own = AppProperties.get("MIDlet-Name");
        return own == null || !own.equals(suite.getName());
    }

    /**
     * A media type the device's players take, or a file on the phone.
     */
    public static boolean isSupported(String type) {
        if (type == null) {
            return false;
        }
        if (type.startsWith("file:") || isValid(type)) {
            return true;
        }
        init();
        for (int i = 0; i < contentTypes.length; i++) {
            if (contentTypes[i].equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Content at this path of the phone (a saved file, a suite's install folder) is still there.
     */
    public static boolean isValid(String path) {
        return path != null && validate(FileUtils.toUrl(path));
    }

    /**
     * A file URI that exists on the phone, or a path of the phone that does.
     */
    public static boolean validate(String uri) {
        if (uri == null) {
            return false;
        }
        if (!uri.startsWith("file:")) {
            return isValid(uri);
        }
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(uri, Connector.READ);
            return file.exists();
        } catch (Exception e) {
            return false;
        } finally {
            StreamUtils.closeQuietly(file);
        }
    }
}
