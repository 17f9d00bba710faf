/*
 * Previews the media Uri that metadata.getMaxValue returns. The constructor checks the type and
 * device support and logs event 6003 when logging is active. It then either calls startPreview
 * directly or waits for an answer on previewForm. startPreview streams rtsp/rtp URLs into a
 * MediaPreview, passes DRM and flash content to a DownloadManager, and otherwise queues a
 * DownloadRequest on the TaskManager while errorForm shows progress. onTaskFinished and
 * onTaskFailed settle the MIME type, open a MediaPreview on the bytes or report an error, then
 * take down errorForm and the wait screen; onCommand routes each panel's answer back into this
 * flow.
 */
import java.util.Hashtable;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public final class MediaPreview2 implements CommandListener2, TaskListener, Callback {
    /**
     * Confirmation panel shown by the constructor before previewing; onCommand clears it once it
     * is answered.
     */
    private Alert2 previewForm;
    /**
     * Panel shown while the DownloadRequest runs; while it is non-null, startPreview will not
     * queue a second download.
     */
    private Alert2 errorForm;
    private Alert2 fileForm = null;
    private Uri source;
    private String sourceUrl;
    private String mimeType;
    private ContentVariantGroup metadata;
    private ItemKey context = null;
    private DownloadRequest download;
    /**
     * Downloaded audio bytes held until fileForm is answered in onCommand.
     */
    private byte[] pendingData = null;
    /**
     * Set only in the DownloadManager branch of startPreview; onStatus calls it, so that branch
     * must have run first.
     */
    private DisplayController player;

    public MediaPreview2(ContentVariantGroup mMetadata, ItemKey itemKey) {
        if (mMetadata != null) {
            // A missing variant gets the same exception as a missing metadata object.
            if (mMetadata.getMaxValue() == null) {
                throw new IllegalArgumentException("PreviewManager metadata null");
            } else {
                metadata = mMetadata;
                source = mMetadata.getMaxValue();
                context = itemKey;
                sourceUrl = source.getUri();
                mimeType = source.getLabel();
                // A label of video/3gp is rewritten as video/3gpp before any check uses it.
                if ("video/3gp".equals(mimeType)) {
                    mimeType = "video/3gpp";
                }

                EventLog eventLog;
                if (LogManager.isActive() && (eventLog = LogManager.getInstance().getEntry((String) null, LogManager.isValidCode((short) 6003))) != null) {
                    eventLog.addEntry((short) 6003, context, (Date) null, (ItemKey) null);
                    LogManager.getInstance().storeEntry(eventLog, false);
                }

                // Only audio, video and image types are checked here; other types, including null,
                // go straight to the confirmation step.
                if (mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/") || mimeType.startsWith("image/"))) {
                    if (!MediaPreview.isProtocolSupported(mimeType)) {
                        ScreenDialog.showAlert(Strings.get(172));
                        if (LogManager.isActive() && (eventLog = LogManager.getInstance().getEntry((String) null, true)) != null) {
                            eventLog.addEntry((short) 2301, context, (Date) null, context);
                            LogManager.getInstance().storeEntry(eventLog, false);
                        }
                        return;
                    }

                    if (mimeType.startsWith("audio/")) {
                        // checks that the device can play sound at all
                        try {
                            // A MediaException here ends the constructor with an alert, so no
                            // panel or download is started.
                            Manager.playTone(60, 1, 0);
                        } catch (MediaException e) {
                            ScreenDialog.showAlert(Strings.get(171));
                            return;
                        }
                    }
                }

                // Null URLs and local paths starting with "/" start at once, as does everything
                // when setting 129 is off; otherwise the user confirms first.
                if (sourceUrl == null || sourceUrl.startsWith("/") || !Settings.isTrue((short) 129)) {
                    startPreview();
                    return;
                }

                previewForm = ScreenDialog.showResourcePanel(Strings.format(301, new String[]{mMetadata.getName()}), ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
            }
        } else {
            throw new IllegalArgumentException("PreviewManager metadata null");
        }
    }

    private void startPreview() {
        // rtsp and rtp URLs are streamed through MediaPreview with a Uri; every other URL, or
        // none, is downloaded first.
        if (sourceUrl == null || !sourceUrl.startsWith("rtsp://") && !sourceUrl.startsWith("rtp://")) {
            // DRM messages and flash content go to a DownloadManager built with this instance; its
            // UI is kept in player.
            if ("application/vnd.oma.drm.message".equals(mimeType) || "application/x-shockwave-flash".equals(mimeType)) {
                DownloadManager downloadManager = new DownloadManager(this);
                player = downloadManager.getUi();
                player.hideOthers(null);
                downloadManager.download(sourceUrl, mimeType, metadata.getName());
                return;
            }

            // A second call while the download panel is up does nothing, so repeated requests
            // queue only one task.
            if (errorForm == null) {
                String uri = Strings.get(300);
                errorForm = ScreenDialog.showPanelWithListener(uri, 0, this);
                if (sourceUrl != null) {
                    download = new DownloadRequest(sourceUrl);
                    download.setAlert(errorForm);
                    download.setCallback(this);
                    TaskManager taskManager;
                    (taskManager = TaskManager.getInstance()).addTask(download);
                } else {
                    // With no URL there is nothing to fetch, so the panel is removed straight away
                    // and an alert is shown.
                    ScreenManager.getInstance().remove(errorForm);
                    errorForm = null;
                    ScreenDialog.showAlert(Strings.get(178));
                }
            }
        } else {
            MediaPreview mediaPreview = new MediaPreview(StoreRegistry.getStringStore().findEntry(context), metadata, new Uri(sourceUrl, mimeType), null);
            ScreenManager.getInstance().push(mediaPreview);
            mediaPreview.startPreview();
        }

    }

    /**
     * context may be null, in which case MediaPreview gets no item.
     */
    private void startPlayback(byte[] data) {
        TreeNode item = null;
        if (context != null) {
            item = StoreRegistry.getStringStore().findEntry(context);
        }

        MediaPreview mediaPreview = new MediaPreview(item, metadata, data, mimeType);
        ScreenManager.getInstance().push(mediaPreview);
        mediaPreview.startPreview();
    }

    public final void onCommand(CommandSpec commandSpec, Displayable display) {
        // The panel is removed on any command; startPreview runs only for CANCEL_ACTION.
        if (display == previewForm) {
            ScreenManager.getInstance().remove(previewForm);
            previewForm = null;
            if (commandSpec == MainCommands.CANCEL_ACTION) {
                startPreview();
            }
        } else if (display == fileForm) {
            if (commandSpec == MainCommands.CANCEL_ACTION) {
                try {
                    // An OutOfMemoryError while opening the bytes is swallowed without a message;
                    // other exceptions show string 178.
                    startPlayback(pendingData);
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                    ScreenDialog.showInfo(Strings.get(178));
                }
            }

            ScreenManager.getInstance().remove(fileForm);
        } else if (display == errorForm && commandSpec == MainCommands.SEARCH_ACTION && download != null) {
            ScreenDialog.showWaitScreen();
            download.cancel();
            return;
        }

    }

    public final void onKey(short i, Displayable display) {
    }

    public final void onTaskStarted(CancellableTask task) {
    }

    /**
     * Picks a MIME type, then opens a viewer or records a message. In every outcome, finally drops
     * the download, shows any message, removes the progress panel and hides the wait screen.
     */
    public final void onTaskFinished(CancellableTask task, Vector vector) {
        DownloadRequest downloadRequest = (DownloadRequest) task;
        byte[] data = downloadRequest.getData();
        String message = null;

        try {
            // A non-empty source label wins over the server's content-type header, which in turn
            // wins over the file extension.
            if (source != null && source.getLabel() != null && !"".equals(source.getLabel())) {
                mimeType = source.getLabel();
                if ("video/3gp".equals(mimeType)) {
                    mimeType = "video/3gpp";
                }
            } else if (downloadRequest != null) {
                Hashtable hashtable;
                String header;
                if ((hashtable = downloadRequest.getHeaders()) != null
                        && (header = (String) hashtable.get("content-type")) != null && !"".equals(header)) {
                    mimeType = header;
                } else {
                    // no type given: guess it from the file extension
                    String path = source.getUri().toLowerCase();
                    mimeType = null;
                    // Matching uses the lower-cased URI, so ".JPG" gives image/jpeg. ".mp4" maps
                    // to audio/mpeg4 and therefore takes the audio branch below. An unknown
                    // extension leaves mimeType null.
                    if (!path.endsWith(".jpg") && !path.endsWith(".jpeg") && !path.endsWith(".jpe")) {
                        if (path.endsWith(".png")) {
                            mimeType = "image/png";
                        } else if (path.endsWith(".gif")) {
                            mimeType = "image/gif";
                        } else if (path.endsWith(".bmp")) {
                            mimeType = "image/bmp";
                        } else if (path.endsWith(".svg")) {
                            mimeType = "image/svg+xml";
                        } else if (path.endsWith(".wav")) {
                            mimeType = "audio/wav";
                        } else if (path.endsWith(".mid")) {
                            mimeType = "audio/midi";
                        } else if (path.endsWith(".mp3")) {
                            mimeType = "audio/mpeg3";
                        } else if (path.endsWith(".mp4")) {
                            mimeType = "audio/mpeg4";
                        } else if (path.endsWith(".au")) {
                            mimeType = "audio/basic";
                        } else if (path.endsWith(".awb")) {
                            mimeType = "audio/amr-wb";
                        } else if (path.endsWith(".amr")) {
                            mimeType = "audio/amr";
                        } else if (path.endsWith(".aac")) {
                            mimeType = "audio/mp4";
                        } else if (path.endsWith(".wma")) {
                            mimeType = "audio/x-ms-wma";
                        } else if (path.endsWith(".3gp")) {
                            mimeType = "video/3gpp";
                        } else if (path.endsWith(".3g2")) {
                            mimeType = "video/3gpp2";
                        }
                    } else {
                        mimeType = "image/jpeg";
                    }
                }
            } else {
                mimeType = null;
            }

            System.gc();
            // The return still runs finally, which shows the message and takes down the panel.
            if (mimeType == null) {
                message = Strings.get(172);
                return;
            }

            if (mimeType.startsWith("image/")) {
                try {
                    startPlayback(data);
                } catch (RuntimeException e) {
                    message = Strings.get(302);
                }
            } else if (mimeType.startsWith("audio/")) {
                // With setting 131 on, audio waits for the fileForm answer, and the bytes stay in
                // pendingData until then.
                if (!Settings.isTrue((short) 131)) {
                    startPlayback(data);
                } else {
                    fileForm = ScreenDialog.showResourcePanel(Strings.get(125), ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
                    pendingData = data;
                }
            } else if (mimeType.startsWith("video/")) {
                startPlayback(data);
            } else {
                message = Strings.get(172);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory anywhere above gives string 176, the same text onTaskFailed
            // shows for code 2.
            message = Strings.get(176);
        } finally {
            download = null;
            if (message != null) {
                ScreenDialog.showInfo(message);
            }

            ScreenManager.getInstance().remove(errorForm);
            errorForm = null;
            ScreenDialog.hideWaitScreen();
        }

    }

    /**
     * CodedException code 0 gives an error dialog with string 147, code 2 gives string 176, and
     * anything else gives string 178. The panel is then closed, and when logging accepts it, a
     * 2301 event carrying sourceUrl is logged under the context's extra.
     */
    public final void onTaskFailed(CancellableTask cancellableTask, Exception exception) {
        if (exception instanceof CodedException && ((CodedException) exception).getCode() == 0) {
            ScreenDialog.showError(Strings.get(147));
        } else if (exception instanceof CodedException && ((CodedException) exception).getCode() == 2) {
            ScreenDialog.showInfo(Strings.get(176));
        } else {
            ScreenDialog.showInfo(Strings.get(178));
        }

        if (errorForm != null) {
            ScreenManager.getInstance().remove(errorForm);
            errorForm = null;
        }

        EventLog eventLog;
        if (LogManager.isActive() && (eventLog = LogManager.getInstance().getEntry(context != null ? context.getExtra() : null, LogManager.isValidCode((short) 2301))) != null) {
            StpEventRecord stpEventRecord;
            (stpEventRecord = eventLog.addEntry((short) 2301, context, (Date) null, context)).putExtension((byte) 1, sourceUrl);
            LogManager.getInstance().storeEntry(eventLog, false);
        }

        download = null;
        ScreenDialog.hideWaitScreen();
    }

    /**
     * Launches the file through the factory's handler, then opens it read-write (mode 3) and
     * deletes it if it exists; any failure while opening or deleting ends silently.
     */
    public final void deleteFile(String fileName) {
        Factory.getInstance();
        FileJms fileJms = Factory.createFileHandler();
        fileJms.launch(fileName);

        try {
            FileConnection fileConnection = (FileConnection) Connector.open(FileUtils.toUrl(fileName), 3);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }

            StreamUtils.closeQuietly(fileConnection);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Status 4 shows string 211, status 0 shows an error with string 196, and any other value
     * shows string 178; player.hideOthers(null) is called after the message.
     */
    public final void onStatus(int i) {
        if (i == 4) {
            ScreenDialog.showInfo(Strings.get(211));
        } else if (i == 0) {
            ScreenDialog.showError(Strings.get(196));
        } else {
            ScreenDialog.showInfo(Strings.get(178));
        }

        player.hideOthers((Displayable) null);
    }

    public final void onFileEvent(String s, long j) {
    }

    public final void onFileStored(String path) {
    }


}
