import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.core.Launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Downloads one entry to the file system or hands DRM content to the installer, reporting each
 * outcome through the status listener. Call init before download.
 */
public final class FileJms {

    private AppDescriptor2 entry = null;
    private ProgressInputStream contentStream;
    private Connection2 source;
    private boolean cancelled = false;
    private Callback statusListener;
    private DisplayController resourceHandler;
    private FileNamer fileNamer = new FileNamer();

    /**
     * The status listener is not checked here, but download calls it on every path, so it must not
     * be null by then.
     */
    public final void init(AppDescriptor2 entry, Callback statusListener,
            DisplayController resourceHandler) {
        if ((resourceHandler == null) || (entry == null))
            throw new IllegalArgumentException("Illegal values in init for FileJMS.");

        this.entry = entry;
        this.statusListener = statusListener;
        this.resourceHandler = resourceHandler;
    }

    /**
     * This function gets the file content and saves it in the file system.
     */
    public final void download(int suiteType, boolean confirmOverwrite) {

        /*
         * Open a connection to the entry URI.
         */
        source = null;
        cancelled = false;
        InputStream inputStream = null;

        try {
            source = ConnectionManager.getInstance().openConnection(
                    entry.getUri());
            // A positive modified value on the entry is used as the chunk size, and only for HTTP
            // client connections.
            if (entry.getModified() > 0 && source instanceof HttpClientConnection) {
                ((HttpClientConnection) source).setChunkSize(entry.getModified());
            }
            inputStream = source.openInputStream((byte[]) null);

            // A null stream is routed through the error handler below, so it reports status 2, or
            // 0 if cancelled. The connection is closed again there.
            if (inputStream == null) {
                source.close();
                throw new ErrorCodeException();
            }
        } catch (ErrorCodeException ece) {
            // Code 13 is reported as status 1 and takes precedence over a user cancel.
            if (ece.getCode() == 13) {
                statusListener.onStatus(1);
            } else if (cancelled) {
                // The download was canceled by user.
                statusListener.onStatus(0);
            } else {
                // Some error with the connection
                statusListener.onStatus(2);
            }

            if (source != null) {
                source.close();
            }

            return;
        }

        /*
         * The connection was successfully established. Get the file name from
         * the content-disposition header.
         */
        if (entry.getCopyright() == null
                || entry.getCopyright().equals("")) {
            // A cancel seen before the name is resolved ends the download here, so no file name or
            // file is produced.
            if (cancelled) {
                // The download was canceled by user.
                statusListener.onStatus(0);

                source.close();

                return;
            }
            // Only the last path component of the header name is kept, so a name such as
            // "a/../b.txt" becomes "b.txt". A name that is "." or ".." becomes empty and fails the
            // check below.
            entry.setCopyright(fileNameOnly(
                    FileUtils.getContentDispositionFilename(source)));
        }
        /*
         * Both the file name and the destination directory are needed.
         *
         * This is done also for DRM content, to ensure there's at least a
         * valid file destination set.
         */
        boolean initOk =
                this.entry.getCopyright() != null && !this.entry.getCopyright().equals("")
                && this.entry.getVendor() != null && !this.entry.getVendor().equals("");

        if (!initOk) {
            // We don't have the file name, cancel the download
            source.close();
            statusListener.onStatus(1);
            return;
        }

        /*
         * Wrap the response stream.
         */
        contentStream = new ProgressInputStream(resourceHandler, source
                .getLength(), inputStream);

        /*
         * Notify about the file name.
         */
        statusListener.onFileEvent(entry.getCopyright(),
                source.getLength());

        long contentSize = 0;
        // A length of -1 means the size is unknown, so the size and space checks are skipped and a
        // write can still fail later.
        if ((contentSize = source.getLength()) != -1) {

            /*
             * Check file size
             */
            if (!FileUtils.isLargerThan(entry.getVendor(), contentSize) || !FileUtils.hasEnoughSpace(contentSize)) {
                statusListener.onStatus(4);
                source.close();
                return;
            }
        }

        /*
         * DRM-protected content is handed to the installer; anything else is
         * written to a file.
         */
        if (entry != null
                && (entry.getName().indexOf("application/vnd.oma") != -1
                || entry.getName().indexOf("application/vnd.ms-wmdrm") != -1)) {
            /*
             * Find a file name that is not taken yet.
             */
            String filename = FileUtils.toFilePath(entry
                    .getVendor())
                    + fileNamer.format(entry.getCopyright());
            // Index 0 yields "0" + name, then "1" + name, and so on. The loop ends at the first
            // path that does not exist.
            int index = 0;

            while (FileUtils.fileExists(filename)) {
                // The parenthesis here differs from the first path: vendor and name are joined
                // before toFilePath, not after it.
                filename = FileUtils.toFilePath((
                        entry.getVendor()
                        + fileNamer.format(Integer.toString(index)
                                + entry.getCopyright())));

                index++;
            }

            boolean installOk;
            try {
                installOk =
                        Installer.getInstaller().saveContent(contentStream, filename, true);
            } catch (SecurityException se) {
                // A security failure from the installer is handled like a failed save.
                installOk = false;
            }

            // If we didn't succeed, show any error.
            if (!installOk) {
                boolean cancelled2 = false;

                // A closed paged stream after a failed save is taken to mean the user cancelled.
                // Any other failure is status 1.
                if (inputStream instanceof PagedInputStream) {
                    cancelled2 = ((PagedInputStream) inputStream).isClosed();
                }

                if (cancelled2) {
                    // The download was canceled by user.
                    statusListener
                            .onStatus(0);
                } else {
                    statusListener
                            .onStatus(1);
                }
            } else {
                // The stored location becomes the renamed path, and that is what launch opens by
                // default.
                entry.setVendor(FileUtils
                        .renameByContentType(filename));

                // Inform about the success.
                statusListener.onFileStored(
                        entry.getVendor());
            }

        } else {
            String tempName = null;
            OutputStream outputStream = null;
            boolean saveFailed = false;

            save: {
                try {
                    /*
                     * Save the content to a file.
                     */
                    tempName = entry.getVendor()
                            + fileNamer.format(entry.getCopyright());

                    // Updated entries are not treated as installer targets and are flagged for
                    // hiding. Overwrite is always allowed from here.
                    outputStream = openOutputStream(tempName,
                            !entry.isUpdated(), entry.isUpdated(),
                            true, suiteType);

                    if (outputStream == null) {
                        // openOutputStream has already reported any status it had. Breaking out
                        // here sends no success notice.
                        break save;
                    }

                    final byte[] buffer = new byte[8192];
                    int nOfBytes = 0;

                    // Reads of zero bytes are skipped rather than treated as end of stream.
                    while (contentStream != null
                            && (nOfBytes = contentStream.read(buffer, 0, buffer.length)) != -1) {
                        if (nOfBytes != 0) {
                            outputStream.write(buffer, 0, nOfBytes);
                        }
                    }
                } catch (IOException ioe) {
                    // A cancel takes precedence. The size check then separates "no room" (4) from
                    // a generic I/O error (2).
                    if (cancelled) {
                        statusListener.onStatus(0);
                    } else if (source != null
                            && !FileUtils.isLargerThan(entry.getVendor(), source.getLength())) {
                        // Not enough space to save file to
                        statusListener.onStatus(4);
                    } else {
                        statusListener.onStatus(2);
                    }
                    // The cancel flag is also cleared here after an I/O failure.
                    cancelled = false;
                    saveFailed = true;
                } finally {
                    // Close the output stream
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }

                // A cancel that aborts the stream without an IOException is caught here, so no
                // success is reported.
                if (!saveFailed) {
                    if (cancelled) {
                        // The downloading was canceled by the user.
                        statusListener.onStatus(0);
                    } else {
                        entry.setVendor(FileUtils.toFilePath(tempName));
                        // Notify about the successful data fetching.
                        statusListener.onFileStored(entry.getVendor());
                    }
                }
            }
        }
        // Close the input stream and the connection.
        try {
            if (source != null) {
                source.close();
            }
            // contentStream was always set once execution reaches this point.
            contentStream.close();
        } catch (IOException ioe) {
            // Nothing to do.
        }
    }

