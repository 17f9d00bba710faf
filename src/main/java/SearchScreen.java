/*
 * Collects search options from the user, runs a search over a set of root keys and shows the
 * results. The constructor copies the roots, keeps those with metadata as selectable candidates,
 * and creates a HistoryNavigator2 that is also reachable through a static weak reference. show
 * either starts at once or builds a form with an optional name field, sort and filter choices
 * loaded from settings, and a category choice. onCommand turns the form's contents into a
 * MatchRule and a root list, saves the settings and calls startSearch. startSearch runs a
 * TreeBuilder behind a progress panel, and onStatus later removes the panel and opens an
 * ItemScreen when results exist.
 */
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SearchScreen implements StatusListener, ScreenListener, ItemStateListener {
	
	private CommandSpec backCommand = new CommandSpec(325, Command.SCREEN, 23);
    /**
     * The index order here matches "name", "date" and "price" in setting 150 and criteria 1 to 3
     * in onCommand.
     */
    private String[] sortOptions = { Strings.get(345), Strings.get(344), Strings.get(346) };
    /**
     * Indexes 0 to 2 map to settings 151 to 153 and to setIncludeAll, setIncludeCurrent and
     * setIncludeArchived.
     */
    private String[] orderOptions = { Strings.get(335), Strings.get(336), Strings.get(334) };
	
	private Vector roots;
	private byte searchMode;
	/**
	 * This field is static, so each new screen or each typed name replaces the query for every
	 * instance.
	 */
	public static MatchRule searchQuery;
	private boolean expandMatches;
	private ItemKey focusObject;
	private Vector candidates;
	private TreeBuilder searchTask = null;
	private Alert2 progressIndicator = null;
	private Form form = null;
	private TextField nameField;
	private ChoiceGroup categoryChoice;
	/**
	 * Used only in mode 2. It records whether the "all" entry at index 0 was selected before the
	 * last change, which lets itemStateChanged tell which entry the user toggled.
	 */
	private boolean allWereSelected;
	private ChoiceGroup sortChoice;
	private ChoiceGroup filterChoice;
	/**
	 * show creates sortChoice and filterChoice but does not add them to the form. Only showOptions
	 * adds them, yet onCommand reads their values, loaded from settings, either way.
	 */
	private boolean choicesAttached = false;
	private HistoryNavigator2 searchEngine;
	private boolean prefsOnly = false;
	private static WeakReference currentEngine;
	
	public static HistoryNavigator2 getCurrentEngine() {
		// This returns the engine of the most recently constructed screen, or null once that
		// engine has been collected.
		return (HistoryNavigator2) currentEngine.get();
	}
	
	public SearchScreen(SyncRequest request) {
		// The query is null, so show always builds the form with a name field. prefsOnly stops
		// onCommand from copying the sort and filter choices into the query, but saveSettings
		// still stores them.
		this(request.getItems(), request.getType(), request.getHandler(), false, null);
		prefsOnly = true;
	}
	
	public SearchScreen(Vector roots, byte searchMode, MatchRule queryString, boolean expandMatches, ItemKey focusObject) {
		if (roots == null || roots.isEmpty()) {
			throw new IllegalArgumentException("searching without roots");
		}
		
		// The roots are copied because onCommand clears and refills this Vector, and the copy
		// keeps the caller's Vector unchanged.
		this.roots = new Vector();
		for (Enumeration e = roots.elements(); e.hasMoreElements();) {
			this.roots.addElement(e.nextElement());
		}

		// The candidates are fixed here. In onCommand, category index i (or i-1 in mode 2) picks
		// candidate i.
		this.candidates = this.filterUsableRoots();
		this.searchMode = searchMode;
		searchQuery = queryString;
		this.expandMatches = expandMatches;
		this.focusObject = focusObject;

        ItemKey root = ChannelManager.defaultRoot;
        // With a single root searched itself (not replaced by its children) the engine starts
        // there; otherwise it starts at the default root, where the results are gathered.
        if (this.roots.size() == 1 && !expandMatches) {
        	root = (ItemKey) this.roots.elementAt(0);
        }
        this.searchEngine = new HistoryNavigator2(root, StoreRegistry.getPlainStore(), (short) 1);
        currentEngine = new WeakReference(this.searchEngine);
	}

	public final void show() {

		// The form is skipped only when a query already exists and either the mode is 0 or there
		// is exactly one root.
		if (searchQuery == null || !(searchMode == 0 || roots.size() == 1)) {
			form = new Form(Strings.get(337));
	        if (searchQuery == null) {
	            nameField = new TextField(Strings.get(340), null, 25, TextField.ANY);
	            form.append(nameField);
	        }

			sortChoice = new ChoiceGroup(Strings.get(343), ChoiceGroup.POPUP, sortOptions, null);
			filterChoice = new ChoiceGroup(Strings.get(333), ChoiceGroup.MULTIPLE, orderOptions, null);
        	String sortOption = Settings.getString((short) 150);
        	// An unknown or missing setting falls back to "name".
        	if ("name".equals(sortOption)) {
        		sortChoice.setSelectedIndex(0, true);
        	} else if ("date".equals(sortOption)) {
        		sortChoice.setSelectedIndex(1, true);
        	} else if ("price".equals(sortOption)) {
        		sortChoice.setSelectedIndex(2, true);
        	} else {
        		sortChoice.setSelectedIndex(0, true);
        	}
        	String option = Settings.getString((short) 151);
        	String option2 = Settings.getString((short) 152);
        	String option3 = Settings.getString((short) 153);
        	// A box is checked unless its setting equals FALSE_TEXT, so a missing setting counts
        	// as checked.
        	filterChoice.setSelectedIndex(0, !Settings.FALSE_TEXT.equals(option));
        	filterChoice.setSelectedIndex(1, !Settings.FALSE_TEXT.equals(option2));
        	filterChoice.setSelectedIndex(2, !Settings.FALSE_TEXT.equals(option3));
			if (searchMode != 0) {
				categoryChoice = new ChoiceGroup(Strings.get(327), searchMode == 1 ? ChoiceGroup.EXCLUSIVE : ChoiceGroup.MULTIPLE);
				// With no usable candidates, an alert is shown and the form is never pushed.
				if (candidates.isEmpty()) {
		    		ScreenDialog.showAlert(Strings.get(161));
		    		return;
		    	}
		    	for (int i = 0; i < candidates.size(); i++) {
		    		TreeNode node = (TreeNode) candidates.elementAt(i);
		    		// Each candidate's metadata lookup succeeded in filterUsableRoots, so the
		    		// result is used without a null check.
		    		ContentSpec spec = (ContentSpec) StoreRegistry.getMdStore().lookup(node.getData());
		    		categoryChoice.append(spec.getTitle(), null);
		    	}
				form.append(categoryChoice);
				
				if (searchMode == 2) {
					// Mode 2 inserts an "all" entry at index 0, which shifts candidate i to choice
					// index i+1.
					categoryChoice.insert(0, Strings.get(326), null);
            		int selectedItem = -1;
            		if (focusObject != null) {
            			for (int i = 0; i < candidates.size(); i++) {
                			TreeNode node;
                			// If focusObject matches candidate 2, choice 3 is preselected. If
                			// there is no focusObject or no match, every entry is selected,
                			// including "all".
                			if ((node = (TreeNode) candidates.elementAt(i)).toLocator().equals(focusObject)) {
                    			selectedItem = i;
                    			break;
                			}
            			}
            		}
            		allWereSelected = selectedItem == -1;
            		if (allWereSelected) {
            			for (int i = 0; i < categoryChoice.size(); i++) {
            				categoryChoice.setSelectedIndex(i, true);
            			}
            		} else {
            			categoryChoice.setSelectedIndex(selectedItem + 1, true);
            		}
				}
			}
			form.setItemStateListener(this);
			ScreenManager.getInstance().pushScreen(form, this);
		} else {
			this.startSearch();
		}
	}

	private void startSearch() {
		// The TreeBuilder reports back through this object's onStatus, onStart and onEnd. Commands
		// on the progress panel reach onCommand with screen == progressIndicator.
		searchTask = new TreeBuilder(roots, searchQuery, this);
		progressIndicator = ScreenDialog.showPanelWithListener(Strings.get(323), 0, this);
		searchTask.start();
		
        if (LogManager.isActive()) {
            EventLog log = LogManager.getInstance().getEntry((String) null, false);
            if (log != null) {
                log.addEntry((short) 6002, null, null, null);
                LogManager.getInstance().storeEntry(log, false);
            }
        }
	}

	private void saveSettings() {
		// This is the inverse of the mapping in show. Any other index is stored as "name".
		switch (sortChoice.getSelectedIndex()) {
		case 0:
			Settings.set((short) 150, "name");
			break;
		case 1:
			Settings.set((short) 150, "date");
			break;
		case 2:
			Settings.set((short) 150, "price");
			break;
		default:
			Settings.set((short) 150, "name");
		}
		Settings.set((short) 151, filterChoice.isSelected(0) ? Settings.TRUE_TEXT : Settings.FALSE_TEXT);
		Settings.set((short) 152, filterChoice.isSelected(1) ? Settings.TRUE_TEXT : Settings.FALSE_TEXT);
		Settings.set((short) 153, filterChoice.isSelected(2) ? Settings.TRUE_TEXT : Settings.FALSE_TEXT);
	}

	private void showOptions() {
		// The choices are inserted at positions 1 and 2, after the form's first item.
		// choicesAttached stops a second insertion.
		if (!choicesAttached) {
			form.insert(1, sortChoice);
    		form.insert(2, filterChoice);
    		choicesAttached = true;
		}
		ScreenManager.getInstance().refresh(form);
	}

	private Vector filterUsableRoots() {
        // A root is kept only if it resolves to a node with data whose metadata lookup succeeds.
        // The kept values are the TreeNodes, not the keys.
        Vector usableRoots = new Vector(roots.size());
        for (Enumeration e = roots.elements(); e.hasMoreElements();) {
            ItemKey root = (ItemKey) e.nextElement();
            TreeNode rootNode = StoreRegistry.getStringStore().findEntry(root);
            if (rootNode != null && rootNode.getData() != null) {
                ContentSpec mdLocator = (ContentSpec) StoreRegistry.getMdStore().lookup(rootNode.getData());
                if (mdLocator != null) {
                    usableRoots.addElement(rootNode);
                }
            }
        }
        return usableRoots;
	}

	public final void onScreenChanged(ScreenCommandHandler scrMgr, Displayable current) {
    	// On the form, REFRESH_ACTION saves settings and closes the form without searching, and
    	// INFO_ACTION starts the search.
    	scrMgr.showCommand(MainCommands.REFRESH_ACTION);
    	scrMgr.showCommand(MainCommands.INFO_ACTION);
	}

	public final void onCommand(CommandSpec command, Displayable screen) {
		if (screen == form) {
			if (command == MainCommands.REFRESH_ACTION) {
				saveSettings();
				ScreenManager.getInstance().remove(form);
			} else if (command == MainCommands.INFO_ACTION) {
				if (nameField != null) {
					String value;
		        	// A blank name raises an alert, and the form stays open.
		        	if ((value = nameField.getString()) == null || value.trim().length() == 0) {
		        		ScreenDialog.showAlert(Strings.get(330));
		        		return;
		        	}
		        	StringBuffer buffer = new StringBuffer(value);
		            char c;
		        	// Each apostrophe is doubled, so O'Brien becomes O''Brien. The extra i++ steps
		        	// over the inserted copy so that it is not found and doubled again.
		        	for (int i = 0; i < buffer.length(); i++) {
		                if ((c = buffer.charAt(i)) == '\'') {
		                	buffer.insert(i, c);
		                	i++;
		                }
		            }
		            value = buffer.toString();
		            // The escaped text is encoded, wrapped by RequestBuilder and stored as the new
		            // static query.
		            String dval = Encoder.encode(value);
		            String formattedString = RequestBuilder.buildQuery(dval);
		            searchQuery = new MatchRule(formattedString);
				}
				// The sort choices map to criteria 1 for name, 2 for date and 3 for price.
				if (sortChoice != null && !prefsOnly) {
    				switch (sortChoice.getSelectedIndex()) {
    				case 0:
    					searchQuery.setCriteria((byte) 1);
    					break;
    				case 1:
    					searchQuery.setCriteria((byte) 2);
    					break;
    				case 2:
    					searchQuery.setCriteria((byte) 3);
    					break;
    				default:
    					searchQuery.setCriteria((byte) 1);
    				}
    			}
				if (filterChoice != null && !prefsOnly) {
    				searchQuery.setIncludeAll(filterChoice.isSelected(0));
    				searchQuery.setIncludeCurrent(filterChoice.isSelected(1));
    				searchQuery.setIncludeArchived(filterChoice.isSelected(2));
    			}
				if (categoryChoice != null) {
					// The roots are rebuilt from the selected categories. In mode 2 the offset
					// skips "all", so choice 3 means candidate 2. When expandMatches is set, each
					// category is replaced by the keys of its children.
					roots.removeAllElements();
					int iterations = searchMode == 2 ? 1 : 0;
					for (int i = iterations; i < categoryChoice.size(); i++) {
			    		if (categoryChoice.isSelected(i)) {
			    			TreeNode node = (TreeNode) candidates.elementAt(i - iterations);
			    			if (expandMatches) {
			    				Vector results = node.getMappedChildren(StoreRegistry.getStringStore());
			    				for (Enumeration e = results.elements(); e.hasMoreElements();) {
			    					TreeNode child = (TreeNode) e.nextElement(); 
			    					roots.addElement(child.toLocator());
			    				}
			    			} else {
			    				roots.addElement(node.toLocator());
			    			}
			    		}
			    	}
					// If nothing is selected, or the selected categories have no children, an
					// alert is shown and no search starts.
					if (roots.isEmpty()) {
						ScreenDialog.showAlert(Strings.get(331));
						return;
					}
				}
		    	// At least one filter box must be checked. Otherwise the options are revealed so
		    	// the user can check one.
		    	if (filterChoice != null && (!filterChoice.isSelected(0)) && (!filterChoice.isSelected(1)) && (!filterChoice.isSelected(2))) {
		    		ScreenDialog.showAlert(Strings.get(332));
		    		showOptions();
		    	} else {
		    		saveSettings();
		    		startSearch();
		    	}
			} else if (command == backCommand) {
				showOptions();
			}
		} else if (screen == progressIndicator) {
			if (command == MainCommands.SEARCH_ACTION) {
				// The wait screen shown here is hidden by onStatus once the cancelled task
				// reports.
				ScreenDialog.showWaitScreen();
				searchTask.cancel();
			}
		}
	}

	public final void onKey(short code, Displayable screen) {
		// do nothing
	}

	/**
	 * Status 1 shows an info message and status 3 an error. Any other status, including 2 after
	 * its alert, goes on to show results. The finally block removes the panel and the wait screen
	 * in every case.
	 */
	public final void onStatus(int status) {
		try {
			if (status == 1) { 
				ScreenDialog.showInfo(Strings.get(329));
			} else if (status == 3) { 
				ScreenDialog.showError(Strings.get(324));
			} else {
				if (status == 2) { 
					ScreenDialog.showAlert(Strings.get(170));
				}
				Vector summaries = null;
				TreeNode fetchNode = searchEngine.getCurrentPage();
				if (fetchNode != null) {
					// The current page is resolved again in the plain store before its children
					// are read.
					fetchNode = StoreRegistry.getPlainStore().findEntry(searchEngine.getCurrentPage().toLocator());
					summaries = fetchNode.getMappedChildren(StoreRegistry.getPlainStore());
				}
				if (summaries == null || summaries.isEmpty()) {
					ScreenDialog.showAlert(Strings.get(341));
				} else {
					// The ItemScreen browses the same engine the search filled.
					ItemScreen screen = new ItemScreen(searchEngine, new SceneCanvas(), (short) 1, 0, (short) 1);
					ScreenManager.getInstance().pushScreen(screen.getDisplay(), screen);
				}
			}
		} finally {
			ScreenManager.getInstance().remove(progressIndicator);
			ScreenDialog.hideWaitScreen();
		}
	}

	public final void onFinished(boolean status) {
		if (!status) {
			ScreenDialog.showInfo(Strings.get(183));
		}
	}
	
	public final void onStart(long size) {
		if (progressIndicator != null) {
			progressIndicator.setTotal(size);
		}
	}

	public final void onEnd(long moved) {
		if (progressIndicator != null) {
			progressIndicator.setProgress(moved);
		}
	}

	public final void itemStateChanged(Item item) {
		if (item == categoryChoice) {
			if (searchMode == 2) {
				// If the "all" state has not changed since the last event, the user toggled a
				// category, and any unchecked entry clears "all". Otherwise the user toggled
				// "all", and every entry is set to match it. For example, with everything checked,
				// unchecking category 2 clears "all". Checking the last category again does not
				// set "all".
				if (allWereSelected == categoryChoice.isSelected(0)) {
					for (int i = 0; i < categoryChoice.size(); i++) {
						if (!categoryChoice.isSelected(i)) {
							categoryChoice.setSelectedIndex(0, false);
							break;
						}
					}
				} else {
					boolean values = categoryChoice.isSelected(0);
					for (int i = 0; i < categoryChoice.size(); i++) {
						categoryChoice.setSelectedIndex(i, values);
					}
				}
				allWereSelected = categoryChoice.isSelected(0);
			}
		}
	}

}
