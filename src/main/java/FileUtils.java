import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.impl.jms.core.NotifyLibrary;
import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;

public final class FileUtils {
    /**
     * Read once at class load; listMediaFiles and getFolderName treat directory entries ending
     * with this string as folders.
     */
    private static String fileSeparator = System.getProperty("file.separator");

    /**
     * Ordered so that index i matches case i of getDirectoryName, and getSizeOfDirs reads entries
     * 5 and 0 directly. An entry is null when the device does not define that property.
     */
    public static final String[] rootDirPaths = {
            System.getProperty("fileconn.dir.memorycard"),
            System.getProperty("fileconn.dir.photos"),
            System.getProperty("fileconn.dir.videos"),
            System.getProperty("fileconn.dir.themes"),
            System.getProperty("fileconn.dir.graphics"),
            System.getProperty("fileconn.dir.tones"),
            System.getProperty("fileconn.dir.music"),
            System.getProperty("fileconn.dir.recordings"),
            System.getProperty("fileconn.dir.received")};

    /**
     * Evaluated during static initialization, so the first use of FileUtils already calls into
     * FileSystem through both helpers.
     */
    public static final String[] predefinedRootPaths = {
        getPredefCollectionsPath(), getPredefGamesPath()};

    // utility class, not instantiated
    private FileUtils() {}

    /**
     * Returns the display name for the directory at the same index in rootDirPaths; any index
     * outside 0 to 8 gives null, as does a property the device leaves undefined.
     */
    public static String getDirectoryName(int idx) {
        switch (idx) {
            case 0:
                return System.getProperty("fileconn.dir.memorycard.name");
            case 1:
                return System.getProperty("fileconn.dir.photos.name");
            case 2:
                return System.getProperty("fileconn.dir.videos.name");
            case 3:
                return System.getProperty("fileconn.dir.themes.name");
            case 4:
                return System.getProperty("fileconn.dir.graphics.name");
            case 5:
                return System.getProperty("fileconn.dir.tones.name");
            case 6:
                return System.getProperty("fileconn.dir.music.name");
            case 7:
                return System.getProperty("fileconn.dir.recordings.name");
            case 8:
                return System.getProperty("fileconn.dir.received.name");
            default:
                return null;
        }
    }

    /**
     * Builds a new two-entry array from Texts on each call, the same count as predefinedRootPaths.
     */
    public static String[] getRootLabels() {
        return new String[]{Texts.getText(201),
                            Texts.getText(215)};
    }

    public static String toFilePath(String url) {
        if (url.startsWith("file:///")) {
            url = url.substring(8);
        }

        return url.replace('/', '\\');
    }

    public static String toUrl(String filePath) {
        if (filePath.startsWith("file:///") == false) {
            filePath = "file:///" + filePath;
        }

        return filePath.replace('\\', '/');
    }

    /**
     * Only paths ending in .dm are touched; the file's type code picks a fixed extension, and any
     * other code falls back to content sniffing. The result is the new path on success and the
     * file's own path otherwise, so callers must use the return value rather than the argument.
     */
    public static String renameByContentType(String path) {
        if (!path.endsWith(".dm")) {
            return path;
        }
        File f = File.getFile(path);
        // If can't open file, return original path
        if (f == null || !f.exists()) {
            return path;
        }
        // file type codes of the Nokia file API
        short ftype = f.getFileType(false);
        // Codes 4 and 5 both map to amr, and codes 6 and 12 both map to bmp.
        switch (ftype) {
            case 4:
                path = renameWithExtension("amr", path, f);
                break;
            case 5:
                path = renameWithExtension("amr", path, f);
                break;
            case 6:
                path = renameWithExtension("bmp", path, f);
                break;
            case 7:
                path = renameWithExtension("gif", path, f);
                break;
            case 8:
                path = renameWithExtension("jpg", path, f);
                break;
            case 9:
                path = renameWithExtension("m4a", path, f);
                break;
            case 10:
                path = renameWithExtension("mid", path, f);
                break;
            case 11:
                path = renameWithExtension("mp3", path, f);
                break;
            case 12:
                path = renameWithExtension("bmp", path, f);
                break;
            case 13:
                path = renameWithExtension("png", path, f);
                break;
            default:
                // cannot resolve type but maybe it can be sniffed?
                path = renameWithExtension(sniffExtension(f), path, f);
        }
        return path;
    }

