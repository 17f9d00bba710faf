import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet lifecycle entry; buildScreen starts this object as a background thread, and commandAction
 * only serves the exit command on the error form.
 */
public class MainMidlet extends MIDlet implements Runnable, CommandListener {
    private SplashCanvas screen;
    /**
     * Static, so it is set only after run() finishes without a Throwable; destroyApp uses it to
     * call AppStartupTask.launch at most once per successful start.
     */
    private static boolean started = false;
    private byte launchMode;
    private boolean shown = false;

    public MainMidlet() {
        // Storage must be initialized before Settings.init and before buildScreen writes its cache
        // check.
        StoreManager.init(new RecordStorage(), new ConnectionFactory());

        try {
            Settings.init(this);
        } catch (Exception e) {
            // Startup continues without the settings
        }
    }

    public final Displayable buildScreen(byte flags) {
        // Reset the launch mode to a normal start
        launchMode = 0;

        // Initialize the screen manager
        Display display = Display.getDisplay(this);
        ScreenManager.init(display);

        // Allocate test data to verify the cache is sufficient
        try {
            // Writing and deleting 5120 bytes proves the store can hold at least that much; any
            // failure is reported through showError as "outOfCache" and no screen is returned.
            byte[] testData = new byte[5120];
            StoreManager.getInstance().saveBytes("cacheCheck", testData);
            StoreManager.getInstance().delete("cacheCheck");
        } catch (Exception e) {
            // showError maps this exact message to the out-of-memory string (420).
            Throwable err = new Exception("outOfCache");
            showError(err); return null;
        }

        // Display a screen showing the splash image
        try {
            Skin skin = SkinManager.getInstance().getPendingSkin();
            // If the pending skin throws IllegalStateException, screen stays null, and run() will
            // then fail on screen.showFor and report through showError.
            screen = new SplashCanvas(skin.getImage((short) 207));
        } catch (IllegalStateException e) {
            showError(e);
            notifyDestroyed();
        }

        // Startup work runs off the lifecycle thread so startApp can return and the splash can be
        // painted.
        Thread thread = new Thread(this);
        thread.start();
        return screen;
    }