    /**
     * Launches the specified file, or the entry's file if no path is given.
     * Files that cannot be launched are ignored.
     *
     * @param path file path
     * @see Launcher
     */
    public final void launch(String path) {
        // With no explicit path, the entry's stored location is launched instead.
        if ((path == null) && (entry != null)) {
            path = entry.getVendor();
        }
        try {
            Launcher.handleContent(path);
        } catch (IllegalArgumentException iae) {
            // Unable to launch the specified file.
            return;
        }
    }

    /**
     * Aborting the stream makes a blocked read in download return or fail. The flag then picks
     * status 0.
     */
    public final void cancel() {
        if (contentStream != null) {
            contentStream.abort();
        }
        cancelled = true;
    }

    /**
     * Returns the last path component of the given name, or an empty string
     * if it names no file of its own.
     */
    private static String fileNameOnly(String name) {
        // Null is passed through, and download then rejects the empty name.
        if (name == null) {
            return null;
        }
        // Both separators are handled. When neither is present, cut is -1 and the whole name is
        // kept.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(cut + 1);
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    /**
     * Returns null after reporting whatever status applies. The caller must treat null as "already
     * handled".
     */
    private OutputStream openOutputStream(String filePath,
            boolean installer, boolean confirmCreate2, boolean confirmOverwrite,
            int type) throws IOException {
        FileConnection fconn = null;
        OutputStream fos = null;

        try {
            fconn = (FileConnection) Connector.open(
                    FileUtils.toUrl(filePath),
                    Connector.READ_WRITE,
                    false);
        } catch (IOException ioe) {
            throw ioe;
        } catch (SecurityException se) {
            // For type 2, a security failure is reported as status 3. Other types are reported as
            // an I/O failure.
            if (type == 2) {
                statusListener
                        .onStatus(3);
                return null;
            }
            throw new IOException();
        } catch (IllegalArgumentException iae) {
            // File path is malformed
            statusListener
                    .onStatus(1);
            return null;
        }

        if (fconn == null) {
            // no connection
            return null;
        }

        if (fconn.exists()) {
            // Type 2 never overwrites an existing file. For installer targets of type 4, an
            // existing file is reported as status 0.
            if (type == 2) {
                statusListener
                        .onStatus(3);
                return null;
            } else if (installer) {
                if (type == 4) {
                    statusListener
                            .onStatus(0);
                    return null;
                }
            }
            // Overwrite the file
            try {
                // A failed truncate is ignored, so leftover bytes can remain past the new content.
                fconn.truncate(0);
            } catch (IOException ioe) {
                // Truncation failed
            }
        } else {
            try {
                fconn.create();
            } catch (IOException ioe) {
                // A create failure is reported only under the first root directory. Elsewhere the
                // open is still attempted.
                if (FileUtils.toUrl(filePath).startsWith(
                        FileUtils.rootDirPaths[0])) {
                    statusListener.onStatus(6);
                    return null;
                }
            }
        }

        if (confirmCreate2) {
            try {
                fconn.setHidden(true);
            } catch (IOException ioe) {
                // The call is not supported. Do nothing.
            } catch (SecurityException se) {
                // Not enough rights. Do nothing.
            }
        }

        fos = null;
        try {
            fos = fconn.openOutputStream();
        } catch (IOException ioe) {
            // The cause is not kept, and fconn is left open on this path.
            throw new IOException();
        }

        try {
            // Closing the connection after opening the stream leaves the stream usable under the
            // FileConnection contract.
            fconn.close();
        } catch (IOException ioe) {
            // Nothing to do
        }

        return fos;
    }
}
