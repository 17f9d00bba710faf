import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.MIDletSuite;

/**
 * Makes the descriptors that installation works on: from a purchased item and its download entry,
 * from an installed suite's update address or from a URI; load() fetches a suite's JAD.
 */
public final class RequestFactory {
    private static final String JAD_TYPE = "text/vnd.sun.j2me.app-descriptor";

    /** Media classes: see classify. */
    private static final byte IMAGE = 1;
    private static final byte AUDIO = 4;
    private static final byte VIDEO = 5;
    private static final byte UNKNOWN = 9;
    private static final byte PROTECTED = 10;
    private static final byte GENERIC = 18;
    private static final byte STREAM = 21;

    private HttpConnection connection;

    public RequestFactory(DisplayController ui) {
    }

    /**
     * The descriptor of a purchased item's download; null when the entry is no longer valid or
     * names no source. Its name is the content's MIME type and its copyright the file name. A JAD
     * source is a suite (isLoaded), anything else plain content.
     */
    public final AppDescriptor2 createDescriptor(AppDescriptor item, DownloadItem download) {
        String uri = download.getSourceId();
        if (!download.isValid() || uri == null || uri.length() == 0) {
            return null;
        }
        AppDescriptor2 descriptor = fromUri(uri, item.getVersion(), null);
        descriptor.setName(download.getSourceName());
        descriptor.setCopyright(item.getKey());
        if (JAD_TYPE.equals(download.getSourceName()) || uri.toLowerCase().endsWith(".jad")) {
            descriptor.markLoaded(true);
        }
        return descriptor;
    }

    /**
     * The descriptor of an installed suite's update: the JAD fetched from the address its own JAD
     * names (Nokia-Update).
     */
    public final AppDescriptor2 createDescriptor(MIDletSuite suite) throws ErrorCodeException {
        if (suite == null || suite.getJADProperty("Nokia-Update") == null) {
            throw new ErrorCodeException((short) 0);
        }
        return load(fromUri(suite.getJADProperty("Nokia-Update"), null, null));
    }

    /**
     * A descriptor for content at the URI, of the given version (may be null).
     */
    public static AppDescriptor2 fromUri(String uri, String version, String signUri) {
        AppDescriptor2 descriptor = new AppDescriptor2();
        descriptor.setUri(uri);
        if (version != null) {
            descriptor.setVersion(version);
        }
        if (signUri != null) {
            descriptor.setHomepage(signUri);
        }
        return descriptor;
    }

    /**
     * Fetches the suite's JAD from its URI and keeps it beside the phone's saved content.
     */
    public final AppDescriptor2 load(AppDescriptor2 descriptor) throws ErrorCodeException {
        byte[] data;
        try {
            connection = (HttpConnection) Connector.open(descriptor.getUri());
            AppStartupTask.addRequestHeaders(connection);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new ErrorCodeException((short) connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            data = StreamUtils.readBytes(in);
        } catch (ErrorCodeException e) {
            throw e;
        } catch (Exception e) {
            throw new ErrorCodeException((short) 0);
        } finally {
            release();
        }
        String path = FileUtils.getDefaultDirPath() + "\\download.jad";
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(FileUtils.toUrl(path), Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            }
            file.truncate(0);
            OutputStream out = file.openOutputStream();
            out.write(data);
            out.close();
        } catch (Exception e) {
            throw new ErrorCodeException((short) 0);
        } finally {
            StreamUtils.closeQuietly(file);
        }
        descriptor.setData(data);
        applyJad(descriptor, new JADFile(path));
        descriptor.markLoaded(true);
        return descriptor;
    }

    /**
     * Keeps the JAD and its archive's URL, the icon path that SuiteInstaller downloads (stored
     * through setDescription).
     */
    private static void applyJad(AppDescriptor2 descriptor, JADFile jad) {
        descriptor.setJadFile(jad);
        if (jad.getProperty("MIDlet-Jar-URL") != null) {
            descriptor.setDescription(jad.getProperty("MIDlet-Jar-URL"));
        }
    }

    /**
     * Closes a JAD download still open.
     */
    public final void release() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
    }

    /**
     * The media class of a MIME type: 1 image, 4 audio, 5 video, 21 stream, 10 protected and 18
     * generic content (both resolved from the file format), 9 unknown.
     */
    public final byte classify(String mimeType) {
        if (mimeType == null) {
            return UNKNOWN;
        }
        String type = mimeType.toLowerCase();
        if (type.startsWith("image/")) {
            return IMAGE;
        } else if (type.startsWith("audio/")) {
            return AUDIO;
        } else if (type.startsWith("video/")) {
            return VIDEO;
        } else if (type.startsWith("rtsp") || type.indexOf("sdp") != -1) {
            return STREAM;
        } else if (type.startsWith("application/vnd.oma.drm")) {
            return PROTECTED;
        } else if (type.equals("application/octet-stream")) {
            return GENERIC;
        }
        return UNKNOWN;
    }

    /**
     * The media class of a file format (a file name or its extension).
     */
    public final byte resolve(String format) {
        if (format == null) {
            return UNKNOWN;
        }
        String ext = format.toLowerCase();
        ext = ext.substring(ext.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) {
            return IMAGE;
        } else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("amr") || ext.equals("mid") || ext.equals("midi")
                || ext.equals("aac") || ext.equals("m4a") || ext.equals("wma")) {
            return AUDIO;
        } else if (ext.equals("3gp") || ext.equals("mp4")) {
            return VIDEO;
        }
        return UNKNOWN;
    }
}
