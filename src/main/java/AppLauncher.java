import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * A handler for discovery requests which initiates application download upon 
 * receiving an application link.
 * 
 * @see DiscoveryRequest
 * @see CommandListener2
 * @see StatusListener
 */
final public class AppLauncher implements StatusListener, CommandListener2 {

    private ItemKey url;
    
    private boolean confirmEnabled = true;
    private boolean storeEnabled;
    private boolean detailsEnabled;
    private boolean normalLaunch = false;
    
    private AlertScreen progressScreen;
    private DiscoveryRequest downloader;
    private Displayable dialogScreen;
	private ScreenDialog confirmAlert = null;
    
	// whether an already known service is downloaded again
	private boolean alwaysUpdate = true;
	
    /**
     * Creates a new application launcher.
     * 
     * @param urlString the application link.
     * @param baseUrl a base URL for relative downloads
     * @throws IllegalArgumentException if an argument is null or the link is structurally invalid
     */
    public AppLauncher(String urlString, ItemKey baseUrl) {
    	// Both arguments are checked before parsing, so a null never reaches UrlUtil.
    	if ( urlString == null || baseUrl == null )
    		throw new IllegalArgumentException();
    	
        // Any parse failure, of any exception type, is reported as IllegalArgumentException.
        try {
            this.url = UrlUtil.parseServerUrl(urlString);
            // A link without its own extra part, or with an empty one, takes the extra part of the
            // base URL.
            if ( this.url.getExtra() == null || this.url.getExtra().length() == 0 )
                this.url.setExtra(baseUrl.getExtra());
        } catch ( Exception e ) {
            throw new IllegalArgumentException();
        }

        Hashtable queryParams = UrlUtil.parseQuery(urlString);
        // Store and details stay off unless the query says exactly "true". Confirm and
        // alwaysUpdate stay on unless it says exactly "false". Any other value keeps the default.
        storeEnabled = detailsEnabled = false;
        if ( queryParams != null ) {
            // parse all the various parameters which can bypass user confirmation dialogs.
            if ( "true".equals(queryParams.get("store")) ) {
                storeEnabled = true;
            }
            
            if ( "true".equals(queryParams.get("details")) ) {
                detailsEnabled = true;
            }
            
            if ( "false".equals(queryParams.get("confirm")) ) {
                confirmEnabled = false;
            }
            
            if ( "true".equals(queryParams.get("normalLaunch")) ) {
                normalLaunch = true;
            }
            
        	if ( "false".equals(queryParams.get("alwaysUpdate")) ) {
                alwaysUpdate = false;
            }
        }
    }

    /**
     * Conditionally starts the download of the application.
     * 
     * @return true if the download was started; false if it was refused or canceled by the user.
     */
    public boolean tryStart() {
        // meta-services end by the 'root' directory
        if ( url.getId().equals("root-d") || url.getId().equals("root")) {
            // Root ids never start a download, and the user is not asked.
            return false;
        }

        // check whether we already have a pointer to the specified service
        boolean exists = StoreRegistry.getStringStore().findEntry(url) != null;
        
        String question;

        // The user is asked only when a download will really happen, that is for an unknown
        // service or when alwaysUpdate forces a fresh download. A known service with alwaysUpdate
        // off launches without a question.
        if ( confirmEnabled && ( !exists || alwaysUpdate ) ) {
            question = Strings.get(321);
            if ( !ScreenDialog.confirmResource(question, ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION) ) {    
                return false;
            }
        }

        // Reached both when confirmation is disabled and after the user confirms.
        startDownload();
        return true;
    }
    
    private void startDownload() {
        // The entry is looked up again because this method is also called from onCommand, after
        // the refused/missing dialog, where no earlier lookup result exists.
        TreeNode serviceRecord = StoreRegistry.getStringStore().findEntry(url);

        // Null after this block means a known service with alwaysUpdate off. It then launches
        // directly, with no progress panel.
        downloader = null;
        if ( serviceRecord != null ) {
        	if (alwaysUpdate) {
        		downloader = new DiscoveryRequest(serviceRecord, this);
        	}
        } else {
        	downloader = new DiscoveryRequest(url, this);
        }

        if (downloader != null) {
            // progressScreen must be assigned before the download starts, because onStart and
            // onEnd dereference it.
            progressScreen = ScreenDialog.showPanelWithListener(Strings.get(131), 1, this);
            downloader.start();
        } else {
        	(new LaunchThread(this)).start();
        }
    }
    
    public void onStart(long contentLength) {
        progressScreen.start(contentLength);
    }

    public void onEnd(long contentLength) {
        progressScreen.end(contentLength);
    }