    /**
     * Builds the target name by replacing the text after the last dot, e.g. song.dm with mp3
     * becomes song.mp3, while a path with no dot gets .mp3 appended. It then picks a free name and
     * renames f to it.
     */
    private static String renameWithExtension(String extension, String path, File f) {
        int i = path.lastIndexOf('.');

        // Add extension to file path
        if (i != -1) {
            // truncate current extension and replace with new 
            path = path.substring(0, i + 1) + extension;
        } else {
            path = path + "." + extension;
        }

        // Starts at -1 so a rename that throws leaves a non-zero value; only a result of 0 from
        // rename counts as success and returns the new path.
        int fileNumber = -1;

        // If this filename already exists, add a number to it until it 
        // doesn't already exist
        while (fileExists(path)) {
            // Each pass inserts another 0 before the extension, e.g. song.mp3, then song0.mp3,
            // then song00.mp3, until fileExists reports the name free.
            i = path.lastIndexOf('.');
            path = path.substring(0, i) + "0." + extension;
        }

        // Rename file
        try {
            // Renames from f.getPath(), the file's own path, which can differ from the argument
            // path; any Throwable is swallowed and treated as failure.
            fileNumber = FileSystem.getFileSystem().rename(f.getPath(),
                    path);
        } catch (Throwable e) {
        }

        // If file renamed successfully, return new name, otherwise
        // return original name
        if (fileNumber == 0) {
            return path;
        } else {
            return f.getPath();
        }
    }

