/*
 * Runs a MIDlet suite install as a state machine held in the state field. setDescriptor loads the
 * descriptor and either dispatches to the checks or, when there is no installer or the content is
 * DRM, opens its URI in the browser. checkSuite and advance parse the JAD, look for conflicting
 * and existing suites, and step through states until they finish or stop at a question or error.
 * User actions (execute, started on a thread by hide; show for back; setText) resume from the
 * stored state, and the installer reports through the InstallListener methods, which log, notify
 * and update the view.
 */
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class InstallController implements InstallListener, SelectionListener {

	// Install state machine
	//
	private static final int READY    = 0;
	private static final int CLOSED   = 7;
	private static final int CHECKING = 4; 
	private static final int UPDATING = 5;
	private static final int INSTALL  = 1;
	private static final int TRIGGERED= 8;
	private static final int OTA = 9;
	private static final int PENDING = 3;
	private static final int DEBUG = 10;
	private static final int CONFLICT = 11;
	private static final int UNSIGNEDOTA = 12;
	
	
	/**
	 * -1 means no active step: show resets to it on back, and the constructor replaces it with
	 * CLOSED.
	 */
	private int state = -1;
    private InstallListener listener = null;
	
	private SuiteInstaller installer;
    /**
     * True only when a session exists and Factory.isSupported accepts it; setDescriptor clears it
     * for local descriptors, and dispatchResult uses it to choose the browser summary over running
     * the checks at once.
     */
    private boolean resumable;

	private Callback2 logger;
	/**
	 * Cleared when a failed JAD check becomes a question; execute's UNSIGNEDOTA branch reads it.
	 */
	private boolean canRetry = true;

	private AppDescriptor2 descriptor;
    private DisplayController view;
	private SuiteInfo suiteHandler;

    public InstallController(InstallListener pListener) {
    	Factory.getInstance();
    	installer = Factory.createSession();
    	
        if (installer == null) {
            resumable = false;
        } else {
            Factory.getInstance();
            resumable = Factory.isSupported(installer);
        }
    	view = new DisplayController(this);
    	suiteHandler = new SuiteInfo();
    	state = CLOSED;
    	listener = pListener;
    }

    public final void setLogger(Callback2 pLogger) {
    	logger = pLogger;
    }
    
    public final void setView(DisplayController pView) {
    	view = pView;
    	view.setListener(this);
    }

    public final void setDescriptor(AppDescriptor2 pDescriptor, boolean remote) {
    	if(remote) {
            try {
                // Assigned before loading so that, if the load throws, onError can still read the
                // notify URL from the descriptor passed in.
                descriptor = pDescriptor;
                descriptor = new RequestFactory(null).load(pDescriptor);
            } catch (ErrorCodeException e) {
            	onError(903);
            	return;
            }
    	} else {
    		descriptor = pDescriptor;
            resumable = false;
    	}

    	// Use the platform installer when there is one, otherwise open the URI in the browser.
    	//
		if(installer != null && !SuiteInfo.isDrmContent(pDescriptor)) {
			dispatchResult();
		} else {
			BrowserLauncher.openUrl(pDescriptor.getUri());
		}
    }

    /**
     * Kicks off the installer.
     */
    protected final void startInstall() {
		// Set Suite vendor string. 
		view.showPathMessage(descriptor.getAuthor());
		
		// Initialize the installer
		installer.init(descriptor, this, view);
		// init is given this controller, an InstallListener, so install results can come back
		// through its callbacks.
		installer.install();
    }

    /**
     * Shows the summary when resumable, otherwise runs the suite checks.
     */
    private final void dispatchResult() {
    	if(resumable) {
            view.openBrowser(descriptor.getCreated(), descriptor.getPriority());
    	} else {
    		checkSuite();
    	}
    }

    /**
     * Runs the suite checks and asks for confirmation when they pass.
     */
    protected final void checkSuite() {
    	// Resetting to READY makes advance start from parsing the JAD, whatever step ran before.
    	state = READY;
		if (advance()) {
        	// Confirmation happens here.
        	state = TRIGGERED;
			view.showInstallPrompt(suiteHandler.getDescription());
		}
    }

    // Advance takes care of next step of the FSM.
    //
    private boolean advance() {
    	// Each branch either moves state on and recurses, or shows a question or error and returns
    	// false, leaving state where execute will resume. For a new suite with a MIDP2 JAD: READY
    	// marks it checked, then DEBUG, then CLOSED, which returns true.
    	if(state == READY) {
    		// Try to parse and read the JAD file.
	        try {
	            suiteHandler.setJadFile(descriptor.getJadFile());
	        } catch (IllegalArgumentException e) {
	            // A JAD that fails to parse shows message 219 and leaves state at READY.
	            view.showError(Strings.get(219)); 
	            return false;
	        }

	        if (!suiteHandler.isJadValid()) {
	        	// Only a MidletSuiteTask listener gets a question instead of the JAD's own error
	        	// message.
	        	if(listener != null && (listener instanceof MidletSuiteTask)) {
	        		// Special code path: offer to install even though the descriptor check failed.
	        		state = UNSIGNEDOTA;
	        		canRetry = false;
		            view.showQuestion(Strings.get(217));
	        	} else {
	        		view.showError(suiteHandler.getErrorMessage(descriptor.getJadFile().getErrorCode()));
	        	}
	            return false;
	        }

	        DisplayController view = this.view;
	        // Entries come in pairs: a suite name at the even index and its icon bytes, possibly
	        // null or empty, at the next index, hence the step of 2.
	        Vector conflictingSuites = suiteHandler.getConflictingNames(); 
	        
	        if (conflictingSuites.size() > 0) {
	        	// If there is a conflict, notify the screen now.
	            List list = new List(Strings.get(203), List.EXCLUSIVE);
	            for (int i = 0; i < conflictingSuites.size(); i += 2) {
	            	String str = (String) conflictingSuites.elementAt(i);
	            	Image img = null;
	            	byte[] data = (byte[]) conflictingSuites.elementAt(i + 1);
	            	if (data != null && data.length > 0) {
	                    img = Image.createImage(data, 0, data.length); 
	            	}
	                list.append(str, img);
	            }
	            ScreenDialog.show(list, ScreenDialog.DEFAULT_ACTION, view);
	            return false;
	        }
	        
	        if (suiteHandler.hasNameAndVendor()) {
				// A suite returned by getSuite goes through CONFLICT; otherwise the descriptor is
				// marked checked and goes through DEBUG.
				if (suiteHandler.getSuite() != null) {
					if (!suiteHandler.isMidp2Jad() && suiteHandler.isMidp2Suite()) {
						// The suite is MIDP2 suite, but the JAD isn't
	                    view.showError(Strings.get(214));
		            return false;
					}

					state = CONFLICT;
					return advance();
		        }
				descriptor.markChecked(true);
	        	state = DEBUG;
	        	return advance();
	        }
	        view.showError(Strings.get(221));
	        return false;
    	} else if(state == CONFLICT) {
            MIDletSuite existingSuite = suiteHandler.getSuite();
            // Status 8 is treated as a failed update: the user is asked with message 235 and state
            // waits in PENDING, which execute resumes at INSTALL.
            boolean updateFailed = existingSuite != null && (
                    existingSuite.getMIDletStatus() == 8);
            if(!updateFailed) {
            	state = INSTALL;
            	return advance();
            } else {
            	view.showQuestion(Strings.get(235));
            	state = PENDING;
            	return false;
            }
        } else if(state == CHECKING) {
            // A current version passes only when the suite is not MIDP2, the JAD is MIDP2 and the
            // versions do not differ; any other mix asks question 217 under UNSIGNEDOTA.
            if (suiteHandler.isVersionCurrent()) {
                if(suiteHandler.isMidp2Suite() || !suiteHandler.isMidp2Jad() || suiteHandler.isVersionDiffers()) {
                	state = UNSIGNEDOTA;
                	view.showQuestion(Strings.get(217));
                	return false;
                }
                return true;
            } else {
            	// Ask before updating to another version
            	state = UPDATING;
            	// Asks before changing version, filling message 240 with getSuiteField(1, true)
            	// and getSuiteField(1, false); execute then handles the UPDATING answer.
            	view.showQuestion(Strings.format(240, new String[] { 
            			suiteHandler.getSuiteField(1, true),
            			suiteHandler.getSuiteField(1, false)
            	}));
            	return false;
            }
        } else if (state == DEBUG || state == INSTALL) {
        	// INSTALL moves to CHECKING and DEBUG to CLOSED before the MIDP2 JAD test, so a
        	// question shown here is resumed by execute from the new state.
        	state = state == INSTALL ? CHECKING : CLOSED;
            if(!suiteHandler.isMidp2Jad()) {
            	view.showQuestion(Strings.get(239));
                return false;
            }
        	return advance();
    	}
    	return true;
    }
    
    /**
     * Continues the state machine after the user went forward.
     */
	protected final void execute() {
		// Dispatches on the state left by advance or an earlier call; TRIGGERED starts
		// startInstall on a new thread, while INSTALL, OTA and UNSIGNEDOTA call launch on the
		// installer directly.
		if (state == PENDING) {
			state = INSTALL;
			if (advance()) {
				state = TRIGGERED;
				view.showInstallPrompt(suiteHandler.getDescription());
			}
		} else if (state == UPDATING) {
            suiteHandler.isUpdateAvailable();
			descriptor.markChecked(true);
			suiteHandler.getSuiteField(2, true);
            state = TRIGGERED;
            view.showInstallPrompt(suiteHandler.getDescription());
		} else if (state == 6) {
			state = TRIGGERED;
            descriptor.markChecked(true);
            view.showInstallPrompt(suiteHandler.getDescription());
		} else if (state == CLOSED) {
			state = TRIGGERED;
            view.showInstallPrompt(suiteHandler.getDescription());
		} else if (state == TRIGGERED) {
			// Running in the back-end... kick-off the install
        	(new Thread(new ActionTask(ActionTask.EXEC_JAR, this))).start();
		} else if (state == INSTALL) {
			
            descriptor.setVersion(SuiteInfo.getRecordForJad(descriptor.getJadFile()));
            installer.init(descriptor, this, view);
            installer.launch();
		} else if (state == OTA) {
			installer.launch();
		} else if (state == CHECKING) {
			advance();
		} else if (state == UNSIGNEDOTA) {	
			installer.init(descriptor, this, view);
			SuiteInfo info = new SuiteInfo();
			// When canRetry is false the record comes from the registry, looking the suite up with
			// the description as name and the author as vendor.
			if(canRetry) {
				descriptor.setVersion(info.getRecordForJad(descriptor.getJadFile()));
			} else {
				String vendor = descriptor.getAuthor();
				String name = descriptor.getDescription();
				MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
				descriptor.setVersion(info.getSuiteRecord(registry.findMIDletSuite(name, vendor)));
			}
			installer.launch();
		} else {
			// everything else = re-set vendor and re-load.
			dispatchResult();
		}
	}

	/**
     * Stores the chosen destination and runs the suite checks in the background.
     */    
    public final void setText(String pDestination) {
    	// After path conversion one trailing backslash is removed, e.g. E:\Games\ becomes
    	// E:\Games.
    	pDestination = FileUtils.toFilePath(pDestination);
    	if (pDestination.endsWith("\\")) {
            pDestination = pDestination.substring(0, pDestination.length() - 1);
    	}
    	descriptor.setVendor(pDestination);
    	
    	(new Thread(new ActionTask(ActionTask.CHECK_SIGNATURE, this))).start();
    }

    public final void setIndex(int selId) {
    	if(selId == 0) {
            view.showError(Strings.get(211));
    	}
    }

    /**
     * User has depressed back.
     */
    public final void show() {
    	// Back from CHECKING, UPDATING, CLOSED, TRIGGERED or state 6 resets state, cancels any
    	// installer and reports code 0 to the listener, or shows message 196 without one; OTA and
    	// UNSIGNEDOTA only hide other screens and keep their state; any other state is reset and
    	// hidden.
    	switch(state) {
    		case CHECKING:
    		case UPDATING:
    		case 6:
    		case CLOSED:
    		case TRIGGERED:
    		{
    			state = -1;

                if (installer != null) {
                    installer.cancel();
                }
    			view.hideOthers(null);
    			if(listener != null)
    				listener.onError(0);
    			else 
    				view.showMessage(Strings.get(196));
    		} break;
    		case OTA: {
    			view.hideOthers(null);
    		} break;
    		case UNSIGNEDOTA :{
    			view.hideOthers(null);
    		} break;
    		default:
    			state = -1;
    			view.hideOthers(null);
    			break;
    	}
    }

    /**
     * Runs execute() on a background thread.
     */
    public final void hide() {
    	(new Thread(new ActionTask(ActionTask.HIDE, this))).start();
    }

    public final void onSuccess(String successMessage) {
    	// Logs events 1120 and 2400, then moves to OTA so a later forward action calls
    	// installer.launch.
    	LogManager.logEvent(logger, (short) 1120, false);
    	LogManager.logEvent(logger, (short) 2400, false);
    	
        descriptor.setVersion(SuiteInfo.getRecordForJad(descriptor.getJadFile()));
        state = OTA;
        if(descriptor.getNotifyUrl() != null)
        	SuiteInfo.notifyInstall(descriptor, 900);
        if(logger != null) {
        	// The first item in the logger's list receives the descriptor name and the success
        	// message as its content MIME and path.
        	AppDescriptor oldInterface = (AppDescriptor) logger.getItemList().elementAt(0);
        	logger.putContentMime(oldInterface, descriptor.getName());
        	logger.putContentPath(oldInterface, successMessage);
        	
        	EntryRegistry registry = StoreRegistry.getDliStore();
        	DownloadItem downloadEntry = (DownloadItem) registry.load(oldInterface.getData());
        	// Indicate the install location.
        	if(downloadEntry != null)
        		logger.setLocation(downloadEntry.getLocation());
        	
        	// A disabled download entry is evicted only after its location has been passed to the
        	// logger.
        	if(downloadEntry != null && !downloadEntry.isEnabled()) {
        		registry.evict(downloadEntry.toLocator());
	        }
        	logger.setContentId(SuiteInfo.getRecordForJad(descriptor.getJadFile()));
        	String version = oldInterface.getVersion();
        	if(version == null) // Fall back to the JAD's version.
        		version = descriptor.getJadFile().getProperty("MIDlet-Version");
        	logger.setProductId(version);
        	
        	PurchaseCache.store(logger);
        }
        if(listener != null) {
        	listener.onSuccess(successMessage);
        	view.hideOthers(null);
        } else {
        	view.showMessage(descriptor.getAuthor());
        }
        descriptor.setJadFile(null);
        descriptor.setData(null);
    }
    
    public final void onError(int pStatusId) {
    	// Event code: 902 or -9 log 1101, 903 logs 3201, anything else 2401; onError(903) from
    	// setDescriptor thus logs 3201 and shows message 219.
    	if(pStatusId == 902 || pStatusId == -9) {
    		LogManager.logEvent(logger, (short) 1101, true);
    	} else if(pStatusId == 903) {
    		LogManager.logEvent(logger, (short) 3201, true);
    	} else {
    		LogManager.logEvent(logger, (short) 2401, true);
    	}
    	if(listener != null) {
    		listener.onError(pStatusId);
    	}
        if(descriptor.getNotifyUrl() != null) {
        	// Status -1 is replaced with a message id derived from the JAD status before
        	// notifying.
        	if(pStatusId == -1) {
        		pStatusId = SuiteInfo.getErrorMessageId(descriptor.getJadFile().getStatus());
        	}
	    	SuiteInfo.notifyInstall(descriptor, pStatusId);
        }
        // Shown text: 196 for -9, 221 for 906, 219 otherwise.
        String error = Strings.get(219);
        if(pStatusId == -9)
        	error = Strings.get(196);
        else if(pStatusId == 906)
        	error = Strings.get(221);
        view.showError(error);
        view.hideOthers(null);
    }

    public final void onCancel() {
    	if(listener != null)
    		listener.onCancel();
    	view.showError(Strings.get(221));
        view.hideOthers(null);
    }

    public final void onNotice(String pMessage) {
    	LogManager.logEvent(logger, (short) 1100, false);
    	// Event 1100 is logged for every notice, but the notice is forwarded only to a Transmitter
    	// listener.
    	if(listener instanceof Transmitter)
    		listener.onNotice(pMessage);
    }
}