    /**
     * Code 3 shows an error and then the request/search dialog. Code 1, or any code while the
     * entry is still absent, shows the same dialog and logs event 5001. Every other outcome opens
     * the service.
     */
    public void onStatus(int code) {
        try {
            if ( code == 3 ) {
                ScreenDialog.showError( Strings.get(147) );
                dialogScreen = ScreenDialog.showDisplayable(Strings.get(354), Strings.get(322), ScreenDialog.REQUEST_ACTION | ScreenDialog.SEARCH_ACTION, this);
            } else if ( code == 1 || StoreRegistry.getStringStore().findEntry(url) == null ) {
                // refused, or the server reported the linked id missing
                dialogScreen = ScreenDialog.showDisplayable(Strings.get(354), Strings.get(322), ScreenDialog.REQUEST_ACTION | ScreenDialog.SEARCH_ACTION, this);
                if ( LogManager.isActive() ) {
                    EventLog log = LogManager.getInstance().getEntry(null, true);
                    if ( log != null ) {
                        // log the forbidden (or missing) service event
                        StpEventRecord event = log.addEntry((short) 5001, url, null, null);
                        event.putExtension((byte) 4, url != null ? url.getExtra() : null);                         
                        LogManager.getInstance().storeEntry(log, false);
                    }
                }
            } else {
            	TreeNode serviceRecord;
                short preset;
                // Preset 0 for a normal launch, 2 otherwise; the same value goes to the list
                // screen and to the details view.
                if (normalLaunch) {
                    preset = 0;
                } else  {
                    preset = 2;
                }

                serviceRecord = StoreRegistry.getStringStore().findEntry(url);
                                
                // An entry of kind 1 opens directly as a list unless details were requested. All
                // other kinds open the details view.
                if ( !detailsEnabled && serviceRecord.getKind() == 1 ) {
                    HistoryNavigator2 sb = new HistoryNavigator2(url, StoreRegistry.getStringStore(), preset);
                    ItemScreen sl = new ItemScreen(sb, new SceneCanvas(), (short) 1, 0, (short) 0);
                    ScreenManager.getInstance().pushScreen(sl.getDisplay(), sl);
                } else {
                    DetailsView.createForKey(serviceRecord.getData(), serviceRecord, preset);
                }
                
                if (normalLaunch) {
                	// insert the search screen
                	ScreenManager.getInstance().insert(ChannelManager.getInstance().getSearchScreen().getDisplay(), ChannelManager.getInstance().getSearchScreen());
                	
                	// a passed dismissal time from the settings forces the warning
                	long autodismiss = Settings.getLong((short) 134);
                	// A setting of 0 or less never forces the warning. A positive value forces it
                	// once that time has passed.
                	boolean forcedDismiss = (autodismiss > 0 && autodismiss < System.currentTimeMillis());
                	
                	// warn if the search record is missing or empty, or if forced
                	TreeNode searchRecord = StoreRegistry.getStringStore().findEntry(ChannelManager.getSearchUrl());
                	// The user's answer to this warning arrives in onCommand, matched through
                	// confirmAlert.
                	if (searchRecord == null || ! searchRecord.hasChildren() || forcedDismiss) {
                		String warningMsg = Strings.get(314);
                		confirmAlert = new ScreenDialog(AlertScreen.createMessage(warningMsg), ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
                    	ScreenManager.getInstance().insert(confirmAlert.getScreen(), confirmAlert);
                	}
                }
                
                // handle store and start
                ContentSpec serviceData = null;
                // The branch condition guarantees an entry was found, so only its data can be null
                // here.
                if ( serviceRecord.getData() != null ) {
                    serviceData = (ContentSpec) StoreRegistry.getMdStore().lookup(serviceRecord.getData());
                }

                // take action to add service to recents - only if requested by the caller
                if ( serviceData != null && storeEnabled ) {
                    String confirm = Strings.get(320, new String[]{serviceData.getTitle()});
                    
                    // Blocks until answered; the service is added to recents only on a true
                    // result.
                    if ( ScreenDialog.confirmResource(confirm, ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION) ) {
                        RecentItemsScreen.addRecent(serviceRecord, serviceData, true);
                    }
                }
            }
            
            // Inside try, so the cleanup below still runs if submitting throws.
            if ( LogManager.isActive() ) LogManager.getInstance().submitEntries(false);
            
        } finally {
            // cleanup
            ScreenManager.getInstance().remove(progressScreen);
            // Runs for every outcome, including exceptions. The wait screen hidden here is the one
            // shown when the download is cancelled.
            progressScreen = null;
            
            ScreenDialog.hideWaitScreen();
        }
    }

    public void onFinished(boolean running) {
        // A false value shows the info message; true shows nothing.
        if ( running == false ) {
            ScreenDialog.showInfo( Strings.get(183) );
        }
    }

    public void onKey(short keyCode, Displayable d) {
    }

    public void onCommand(CommandSpec command, Displayable displayable) {
        // The three dialogs are told apart by screen identity. The refused/missing dialog is
        // checked first.
        if ( dialogScreen != null && displayable == dialogScreen ) {
            // REQUEST ignores the refusal and downloads anyway; SEARCH opens the search screen.
            // Either way the dialog is removed.
            if ( command == MainCommands.REQUEST_ACTION ) {
                // skip this and download service anyway...
                startDownload();
            } else if ( command == MainCommands.SEARCH_ACTION ) {
                // display the search screen
                ScreenManager.getInstance().pushScreen( ChannelManager.getInstance().getSearchScreen().getDisplay(), ChannelManager.getInstance().getSearchScreen() );
            }
            
            // clean up the dialog screen
            ScreenManager.getInstance().remove( dialogScreen );
        } else if ( command == MainCommands.SEARCH_ACTION ) {
            // stop the service download
            ScreenDialog.showWaitScreen();
            // SEARCH is the only command flag on the progress panel, so here it acts as cancel.
            // The wait screen shown here is hidden in onStatus.
            downloader.cancel();
        } else if (displayable == confirmAlert.getScreen()) {
        	// Cancel deletes the search categories. Both answers close the warning and clear
        	// confirmAlert.
        	if (command == MainCommands.CANCEL_ACTION) {
        		// delete search categories
        		ChannelManager.getInstance().getCategoryStore().removeEntry(ChannelManager.getSearchUrl());
        	}
        	
        	ScreenManager.getInstance().remove(confirmAlert.getScreen());
			confirmAlert = null;
        }
    }   
}