    /**
     * Reads up to the first 256 bytes, lowercases them as text and returns the extension paired
     * with the first table string found anywhere in them. Pairs are checked in table order, so an
     * earlier entry wins when several strings appear.
     */
    private static String sniffExtension(File f) {
        String instr = null;
        // Flat table of alternating search strings and extensions: each even index holds the text
        // looked for, and the following odd index the extension returned.
        String[] dec = {
            "audio/wav", "wav",
            "audio/x-wav", "wav",
            "audio/mp3", "mp3",
            "audio/mpg3", "mp3",
            "audio/mpeg", "mp3",
            "audio/mpeg3", "mp3",
            "audio/x-mpeg", "mp3",
            "audio/x-mpeg3", "mp3",
            "audio/mp4", "mp4",
            "audio/mpeg4", "mp4",
            "audio/aac", "aac",
            "audio/m4a", "m4a",
            "audio/3gpp", "3gp",
            "audio/wma", "wma",
            "audio/x-ms-wma", "wma",
            "audio/amr", "amr",
            "audio/amr-wb", "awb",
            "audio/mid", "mid",
            "audio/midi", "mid",
            "audio/x-mid", "mid",
            "audio/x-midi", "mid",
            "audio/sp-midi", "mid",
            "audio/x-realaudio", "ra",
            "audio/x-pn-realaudio", "ram",
            "audio/3gpp", "3gp",
            "image/gif", "gif",
            "image/jpg", "jpg",
            "image/jpeg", "jpg",
            "image/bmp", "bmp",
            "image/png", "png",
            "video/mpeg", "mpg",
            "video/mp4", "mp4",
            "video/3gpp", "3gp",
            "video/avi", "avi",
            "3gp", "3gp",
            "application/vnd.nok-s40theme", "nth",
            "application/m3g", "m3g",
            "application/x-shockwave-flash", "swf"
        };

        FileInputStream in = null;
        try {
            in = new FileInputStream(f);

            // Read the first 256 bytes of the file and compare them
            // to the list above
            byte[] data = new byte[256];
            // A read of 0 or -1 skips the search and yields dcf. A short read still converts the
            // whole 256-byte buffer, whose unread tail stays zero bytes.
            int read = in.read(data);
            if (read > 0) {
                // Convert to string and compare
                instr = new String(data);
                instr = instr.toLowerCase();
                // Stepping by 2 keeps i on search strings, so dec[i + 1] is always the paired
                // extension, e.g. a header containing image/png matches that pair and returns png.
                for (int i = 0; i < dec.length; i += 2) {
                    if (instr.indexOf(dec[i]) != -1) {
                        return dec[i + 1];
                    }
                }
            }
        } catch (IOException ioe) {
            // fall back to the default extension
        } finally {
            // Also runs on the early return from inside the loop, so the stream is closed whether
            // or not a match is found.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // If nothing found, default to .dcf extension
        return "dcf";
    }

    /**
     * Returns false for null or empty input. When Encoder.isAvailable() is true it asks the
     * platform File API and maps a SecurityException to false; otherwise it uses JSR-75 only when
     * the FileConnection version property exists, and with neither route it returns false.
     */
    public static boolean fileExists(String filePath) {
        if (filePath == null || filePath.equals("")) {
            return false;
        }

        if (Encoder.isAvailable()) {
            try {
            	// Accepts either a URL or a plain path, since toFilePath turns both into the
            	// backslash form passed to File.getFile.
            	File f = File.getFile(FileUtils.toFilePath(filePath));
                if (f == null || !f.exists()) {
                	return false;
                }
            } catch (SecurityException e) {
              return false;
            }
            return true;
        } else if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            FileConnection fconn = null;
            try {
                // openFileConnection returns null when both opens fail, and the null check below
                // turns that into false.
                fconn = openFileConnection(filePath);
                if (null != fconn && fconn.exists()) {
                    // Closed and nulled before returning so the finally block does not close it a
                    // second time.
                    fconn.close();
                    fconn = null;
                    return true;
                }
            } catch (Exception ignored) {
                // ignored exception
            } finally {
                // Covers the cases where the file is missing or an exception was thrown after the
                // connection opened.
                if (fconn != null) {
                    try {
                        fconn.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens the path read-only as a URL and, on SecurityException, retries once with ?drm=enc
     * appended. An IOException on the first open or any exception on the retry yields null, so
     * callers must handle a null connection.
     */
    private static FileConnection openFileConnection(String filePath) {
        FileConnection fconn = null;
        try {
            fconn = (FileConnection)Connector.open(toUrl(filePath), Connector.READ);
        } catch (SecurityException e) {
            try {
                fconn = (FileConnection)Connector.open(toUrl(filePath) + "?drm=enc", Connector.READ);
            } catch (Exception ex) {
                // Do nothing
            }
        } catch (IOException e) {
            // Do nothing
        }
        return fconn;
    }


    /**
     * getPredefCollectionsPath and getPredefGamesPath compare their own lookups against this same
     * id-11 path to detect that no separate value is set.
     */
    public static String getRootPath() {
        return FileSystem.getFileSystem().getSystemFilePath(11);
    }

    public static String getPredefCollectionsPath() {
        FileSystem fs = FileSystem.getFileSystem();
        String predefCollectionsPath = fs.getSystemFilePath(12);
        // Predef collections path not set separately: use a folder under the root
        if (predefCollectionsPath.equals(fs.getSystemFilePath(11))) {
            // E.g. if both lookups give C:\root, the result is C:\root\predefcollections; any
            // other value is returned as it came.
            predefCollectionsPath = predefCollectionsPath + "\\predefcollections";
        }
        return predefCollectionsPath;
    }

    public static String getPredefGamesPath() {
        FileSystem fs = FileSystem.getFileSystem();
        String predefGamesPath = fs.getSystemFilePath(13);
        // Predef games path not set separately: use a folder under the root
        if (predefGamesPath.equals(fs.getSystemFilePath(11))) {
            // Same rule as for collections: an equal value becomes C:\root\predefgames for a root
            // of C:\root.
            predefGamesPath = predefGamesPath + "\\predefgames";
        }
        return predefGamesPath;
    }

    public static String getDefaultDirPath() {
        return FileSystem.getFileSystem().getSystemFilePath(8);
    }

    public static String getAppDirPath() {
        // One boolean setting decides whether the string setting is a location itself or the name
        // of a system property holding it. Either way the result goes through toFilePath, so a
        // URL-form value becomes a backslash path.
        boolean isSystemPropertyPath = Settings.isTrue((short) 108);
        String appDirPath =
                Settings.getString((short) 107);
        if (isSystemPropertyPath) {
            //translate property to a real path
            appDirPath = System.getProperty(appDirPath);
        }
        return FileUtils.toFilePath(appDirPath);
    }

    /**
     * Finds the suite by the running MIDlet's own MIDlet-Vendor and MIDlet-Name attributes and
     * asks the registry for its used space. Without Encoder.isAvailable(), or on any exception,
     * the result stays -1.
     */
    public static long getMidletUsedSpace() {
        long bytes = -1; // -1 when no info is available
        if (Encoder.isAvailable()) {
            try {
                MIDletRegistry reg = MIDletRegistry.getMIDletRegistry();
                MIDletSuite suite = reg.findMIDletSuite(Settings.getMidlet().getAppProperty("MIDlet-Vendor"), Settings.getMidlet().getAppProperty("MIDlet-Name"));
                bytes = reg.getSpaceUsed(suite.getMIDletId());
            } catch (Exception ignored) {
                // ignored exception
            }
        }
        return bytes;
    }

    public static boolean isLargerThan(String uri, long minimum) {
        // getFileSize returns -1 on failure, so with minimum 0 a missing file gives -1 > 0, which
        // is false.
        if (getFileSize(uri) > minimum) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens read-write, creating the file if absent or truncating it to zero bytes if present, and
     * returns true unless an IOException occurs. Other exceptions, such as SecurityException, are
     * not caught and reach the caller after the finally block runs.
     */
    public static boolean createOrTruncateFile(String dstPath) {
        FileConnection dstFile = null;
        boolean failed = false;
        try {
            dstFile = (FileConnection)Connector.open(FileUtils.toUrl(dstPath), Connector.READ_WRITE);

            if (!dstFile.exists()) {
                dstFile.create();
            } else {
                dstFile.truncate(0);
            }
        } catch (IOException e) {
            failed = true;
        } finally {
            StreamUtils.closeQuietly(dstFile);
        }
        return failed ? false : true;
    }

    /**
     * True only when the path exists and is a directory, and an IOException gives false. The URL
     * is built with toUrl, so plain paths are accepted too.
     */
    public static boolean isDirectory(String aUri) {
        boolean result = false;
        FileConnection fc = null;
        try {
            fc = (FileConnection)Connector.open(FileUtils.toUrl(aUri), Connector.READ);
            if (fc.exists() && fc.isDirectory()) {
                result = true;
            }
        } catch (IOException ex) {
        } finally {
            StreamUtils.closeQuietly(fc);
        }
        return result;
    }

    /**
     * Lists all sub directories for the given directory URI.
     *
     * @param uri directory URL
     * @return sub directory names mapped to their URLs
     */
    public static Hashtable listSubDirectories(String uri) {
        FileConnection fc = null;
        // Stays null, rather than an empty table, when uri is not a directory, the listing is null
        // or any exception occurs; an empty table means a directory with no subdirectories.
        Hashtable dirNames = null;
        try {
            // Unlike most methods here, uri goes to Connector.open without toUrl, so it must
            // already be a file URL.
            fc = (FileConnection)Connector.open(uri, Connector.READ);

            if (null != fc && fc.isDirectory()) {
                // list sub directories
                Enumeration subs = fc.list("*", false);
                String fPath;
                if (null != subs) {
                    dirNames = new Hashtable();
                    while (subs.hasMoreElements()) {
                        fPath = (String)subs.nextElement();
                        // Entries containing a slash are directories in a JSR-75 listing. Each is
                        // entered to read its name and URL, then left with .., so the connection
                        // is back on the listed folder before the next entry; a repeated name
                        // overwrites the earlier URL.
                        if (-1 != fPath.indexOf("/")) {
                            fc.setFileConnection(fPath);
                            dirNames.put(fc.getName(), fc.getURL());
                            fc.setFileConnection("..");
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        } catch (Exception ignored) {
        } finally {
            StreamUtils.closeQuietly(fc);
        }

        return dirNames;
    }

    public static String getParentUrl(String uri) {
        FileConnection fc = null;
        String url = null;
        try {
            // Opens uri as given, so it must be a URL, then moves to .. and takes that URL; an
            // IOException from any step leaves the result null.
            fc = (FileConnection)Connector.open(uri, Connector.READ);
            fc.setFileConnection("..");
            url = fc.getURL();
            fc.close();
        } catch (IOException ignored) {
        }
        return url;
    }

    /**
     * Creates the folder for an already-formed URL. IllegalModeException and
     * ConnectionClosedException give false, while other IOExceptions, such as mkdir on an existing
     * folder, reach the caller.
     */
    public static boolean createDirectory(String url) throws IOException {
        try {
            FileConnection fc = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            fc.mkdir();
            fc.close();
            return true;
        } catch (IllegalModeException e) {
        } catch (ConnectionClosedException e) {
        }
        return false;
    }

    /**
     * Rejects null, empty names and any name containing a newline, carriage return, quote,
     * asterisk, comma, slash, backslash, colon, semicolon, angle bracket, question mark or bar;
     * e.g. a,b.jpg fails on the comma, while a name of only spaces passes.
     */
    public static boolean isValidFileName(String fname) {
        if (fname == null || fname.length() <= 0) {
           return false;
        }
        String illegalChars = "\n\r\"*,/\\:;<>?|";
        int i = 0;
        // check for all illegal characters
        for (i = 0; i < illegalChars.length(); i++) {
            if (fname.indexOf(illegalChars.charAt(i)) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Repeatedly takes the first %, reads at most two following decimal digits as a hex number and
     * puts that character in place of the escape, e.g. a%20b becomes a b. A % with no digit after
     * it parses an empty string, which throws, so the % becomes a space.
     */
    public static String decodeUrlEscapes(String url) {
        int pos = 0, last = 0;
        int charCode = 32;
        // The search restarts from the start each pass, so a decoded % is decoded again, e.g.
        // %2520 becomes %20 and then a space.
        while ((pos = url.indexOf("%")) != -1) {
            // Go to the end of the number - stop at a non-digit, the end of
            // the string or after two digits
            last = pos + 1;

            while (last < url.length() && Character.isDigit(url.charAt(last)) && last < pos +3) {
                last++;
            }

            charCode = 32;
            try {
                // Parse the hex number into an int
                charCode = Integer.parseInt(url.substring(pos + 1, last), 16);
            } catch (Exception ignored) {
                // Fall back to a space
                charCode = 32;
            }
            // Replace the escape with the decoded char
            url = url.substring(0, pos) + (char)charCode + url.substring(last);
        }
        return url;
    }

    /**
     * If jadFile is null it is loaded from midletSuite, and with both null the first lookup throws
     * NullPointerException. The name comes from the attribute for Texts.languageCode, then the
     * English one, then MIDlet-Name, each later one used only when the earlier is missing or
     * empty.
     */
    public static String getMidletName(JADFile jadFile, MIDletSuite midletSuite) {
        if (jadFile == null && midletSuite != null) {
            jadFile = new JADFile(midletSuite.getJADFilePath());
        }

        String midletName = jadFile.getProperty("Nokia-MIDlet-Name-" + Texts.languageCode);

        if (midletName == null || midletName.equals("")) {
            midletName = jadFile.getProperty("Nokia-MIDlet-Name-en");
        }

        if (midletName == null || midletName.equals("")) {
            midletName = jadFile.getProperty("MIDlet-Name");
        }
        return midletName;
    }

    /**
     * Scans the settings list for a Cookie named force-browser-drm and answers from the first
     * non-null value of the first such cookie that has one: true only if it equals
     * Settings.TRUE_TEXT. Every non-null list element is cast to Cookie.
     */
    public static boolean isForceBrowserDrm(short urlid) {
        Vector cookies = Settings.getList();
        Object entry = null;
        Cookie c = null;
        Object val;
        Vector values;
        String name;
        for (int i = 0; cookies != null && i < cookies.size(); i++) {
            entry = cookies.elementAt(i);
            if (null != entry) {
                c = (Cookie)entry;
                name = c.getName();
                if (name != null && name.equals("force-browser-drm")) {
                    values = c.getValues();
                    for (int k = 0; values != null && k < values.size(); k++) {
                        val = values.elementAt(k);
                        if (null != val) {
                            return ((String)val).equals(Settings.TRUE_TEXT);
                        }
                    }
                }
            }
        }

        return false;
    }

    public static String getNotifyUrl() {
        return NotifyLibrary.fetchUrl();
    }


    /**
     * Returns "" for non-HTTP connections, when there are no headers or when no header name
     * matches.
     */
    public static String getContentDispositionFilename(Connection2 httpOrPushedConn) {
        String filename = "";
        HttpClientConnection httpConn = null;
        try {
            // A connection that is not an HttpClientConnection fails this cast and the method
            // returns an empty string.
            httpConn = (HttpClientConnection)httpOrPushedConn;
            Hashtable headers = null;
            headers = httpConn.getResponseHeaders();
            if (null == headers) {
                return filename; //empty string
            }
            // Not all http Server respond with the same case of the content disposition
            // header so we need to search case insensitive
            Enumeration e = headers.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // Takes the first key whose lowercased form contains content-disposition, in the
                // Hashtable's enumeration order.
                if (key.toLowerCase().indexOf("content-disposition") != -1) {
                    filename = (String) headers.get(key);
                    break;
                }
            }
        } catch (ClassCastException e) {
            return "";
        }
        // Takes the text after the first filename= and strips one quote at each end, e.g.
        // attachment; filename="song.mp3" gives song.mp3. A matching header without filename= is
        // returned as its full value.
        if (null != filename && filename.indexOf("filename=") != -1) {
            filename = filename.substring(filename.indexOf("filename=") + "filename=".length());
                filename = filename.trim();
            try {
                if (filename.startsWith("\"")) {
                    filename = filename.substring(1);
                }
                if (filename.endsWith("\"")) {
                    filename = filename.substring(0, filename.length() - 1);
                }
            } catch (Exception ex) {
            }
        }
        return filename;
    }

    /**
     * Writes the value into the running suite's JAD under the update key and commits it. Any
     * Throwable, such as a suite lookup failing, is swallowed, so the caller gets no sign of
     * failure.
     */
    public static void setUpdateProperty(String value) {
        final String updateProperty = value;
        final String updateKey = "Nokia-Update";
        try {
            MIDletRegistry reg = MIDletRegistry.getMIDletRegistry();
            MIDletSuite suite = reg.findMIDletSuite(Settings.getMidlet().getAppProperty("MIDlet-Vendor"), Settings.getMidlet().getAppProperty("MIDlet-Name"));
            JADFile jadFile = new JADFile(suite.getJADFilePath());
            jadFile.setProperty(updateKey, updateProperty);
            jadFile.commitChanges();
        } catch (Throwable t) {
        }
    }

    /**
     * Gets size of file
     * @param uri  file URI
     * @return size in bytes, or -1
     */
    public static long getFileSize(String uri) {
        // Null or empty input gives -1 at once. Otherwise the path is made a URL and opened
        // through ConnectionManager as a FileInput; the size is read from getAvailableSize inside
        // the ErrorCodeException handler, which closes both objects before returning it.
        if (null == uri || "".equals(uri)) {
            return -1;
        }
        FileInput fileInput = null;
        Connection2 connection = null;
        try {
            uri = FileUtils.toUrl(uri);

            connection = ConnectionManager.getInstance().openConnection(uri);
            fileInput = (FileInput)connection;
            fileInput.openInputStream((byte[]) null);
        } catch (ErrorCodeException en) {
            // the size is read when opening ends with an error code
            if (fileInput != null) {
                long retVal = fileInput.getAvailableSize();
                fileInput.close();
                connection.close();
                return retVal;
            }
        } catch (SecurityException se) {
            if (fileInput != null) {
                fileInput.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return -1;
    }

    /**
     * Adds the getFileSize results for the selected entries: bit 1 picks rootDirPaths[5] and bit 2
     * picks rootDirPaths[0], so a mask of 3 sums both. A failed lookup adds -1, and a mask of 0
     * gives 0.
     */
    private static long getSizeOfDirs(int dirNumber) {
        long freeDiskSpace = 0;

        if ((dirNumber & 1) > 0) {
            freeDiskSpace += FileUtils.getFileSize(rootDirPaths[5]);
        }
        if ((dirNumber & 2) > 0) {
            freeDiskSpace += FileUtils.getFileSize(rootDirPaths[0]);
        }
        return freeDiskSpace;
    }

    public static boolean hasEnoughSpace(long requiredSize) {

        // False only when requiredSize exceeds both sums; e.g. with 500 for mask 1 and 2000 for
        // mask 2, a request of 1000 fits the second and gives true, while 3000 gives false.
        return ((requiredSize > getSizeOfDirs(1))
                && (requiredSize > getSizeOfDirs(2))) ? false : true;
    }

    public static boolean isSpaceAvailable(long requiredSize) {
        // Checks mask 1 alone; with the same 500, a request of 1000 gives false and a request of
        // exactly 500 gives true, since equality passes.
        return (requiredSize > getSizeOfDirs(1)) ? false : true;
    }

    /**
     * Lists the sub directories of the folder as URLs, skipping predefined ones
     */
    public static Vector listMediaFiles(String folder, boolean onlyJFile, boolean findSubdirectories) {
        // Returns null when Encoder.isEmpty(folder) is true or any exception occurs, including a
        // null connection from openFileConnection; an empty Vector means the folder opened but
        // held no matching entry.
        if (Encoder.isEmpty(folder)) {
            return null;
        }

        FileConnection fileConnection = null;
        Vector files = new Vector();
        boolean convertedFolderToFile = folder.endsWith(fileSeparator);
        try {
            fileConnection = openFileConnection(folder);
            Enumeration fileList = fileConnection.list("*", false);
            while (fileList.hasMoreElements()) {
                String fileName = (String) fileList.nextElement();

                // Keeps only entries that end with the separator and do not start with predef, so
                // plain files and predefined folders are left out.
                if (!fileName.startsWith("predef") && fileName.endsWith(fileSeparator)) {
                    files.addElement(FileUtils.toUrl(folder + (convertedFolderToFile ? "" : fileSeparator) + fileName));
                }
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
        return files;
    }

    public static String getFolderName(String aUri) {
        FileConnection fc = null;
        String folderName = null;
        try {
            // A trailing separator on the name is removed, e.g. music\ becomes music. Any
            // exception, including one from a null connection, leaves the result null.
            fc = openFileConnection(aUri);
            folderName = fc.getName();
            if (folderName.endsWith(fileSeparator)) {
                folderName = folderName.substring(0, folderName.length() - 1);
            }

        } catch (Exception ignored) {
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }
        return folderName;
    }
}
