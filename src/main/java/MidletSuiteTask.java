/*
 * Runs one suite action on a background thread and reports the result through the shared screen
 * and dialog managers. Listing shows a wait panel, opens the suite list screen and fills it.
 * Removing uninstalls through the platform Installer, shows the outcome, drops the suite from the
 * list and, when the network is open, sends the suite's delete-notify URL. Updating builds a
 * descriptor and hands it to an InstallController with this task as its listener, so onSuccess and
 * onError arrive later. Launching builds an AppDescriptor2 from the suite record and path and
 * starts it through SuiteInstaller.
 */
import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.core.MIDletSuite;

/**
 * Thread that runs one suite action per instance: 0 list, 1 remove, 2 update, 3 launch. The target
 * suite and name are static, so starting another task before this one reads them replaces its
 * target.
 */
public final class MidletSuiteTask extends Thread implements InstallListener {
    private static MIDletSuite suite = null;
    private static String suiteName = null;
    private short action = 0;

    private MidletSuiteTask(short actionType) { this.action = actionType; }

    public static void startList() {
        new MidletSuiteTask((short)0).start();
    }

    public static void startRemove(MIDletSuite targetSuite, String targetName) { 
        MidletSuiteTask.suite = targetSuite; 
        MidletSuiteTask.suiteName = targetName; 
        new MidletSuiteTask((short)1).start(); 
    }

    public static void startUpdate(MIDletSuite targetSuite) { 
        MidletSuiteTask.suite = targetSuite; 
        new MidletSuiteTask((short)2).start(); 
    }

    public static void startLaunch(MIDletSuite targetSuite) { 
        MidletSuiteTask.suite = targetSuite; 
        new MidletSuiteTask((short)3).start(); 
    }

    public final void run() {
        switch(this.action) {
            case 0: {
                SuiteListScreen screen = new SuiteListScreen();
                ScreenManager.getInstance().switchTo(screen, screen);
                Alert2 panel = ScreenDialog.showPanel(Strings.get(46), 0);
                MimeValidator.getInstance().setActive(true);
                // getSuites is called through the class, so the result of this getInstance call is
                // not used.
                MimeValidator.getInstance();
                // The list action passes true to getSuites, while the refresh in onSuccess passes
                // false.
                screen.populate(MimeValidator.getSuites(true));
                ScreenManager.getInstance().remove(panel);
                break;
            }
            case 1: {
                Alert2 progressPanel = ScreenDialog.showPanel(Strings.get(49), 0);
                Installer installer = Installer.getInstaller();
                
                try {
                    String deleteNotifyUrl = null;
                    // If reading the property fails, the URL stays null and the uninstall still
                    // goes ahead.
                    try {
                        deleteNotifyUrl = suite.getJADProperty("MIDlet-Delete-Notify");
                    } catch (Throwable t) {}
                    
                    // Each outcome removes the progress panel: a false result or an exception
                    // shows the info message with the suite name, and success shows the other
                    // message before the list and notify steps.
                    boolean status = installer.uninstall(suite.getMIDletId());
                    if (!status) {
                        ScreenDialog.showInfo(Strings.get(48, new String[]{suiteName}));
                        ScreenManager.getInstance().remove(progressPanel);
                    } else {
                        ScreenManager.getInstance().remove(progressPanel);
                        ScreenDialog.showError(Strings.get(417));
                        SuiteListScreen.instance.removeSuite(suite);
                        if (ConnectionManager.isNetworkOpen()) {
                            SuiteInfo.notifyDeliveryUrls(deleteNotifyUrl);
                        }
                    }
                } catch (Exception e) {
                    ScreenDialog.showInfo(Strings.get(48, new String[]{suiteName}));
                    ScreenManager.getInstance().remove(progressPanel);
                }
                // Only the remove action clears the shared target afterwards; update and launch
                // leave it set.
                suite = null;
                suiteName = null;
                break;
            }
            case 2: {
                RequestFactory factory = new RequestFactory(null);
                try {
                    AppDescriptor2 descriptor = factory.createDescriptor(suite);
                    InstallController controller = new InstallController(this);
                    controller.setDescriptor(descriptor, false);
                    break;
                } catch (ErrorCodeException e) {
                    // Creating the descriptor failed, so onError shows its message and the task
                    // ends without creating a controller.
                    this.onError(903);
                    return;
                }
            }
            case 3: {
                SuiteInstaller suiteInstaller = new SuiteInstaller();
                AppDescriptor2 desc = new AppDescriptor2();
                Object record = null;
                try {
                    desc.setVersion(SuiteInfo.getSuiteRecord(suite));
                    desc.setDescription(suite.getPath());
                    suiteInstaller.init(desc, this, (DisplayController)null);
                    // Exceptions from reading the record or launching are swallowed, so a failed
                    // launch shows nothing to the user.
                    suiteInstaller.launch();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Called by the install controller after an update; it refreshes the existing list screen.
     */
    public final void onSuccess(String message) {
        MimeValidator.getInstance().setActive(true);
        SuiteListScreen scr = SuiteListScreen.instance;
        MimeValidator.getInstance();
        scr.populate(MimeValidator.getSuites(false));
    }

    /**
     * Only code 903 produces a message; every other code is ignored.
     */
    public final void onError(int code) {
        String resolvedMsg;
        if (code == 903) {
            resolvedMsg = Strings.get(168);
            ScreenDialog.showInfo(resolvedMsg);
        }
    }

    public final void onCancel() {}
    public final void onNotice(String message) {}
}
