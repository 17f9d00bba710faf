/*
 * Shows a screen that plays or displays media, either from an in-memory byte array with a MIME
 * type or from a URI, with an optional text description at the top. startPreview logs a start
 * event, shows a waiting panel for URI sources and starts an InitCheckThread on this screen.
 * initPlayer builds, realizes and starts the Player, then adds a video display or, for audio, a
 * volume bar. Player events reach playerUpdate, which sets the playing, started, buffering and
 * deviceReady flags; onScreenChanged reads those flags to choose the offered commands, and
 * onCommand acts on the player. release tears everything down and sets closed, which ends the
 * progress polling in run.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaPreview extends TitledScreen implements ScreenListener, Runnable, PlayerListener {

    /**
     * Static, so every preview shares it and the last chosen volume carries over to the next
     * player; keyPressed reads it back from the control after each change, so it stays within what
     * the control accepted.
     */
    private static int volumeLevel = 50;
    /**
     * The waiting panel while it is shown, otherwise null; this lets showWaiting and hideWaiting
     * be called repeatedly without stacking or double-removing panels.
     */
    private Alert2 pendingTask = null;
    private VolumeControl volumeControl;
    private TextBlockItem previewItem = null;
    private VideoControl videoControl;
    private ProgressBar progressBar;
    private byte[] data = null;
    private String uri;
    private TreeNode host;
    /**
     * True from startPreview until the finally block of initPlayer; while it is set,
     * onScreenChanged offers only REFRESH_ACTION.
     */
    private boolean inProgress = false;
    private VolumeIndicator volumeBar;
    private MainCommands commands = new MainCommands(null);
    /**
     * Cleared on DEVICE_UNAVAILABLE and set again on DEVICE_AVAILABLE; together with started it
     * decides whether player commands are offered.
     */
    private boolean deviceReady = true;
    /**
     * Set on the first STARTED event only, so the progress bar and its polling thread are created
     * once even if the player is restarted later.
     */
    private boolean started = false;
    private boolean playing = false;
    /**
     * Set by release; the polling loop in run checks it after each sleep, and isClosed exposes it.
     */
    private boolean closed = false;
    /**
     * Set when buffering starts. While it is set, a playing screen does not offer SETTINGS_ACTION,
     * and END_OF_MEDIA on video is not handed to ThreadStopper.
     */
    private boolean buffering = false;
    private boolean fullScreen = false;
    private ContentVariantGroup callback;
    private String mimeType;
    private Player player;
    private Bitmap image = null;

    /**
     * Rejects null data. For image MIME types the bytes are decoded here, so data that cannot be
     * decoded fails at construction instead of at playback.
     */
    public MediaPreview(TreeNode treeNode, ContentVariantGroup contentVariantGroup, byte[] bytes, String mimeType) {
        this(treeNode, contentVariantGroup);
        if (bytes == null) {
            throw new IllegalArgumentException("Invalid data for preview");
        }
        this.data = bytes;
        this.mimeType = mimeType;
        if (bytes != null && mimeType != null && mimeType.startsWith("image")) {
            this.image = ImageUtil.loadImage(bytes, mimeType);
            if (this.image == null) {
                throw new IllegalArgumentException("Invalid data for preview");
            }
        }
    }

    /**
     * The label of the Uri is used as the MIME type; initPlayer checks it against the supported
     * protocols before it creates a player.
     */
    public MediaPreview(TreeNode treeNode, ContentVariantGroup contentVariantGroup, Uri uri, String title) {

        this(treeNode, contentVariantGroup);
        if (uri == null) {
            throw new IllegalArgumentException("Invalid uri for preview");
        }
        this.uri = uri.getUri();
        this.mimeType = uri.getLabel();
        if (title != null) {
            this.setTitle(title);
        }
    }

    /**
     * Both public constructors start here. The description item is built and added to the root
     * container only when the group has a description, and the item is given a 30 pixel tall
     * layout at the top left.
     */
    private MediaPreview(TreeNode treeNode, ContentVariantGroup contentVariantGroup) {
        super(Strings.get(303), false);
        Layout layout;
        this.host = treeNode;
        this.callback = contentVariantGroup;
        if (contentVariantGroup == null || contentVariantGroup.getDescription() == null) {
            return;
        }
        this.previewItem = new TextBlockItem();
        TextRenderer rendererFont = SkinManager.getInstance().getPendingSkin().getStyle((short) 402);
        this.previewItem.setContent(contentVariantGroup.getDescription(), rendererFont, 2, 17);
        (layout = new Layout()).setPosition(0, 0);
        layout.setSize(0, 30);
        this.previewItem.setLayout(layout);
        ComponentGroup componentGroup = this.getRootContainer();
        componentGroup.addChild(this.previewItem, false);
    }

    /**
     * inProgress is set before anything else, so the command menu shows only refresh until
     * initPlayer finishes.
     */
    public final void startPreview() {
        this.inProgress = true;
        if (LogManager.isActive()) {
            String extra = null;
            if (this.host != null) {
                extra = this.host.toLocator().getExtra();
            }
            EventLog eventLog;
            // When code 2300 is active, the event gets extension 7 with the host item id (or the
            // uri when there is no host) and extension 4 with the formatted locator of the current
            // channel item, if there is one.
            if ((eventLog = LogManager.getInstance().getEntry(extra, LogManager.isValidCode((short) 2300))) != null) {
                ItemKey itemKey = this.host != null ? this.host.toLocator() : null;
                StpEventRecord stpEventRecord;
                (stpEventRecord = eventLog.addEntry((short) 2300, itemKey, null, itemKey)).putExtension((byte) 7, itemKey != null ? itemKey.getId() : this.uri);
                TreeNode treeNode;
                if ((treeNode = ChannelManager.getInstance().getRoot().getCurrentItem()) != null) {
                    stpEventRecord.putExtension((byte) 4, UrlUtil.formatUrl(treeNode.toLocator()));
                }
                LogManager.getInstance().storeEntry(eventLog, false);
            }
        }
        // Only URI sources get the waiting panel here. It is removed on the first STARTED event,
        // on bufferingStopped, or by release.
        if (this.uri != null) {
            this.showWaiting();
        }
        new InitCheckThread(this).start();
    }

    /**
     * An unsupported result shows string 172 and logs event 2301; any other failure shows string
     * 171. Both cases end by releasing the screen.
     */
    private void reportFailure(boolean unsupported) {
        String message;
        if (unsupported) {
            message = Strings.get(172);
            if (LogManager.isActive()) {
                String extra = null;
                if (this.host != null) {
                    extra = this.host.toLocator().getExtra();
                }
                EventLog eventLog;
                if ((eventLog = LogManager.getInstance().getEntry(extra, true)) != null) {
                    eventLog.addEntry((short) 2301, this.host != null ? this.host.toLocator() : null, null, this.host != null ? this.host.toLocator() : null);
                    LogManager.getInstance().storeEntry(eventLog, false);
                }
            }
        } else {
            message = Strings.get(171);
        }
        ScreenDialog.showInfo(message);
        this.release();
    }

    /**
     * closed is set first so the polling thread stops. The listener is removed before deallocate
     * and close, so teardown does not call playerUpdate again. An IllegalStateException from
     * deallocate is ignored so that close still runs.
     */
    private void release() {
        this.closed = true;
        this.videoControl = null;
        this.volumeControl = null;
        if (this.player != null) {
            this.player.removePlayerListener(this);
            try {
                this.player.deallocate();
            } catch (IllegalStateException illegalStateException) {
            }
            this.player.close();
        }
        this.player = null;
        this.volumeBar = null;
        this.progressBar = null;
        this.previewItem = null;
        this.image = null;
        this.data = null;
        ScreenManager.getInstance().remove(this);
        // Hiding the waiting panel here covers failures that happen before the first STARTED
        // event, which would otherwise leave the panel on screen.
        this.hideWaiting();
        System.gc();
    }

    private void showWaiting() {
        if (this.pendingTask == null) {
            this.pendingTask = ScreenDialog.showPanel(Strings.get(316), 0);
        }
    }

    private void hideWaiting() {
        if (this.pendingTask != null) {
            ScreenManager.getInstance().remove(this.pendingTask);
            this.pendingTask = null;
        }
    }

    /**
     * Does nothing without a video control. Full screen pins the display to the top left; windowed
     * mode centres it in the area below the description.
     */
    private void applyFullScreen(boolean fullScreen) {
        if (this.videoControl == null) {
            return;
        }
        try {
            this.videoControl.setDisplayFullScreen(fullScreen);
            if (fullScreen) {
                this.videoControl.setDisplayLocation(0, 0);
            } else {
                int textHeight = 0;
                if (this.previewItem != null) {
                    Bounds bounds;
                    textHeight = (bounds = this.previewItem.getView()).getHeight();
                }
                if (this.image != null) {
                    // scale the image size down to fit the area left below the text
                    int displayHeight = this.image.getHeight();
                    int displayWidth = this.image.getWidth();
                    int width = this.getWidth();
                    int height = this.getHeight() - textHeight;
                    // Worked example: a 400x300 image on a 240x320 screen with 30 pixels of text
                    // gives an area of 240x290. The width limit makes it 240x180, and the height
                    // limit does not apply because 180 is under 290.
                    if (displayWidth > width) {
                        displayHeight = displayHeight * width / displayWidth;
                        displayWidth = width;
                    }
                    if (displayHeight > height) {
                        displayWidth = displayWidth * height / displayHeight;
                        displayHeight = height;
                    }
                    this.videoControl.setDisplaySize(displayWidth, displayHeight);
                }
                // Continuing the example: x = (240 - 240) / 2 = 0 and y = (320 - 180 + 30) / 2 =
                // 85, which centres the image in the 290 pixel area below the text.
                this.videoControl.setDisplayLocation((this.getWidth() - this.videoControl.getDisplayWidth()) / 2, (this.getHeight() - this.videoControl.getDisplayHeight() + textHeight) / 2);
            }
            // Recorded only after the control calls succeed; a MediaException keeps the previous
            // mode, so the offered PLAY/STOP command still matches the display.
            this.fullScreen = fullScreen;
        } catch (MediaException mediaException) {
            return;
        }
    }

    /**
     * True only when Manager reports at least one protocol for the content type; a null or empty
     * array means unsupported.
     */
    public static boolean isProtocolSupported(String contentType) {
        String[] protocols;
        if ((protocols = Manager.getSupportedProtocols(contentType)) != null && protocols.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the command set on each refresh. REFRESH_ACTION is always offered except when the
     * player is playing and not buffering; in that case UPDATE_ACTION and SETTINGS_ACTION are
     * offered instead.
     */
    public final void onScreenChanged(ScreenCommandHandler screenCommandHandler, Displayable displayable) {
        int hasStop = 0;
        if (!this.inProgress) {
            if (this.callback != null) {
                this.callback.validate(screenCommandHandler);
            }
            if (this.deviceReady || this.started) {
                // Player commands need a positive duration or -1, which is the Player constant for
                // an unknown duration; a zero-length player gets none.
                if (this.player != null && (this.player.getDuration() > 0L || this.player.getDuration() == -1L)) {
                    if (this.playing) {
                        screenCommandHandler.showCommand(MainCommands.UPDATE_ACTION);
                        if (!this.buffering) {
                            screenCommandHandler.showCommand(MainCommands.SETTINGS_ACTION);
                            hasStop = 1;
                        }
                    } else {
                        screenCommandHandler.showCommand(MainCommands.MEDIA_ACTION);
                    }
                }
                if (this.videoControl != null) {
                    // The offered command switches the mode: STOP_ACTION in full screen and
                    // PLAY_ACTION otherwise, and onCommand maps them to leaving and entering full
                    // screen.
                    screenCommandHandler.showCommand(this.fullScreen ? MainCommands.STOP_ACTION : MainCommands.PLAY_ACTION);
                }
            }
        }
        if (hasStop == 0) {
            screenCommandHandler.showCommand(MainCommands.REFRESH_ACTION);
        }
    }

    /**
     * MEDIA_ACTION starts the player. UPDATE_ACTION and SETTINGS_ACTION stop it, and
     * SETTINGS_ACTION also rewinds to 0. REFRESH_ACTION releases the screen. PLAY/STOP switch full
     * screen. Any other command releases the screen and is passed on. MediaExceptions are ignored
     * so the screen stays usable.
     */
    public final void onCommand(CommandSpec commandSpec, Displayable displayable) {
        if (commandSpec == MainCommands.MEDIA_ACTION) {
            if (this.player != null) {
                try {
                    this.player.start();
                } catch (MediaException mediaException) {
                }
            }
        } else if (commandSpec != MainCommands.SETTINGS_ACTION && commandSpec != MainCommands.UPDATE_ACTION) {
            if (commandSpec == MainCommands.REFRESH_ACTION) {
                this.release();
            } else if (commandSpec == MainCommands.PLAY_ACTION) {
                this.applyFullScreen(true);
            } else if (commandSpec == MainCommands.STOP_ACTION) {
                this.applyFullScreen(false);
                this.refresh();
            } else {
                this.release();
                // Relies on callback being set, since its key is passed along with the host.
                this.commands.dispatchCommand(commandSpec, this.host, this.callback.getKey(), false);
            }
        } else if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException mediaException) {
            }
            if (commandSpec == MainCommands.SETTINGS_ACTION) {
                try {
                    this.player.setMediaTime(0L);
                } catch (MediaException mediaException) {
                }
            }
        }
        // Every command ends with a refresh so that onScreenChanged recomputes the commands from
        // the new player state.
        ScreenManager.getInstance().refresh(this);
    }

    public final void onKey(short key, Displayable displayable) {
    }

    protected final void keyPressed(int keyCode) {
        if (this.volumeControl != null) {
            try {
                int gameAction;
                // Game actions 2 and 5 are Canvas LEFT and RIGHT, which lower and raise the level
                // by 10; in right-to-left layouts the directions are swapped.
                if ((gameAction = this.getGameAction(keyCode)) == 2) {
                    volumeLevel -= AppStartupTask.isRightToLeft() ? -10 : 10;
                } else if (gameAction == 5) {
                    volumeLevel += AppStartupTask.isRightToLeft() ? -10 : 10;
                }
                this.volumeControl.setLevel(volumeLevel);
                // Reading the level back keeps the shared value in the control's range: at 100,
                // pressing RIGHT sets 110, the control clamps it to 100, and 100 is stored.
                volumeLevel = this.volumeControl.getLevel();
            } catch (IllegalArgumentException illegalArgumentException) {
            }
        }
        super.keyPressed(keyCode);
    }

    /**
     * Events are matched by reference, which works for the interned PlayerListener constants and
     * equal string literals. Only a handled change sets repaint and triggers a screen refresh.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        int repaint = 0;
        if (event == PlayerListener.STARTED) {
            if (!this.started) {
                this.started = true;
                // Only audio gets the progress bar and the run polling thread; video shows its own
                // display.
                if (this.videoControl == null) {
                    this.progressBar = new ProgressBar();
                    Layout layout = new Layout();
                    this.progressBar.onStart((int) player.getDuration());
                    this.progressBar.onEnd((int) player.getMediaTime());
                    layout.setPosition(10, 10);
                    layout.setSize(50, 20);
                    this.progressBar.setLayout(layout);
                    ComponentGroup componentGroup = this.getRootContainer();
                    componentGroup.addChild(this.progressBar, false);
                    new Thread(this).start();
                    this.refresh();
                }
                this.hideWaiting();
            }
            this.playing = true;
            repaint = 1;
        } else if (event != PlayerListener.END_OF_MEDIA && event != "stoppedAtTime" && event != PlayerListener.STOPPED && event != PlayerListener.ERROR && event != PlayerListener.CLOSED) {
            if (event == PlayerListener.DEVICE_UNAVAILABLE) {
                this.deviceReady = false;
                if (this.playing) {
                    if (!this.started) {
                        this.reportFailure(false);
                    }
                    this.playing = false;
                    try {
                        player.setMediaTime(0L);
                    } catch (MediaException mediaException) {
                    }
                }
                repaint = 1;
            } else if (event == PlayerListener.DEVICE_AVAILABLE) {
                this.deviceReady = true;
                repaint = 1;
            } else if (event == PlayerListener.VOLUME_CHANGED) {
                if (this.volumeControl != null) {
                    volumeLevel = this.volumeControl.getLevel();
                }
                if (this.volumeBar != null) {
                    this.volumeBar.setLevel(this.volumeControl.getLevel());
                }
            } else if (event == "bufferingStarted") {
                this.showWaiting();
                this.buffering = true;
                try {
                    if (this.player.getState() == Player.STARTED) {
                        this.player.stop();
                        this.player.setLoopCount(1);
                        this.player.start();
                    } else {
                        this.player.setLoopCount(1);
                    }
                } catch (MediaException mediaException) {
                } catch (IllegalStateException illegalStateException) {
                }
                repaint = 1;
            } else if (event == "bufferingStopped") {
                this.hideWaiting();
                repaint = 1;
            }
        } else {
            // On video the end of media is handed to ThreadStopper on its own thread, and the
            // method returns before the rewind, logging and flag updates below.
            if (this.videoControl != null && event == PlayerListener.END_OF_MEDIA && !this.buffering) {
                new Thread(new ThreadStopper(this)).start();
                return;
            }
            // Rewinding after an error or end of media lets a later MEDIA_ACTION play from the
            // start.
            if (event == PlayerListener.ERROR || event == PlayerListener.END_OF_MEDIA) {
                try {
                    player.setMediaTime(0L);
                } catch (MediaException mediaException) {
                }
            }
            if (event == PlayerListener.END_OF_MEDIA && LogManager.isActive()) {
                String extra = null;
                if (this.host != null) {
                    extra = this.host.toLocator().getExtra();
                }
                EventLog eventLog;
                // Logs end of playback as event 2310, with the same extensions as the start event
                // in startPreview.
                if ((eventLog = LogManager.getInstance().getEntry(extra, LogManager.isValidCode((short) 2310))) != null) {
                    ItemKey itemKey = this.host != null ? this.host.toLocator() : null;
                    StpEventRecord stpEventRecord;
                    (stpEventRecord = eventLog.addEntry((short) 2310, itemKey, null, itemKey)).putExtension((byte) 7, itemKey != null ? itemKey.getId() : this.uri);
                    TreeNode treeNode;
                    if ((treeNode = ChannelManager.getInstance().getRoot().getCurrentItem()) != null) {
                        stpEventRecord.putExtension((byte) 4, UrlUtil.formatUrl(treeNode.toLocator()));
                    }
                    LogManager.getInstance().storeEntry(eventLog, false);
                }
            }
            // Every event in this group leaves the player not playing, so the next refresh offers
            // MEDIA_ACTION to start it again.
            this.playing = false;
            repaint = 1;
        }
        if (repaint != 0) {
            ScreenManager.getInstance().refresh(this);
        }
    }

    /**
     * Package-level accessor for the closed flag, used from outside this instance.
     */
    static boolean isClosed(MediaPreview mediaPreview) {
        return mediaPreview.closed;
    }

    /**
     * The steps must stay in this order: the listener is added before realize so no event is
     * missed, and realize comes before getControl because controls are only available once the
     * player is realized.
     */
    static void initPlayer(MediaPreview prev) {
        try {
            if (prev.uri != null) {
                // A URI source whose MIME type has no supported protocol is reported as
                // unsupported before any player is created.
                if (prev.mimeType != null && !isProtocolSupported(prev.mimeType)) {
                    prev.reportFailure(true);
                    return;
                }
                System.gc();
                prev.player = Manager.createPlayer(prev.uri);
            } else {
                InputStream inputStream = new ByteArrayInputStream(prev.data);
                prev.player = Manager.createPlayer(inputStream, prev.mimeType);
                inputStream.close();
            }
            prev.player.addPlayerListener(prev);
            prev.player.realize();
            prev.videoControl = (VideoControl) prev.player.getControl("VideoControl");
            if (prev.videoControl != null) {
                // Mode 1 is VideoControl's direct-video mode, drawn on this screen; video then
                // loops without end.
                prev.videoControl.initDisplayMode(1, prev);
                prev.applyFullScreen(false);
                prev.player.setLoopCount(-1);
                prev.videoControl.setVisible(true);
            }
            prev.volumeControl = (VolumeControl) prev.player.getControl("VolumeControl");
            if (prev.volumeControl != null) {
                prev.volumeControl.setLevel(volumeLevel);
                // The volume bar is added only for audio, at (10,10) with size 50x100, and starts
                // at the shared level.
                if (prev.videoControl == null) {
                    prev.volumeBar = new VolumeIndicator();
                    prev.volumeBar.setLevel(volumeLevel);
                    Layout layout;
                    (layout = new Layout()).setPosition(10, 10);
                    layout.setSize(50, 100);
                    prev.volumeBar.setLayout(layout);
                    ComponentGroup componentGroup = prev.getRootContainer();
                    componentGroup.addChild(prev.volumeBar, false);
                }
            }
            prev.player.prefetch();
            prev.player.start();
        } catch (IOException iOException) {
            prev.reportFailure(true);
        } catch (MediaException mediaException) {
            // A MediaException whose message contains "error" is reported as a general failure;
            // any other message is reported as unsupported media.
            if (mediaException.getMessage().indexOf("error") != -1) {
                prev.reportFailure(false);
            } else {
                prev.reportFailure(true);
            }
        } catch (SecurityException securityException) {
            prev.release();
            ScreenDialog.showAlert(Strings.get(187));
        } catch (OutOfMemoryError outOfMemoryError) {
            prev.release();
            ScreenDialog.showAlert(Strings.get(176));
        } catch (Exception exception) {
            prev.reportFailure(false);
        } finally {
            // Runs on every path, including failures, so inProgress is cleared and the refreshed
            // screen shows its normal commands again.
            System.gc();
            prev.refresh();
            prev.inProgress = false;
        }
    }

    /**
     * Polls every 100 ms, passing duration and media time to the progress bar. It ends when
     * release clears the bar or sets closed.
     */
    public final void run() {
        while (this.progressBar != null) {
            this.progressBar.onStart((int) this.player.getDuration());
            this.progressBar.onEnd((int) this.player.getMediaTime());
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
            if (this.closed) {
                break;
            }
        }
    }

    /**
     * Package-level accessor for the player, which release sets to null.
     */
    static Player getPlayer(MediaPreview mediaPreview) {
        return mediaPreview.player;
    }
}