    /**
     * The main thread processing entry point, started from buildScreen.
     * Shows the splash screen, checks the configuration and then opens
     * the first screen for the launch mode.
     */
    public void run() {
        try {
            // Lets the display show the splash before the slower checks begin.
            Thread.yield();

            // Splash duration comes from the skin, defaulting to 2000 ms when absent.
            int splashTime = SkinManager.getInstance().getPendingSkin().getInt((short) 170, 2000);
            screen.showFor(splashTime);
            ScreenManager.getInstance().setScreenSize(screen.getWidth(), screen.getHeight());

            // A SAX parser is required
            if (!XmlParserFactory.isSaxAvailable()) {
                throw new IllegalStateException("Required SAX parser not available on device.");
            }

            // Refresh the session when enabled
            if (Settings.isTrue((short) 160)) {
                SessionManager.getInstance().refresh();
            }

            // Verify the configured master server is valid
            String urlText = Settings.getString((short) 102);
            try {
                ChannelManager.setMasterServer(urlText);
            } catch (IllegalArgumentException e) {
                // Any invalid or missing master server aborts startup with this message on the
                // error screen.
                throw new IllegalStateException("Master server not defined or invalid");
            }

            screen.awaitDismiss();

            // Perform first-run or upgrade dialogs
            boolean upgrade = Settings.isTrue((short) 100);
            boolean reset = Settings.isTrue((short) 119);
            // A reset on its own, without an upgrade, clears the stores and the purchase cache
            // before the dialogs.
            if (reset && !upgrade) {
                StoreRegistry.shutdownStores();
                PurchaseCache.removeAll();
            }

            // A declined confirmation returns before clearing flags 100 and 119, so the dialog
            // appears again on the next launch.
            {
                if (upgrade || reset) {
                    ScreenDialog dialog = new ScreenDialog(new AboutForm(true), 1, null);
                    dialog.showAndWait();

                    if (!ScreenDialog.confirm(Strings.get(128),
                            AppStartupTask.getTitle(), 129)) {
                        // notifyDestroyed does not end this thread, so it returns here to skip the
                        // launch mode switch below.
                        notifyDestroyed();
                        return;
                    }
                }

                ChannelManager manager = ChannelManager.getInstance();
                manager.stop();

                // Clearing both flags and saving keeps the first-run dialog from repeating once it
                // has been accepted.
                Settings.set((short) 100, Settings.FALSE_TEXT);
                Settings.set((short) 119, Settings.FALSE_TEXT);
                boolean notifyRestart = AppStartupTask.isVersionChanged();
                Settings.set((short) 139, notifyRestart ?
                        Settings.TRUE_TEXT : Settings.FALSE_TEXT);
                Settings.save();
            }

            // If launched with the scheme URL, initiate processing;
            // modes 2 and 3 open the "new" and "hot" tabs
            switch (launchMode) {
                case 0:
                case 1: {
                    boolean loadedContent = false;

                    try {
                        String schemeUri = resolveSchemeUri();
                        if (schemeUri != null) {
                            AppLauncher launcher = new AppLauncher(schemeUri, ChannelManager
                                    .getDefaultChannel());

                            // Any Throwable from resolving or launching the scheme URI leaves
                            // loadedContent false and falls back to the root screen.
                            loadedContent = launcher.tryStart();
                        }
                    } catch (Throwable t) {
                        // Fall back to the root screen
                    }

                    if (!loadedContent) {
                        ScreenManager.getInstance().pushScreen(ChannelManager
                            .getInstance().getRoot().getDisplay(), ChannelManager
                            .getInstance().getRoot());

                        // Allow time for the screen to be repainted
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // No actions
                        }

                        if (!AppStartupTask.tryNotify()) {
                            long interval = Settings.getLong((short) 134);
                            // Setting 134 is read as an absolute time in milliseconds; zero or a
                            // negative value means it never expires.
                            boolean expired = interval > 0 && interval < System
                                    .currentTimeMillis() ? true : false;
                            
                            TreeNode node = StoreRegistry.getStringStore().findEntry(
                                    ChannelManager.getDefaultChannel());
                            boolean cached = node != null && node.hasChildren();

                            // The user is asked to open the default channel only when it has no
                            // cached children or the expiry has passed.
                            if (!cached || expired) {
                                // Open the default channel if the user confirms
                                if (ScreenDialog.confirmResource(Strings.get(314), 258)) {
                                    ChannelManager.getInstance().getTree().open(
                                            ChannelManager.getDefaultChannel());
                                }
                            }
                        }
                    }
                    break;
                }
                
                case 2:
                case 3: {
                    LogManager.getInstance().start((short) 1003, null);

                    TabView tabView;

                    if (launchMode == 3) {
                        tabView = TabView.of("hot", true);
                    } else {
                        tabView = TabView.of("new", true);
                    }

                    // Push this screen and begin fetching
                    ScreenManager.getInstance().pushScreen(tabView.getDisplay(), tabView);

                            // Start fetching on a new thread when needed
                            if (!tabView.startUpdate()) {
                                int auth = 0;
                                if (launchMode == 3) {
                                    auth = TabView.loadItems(TabView.HOT_TAG);
                                } else if (launchMode == 2) {
                                    auth = TabView.loadItems(TabView.NEW_TAG);
                                }
                                
                                if (auth == 0) {
                                    Thread t = new Thread(tabView); t.start();
                                }
                            }
                            
                            if (launchMode == 3) {
                                tabView.getSelector().open(TabView.HOT_TAG);
                            } else if (launchMode == 2) {
                                tabView.getSelector().open(TabView.NEW_TAG);
                            }
                    break;
                }
            }

            // Only reached when startup completed without throwing.
            started = true;
        } catch (Throwable t) {
            showError(t);
        } finally {
            // Drops the splash reference so it can be collected, whether startup succeeded or
            // failed.
            screen = null;
        }
    }

    public void startApp() {
        // Show an empty form first
        MIDlet midlet = this; Display display = Display.getDisplay(midlet);

        if (midlet instanceof MainMidlet && !shown) {
            shown = true;
            // A placeholder form is made current before buildScreen, which can run long and may
            // return null on failure.
            Form dummy = new Form(""); dummy.append("");
            display.setCurrent(dummy);

            MainMidlet app = (MainMidlet) midlet;
            display.setCurrent(app.buildScreen((byte) 0));
        }
    }

    public void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (started) {
            started = false;
            // Passes !unconditional, so a conditional destroy gives the first argument true.
            AppStartupTask.launch(!unconditional, true);
        }
    }

    /**
     * Returns the first non-empty URI, checking in order: push message, invocation, system
     * property, then app property. Each source logs its own event code, and null is returned when
     * none gives a value.
     */
    private String resolveSchemeUri() {
        String result = null;

        // Check the push message reader first
        result = PushMessageReader.readPushMessage();
        if (result != null && !"".equals(result)) {
            LogManager.getInstance().start((short) 1004, result);
            return result;
        }

        // Check for URL provided by invocation
        try {
            result = InvocationThread.fetchInvocation();

            if (result != null && !"".equals(result)) {
                LogManager.getInstance().start((short) 1005, result);
                return result;
            }
        } catch (NoClassDefFoundError e) {
            // Invocation support unavailable
        }

        // Then check the system property "scheme-uri" and the
        // app property "scheme-uri"
        result = System.getProperty("scheme-uri");
        if (result == null || "".equals(result)) {
            result = getAppProperty("scheme-uri");
        }

        if (result != null && !"".equals(result)) {
            LogManager.getInstance().start((short) 1002, result);
            return result;
        }

        // No URL is available
        if (launchMode == 0) {
            LogManager.getInstance().start((short) 1001, null);
        } else {
            LogManager.getInstance().start((short) 1003, null);
        }

        return null;
    }

    private void showError(Throwable t) {
        // Display an error message with an exit command
        Form errorForm = new Form(Strings.get(354));
        String content = t.getMessage();

        // Normalize the message text
        if (t instanceof OutOfMemoryError) {
            content = Strings.get(420);
        } else if (content == null || content.trim().length() == 0 || t instanceof Error) {
            content = Strings.get(165);
        } else if (t.getMessage().equals("outOfCache")) {
            content = Strings.get(420);
        }

        // Show the error screen
        errorForm.append(content);
        Display.getDisplay(this).setCurrent(errorForm);

        Command exitCommand = new Command(Strings.get(421), Command.EXIT, 0);
        errorForm.addCommand(exitCommand);
        errorForm.setCommandListener(this);

        // Resources are released once the error is shown, since the only remaining action is to
        // exit.
        StoreRegistry.removeAllResources();
    }

    public void commandAction(Command command, Displayable screen) {
        // Any command, including the error form's exit, ends the MIDlet.
        notifyDestroyed();
    }
}
