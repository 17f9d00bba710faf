/*
 * Presents a List screen that lets the user walk directories and pick a path, then hands the
 * chosen path to a SelectionListener. The constructor fills the list either with predefined roots
 * (modes 1 and 13) or with configured root folders plus folders derived from media files under the
 * default directory; openDirectory then replaces the entries with the subfolders of a chosen path.
 * entryPaths runs parallel to the list items, so the selected index looks up the full path, while
 * currentPath and parentPath track the position, with the literal "ROOT" standing for the top
 * listing. onScreenChanged decides which commands are shown, onCommand reacts to them, and a form
 * built on demand collects a new folder name.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * File browser screen implementing a  custom directory listing.
 */
public final class FileBrowser extends List implements ScreenListener, FileSystemListener, ItemStateListener {
	
	/**
	 * Shown only when the selected entry's path starts with specialPath; onCommand handles it by
	 * opening the selected entry with openDirectory.
	 */
	private final CommandSpec deleteCommand  =
		new CommandSpec(427, 428, Command.ITEM, 13);
	/**
	 * Registered as the list's select command whenever an entry is selected; onCommand passes the
	 * chosen path to the navigator.
	 */
	private final CommandSpec selectCommand  =
		new CommandSpec(433, 429, Command.OK, 14);
	/**
	 * Offered only outside the top listing; it opens the folder-name form.
	 */
	private final CommandSpec newFolderCommand =
		new CommandSpec(225, 224, Command.OK, 20);
	
	private Form newFolderForm;
	private SelectionListener navigator;
	/**
	 * Outside modes 1 and 13, a selection is accepted only when the file size reported for it is
	 * greater than this value.
	 */
	private long sizeLimit = 0;
	/**
	 * Full paths parallel to the list items: the path at index i belongs to the item at index i,
	 * so every append and deleteAll is paired with the matching Vector call.
	 */
	private Vector entryPaths;
	/**
	 * Leading part of the videos directory name up to and including its second separator, cut from
	 * labels before they are shown.
	 */
	private String rootPrefix;
	/**
	 * Chooses the initial listing (1 and 13 use loadRoots) and which root entry appendEntry
	 * preselects.
	 */
	private byte mode;

	/**
	 * Paths under this first root directory get the delete command, and an IOException while
	 * creating a folder directly in it reports string 231.
	 */
	private final String specialPath = FileUtils.rootDirPaths[0];
	
	/**
	 * May be null, in which case rootPrefix is empty; it is also appended after a new folder's
	 * name when the directory is created.
	 */
	private final String separator = System.getProperty("file.separator");
	/**
	 * Parent of the shown listing, or "ROOT" when the listing sits directly below the top; null
	 * after loadRootListing.
	 */
	private String parentPath = null;
	/**
	 * Path whose contents are listed, or "ROOT" for the top listing; new folders are created by
	 * appending their name to it.
	 */
	private String currentPath = null;
	/**
	 * Lets appendEntry preselect the mode's default folder; it is cleared at the end of
	 * loadRootListing and never set again, so preselection happens only during the first root
	 * listing.
	 */
	private boolean autoSelect = true;
	
	public FileBrowser(SelectionListener navigator, byte mode, long sizeLimit) {
        super(Strings.getString(208), Choice.IMPLICIT);
		setFitPolicy(Choice.TEXT_WRAP_ON);
        this.sizeLimit = sizeLimit;
        this.mode = mode;
		entryPaths = new Vector();
		this.navigator = navigator;
		// Registers for root changes so rootChanged can rebuild the top listing; the listener is
		// removed when a path is selected or the search action leaves the screen.
		FileSystemRegistry.addFileSystemListener(this);
		
		if (separator != null) {
			final String videosPath = FileUtils.getDirectoryName(6);
			// Finds the second separator: with separator "/" and "/a/b/c" the first is at 0, the
			// search from 1 finds 2, so rootLength is 3 and the prefix is "/a/". With no second
			// separator and a one-character separator, indexOf gives -1, rootLength becomes 0 and
			// the prefix is empty.
			int rootLength = videosPath.indexOf(separator, videosPath.indexOf(separator) 
					+ separator.length()) + separator.length();
			rootPrefix = videosPath.substring(0, rootLength);
			
		} else {
			rootPrefix = "";
		}

		// Modes 1 and 13 list the predefined roots; every other mode lists the root folders and
		// media folders.
		if (mode == 1 || mode == 13) {
			loadRoots();
			
		} else {
			loadRootListing();
		}
    }
    
	/**
	 * Rebuilds the list from predefinedRootPaths, skipping null or empty entries and giving each
	 * the folder icon 218; labels come from getRootLabels at the same index, so both arrays are
	 * read in step.
	 */
	private void loadRoots() {
		Skin skin = SkinManager.getInstance().getPendingSkin();
		Image icon = null;
		if (skin != null) {
			Bitmap bitmap = skin.getImage((short) 218);
			if (bitmap != null) {
				icon = bitmap.getImage();
			}
		}
		currentPath = "ROOT";
		this.deleteAll();
		entryPaths.removeAllElements();

		for (int i = 0; i < FileUtils.predefinedRootPaths.length; i++) {
			if (FileUtils.predefinedRootPaths[i] == null || "".equals(FileUtils.predefinedRootPaths[i])) {
				continue;
			}
			String text = FileUtils.getRootLabels()[i];
			// Strips rootPrefix from the label; when rootPrefix is empty every label starts with
			// it and is kept whole.
			if (text.startsWith(rootPrefix)) {
				text = text.substring(text.indexOf(rootPrefix) 
						+ rootPrefix.length(), text.length());
			}
			super.append(text, icon);
			entryPaths.addElement(FileUtils.predefinedRootPaths[i]);
		}
		ScreenManager.getInstance().push(this);
	}

	/**
	 * Rebuilds the top listing in two passes: configured root folders first, then folders of media
	 * files found under the default directory that are not already listed.
	 */
	private void loadRootListing() {
		Skin skin = SkinManager.getInstance().getPendingSkin();
		Image defaultIcon = null;
		Image folderIcon = null;
		if (skin != null) {
			Bitmap imageVideo = skin.getImage((short) 219);
			if (imageVideo != null) {
				defaultIcon = imageVideo.getImage();
			}
			Bitmap bitmap = skin.getImage((short) 218);
			if (bitmap != null) {
				folderIcon = bitmap.getImage();
			}
		}
		parentPath = null;
		currentPath = "ROOT";
		this.deleteAll();
		entryPaths.removeAllElements();
		
		for (int i = 0; i < FileUtils.rootDirPaths.length; i++) {
			if (FileUtils.rootDirPaths[i] == null || "".equals(FileUtils.rootDirPaths[i])) {
				continue;
			}
			// Index 0 gets icon 219, every other root the folder icon 218.
			if (i == 0) {
				appendEntry(FileUtils.rootDirPaths[i], FileUtils.getDirectoryName(i), defaultIcon);
			} else {
				appendEntry(FileUtils.rootDirPaths[i], FileUtils.getDirectoryName(i), folderIcon);
			}
		}
		
        final String rootPath = FileUtils.getDefaultDirPath();
        final Vector mediaFiles = FileUtils.listMediaFiles(rootPath, false, true);
        
        // The null check in the loop condition treats a null result as no media.
        for(int i = 0; mediaFiles != null && i < mediaFiles.size(); i++) {
            final String path = (String)mediaFiles.elementAt(i);

            // Skips paths already listed by the first pass and drops any whose folder name is
            // null, so entryPaths and the items stay aligned.
            if(!entryPaths.contains(path)) {
				final String name;
				if ((name = FileUtils.getFolderName(path)) != null) {
					entryPaths.addElement(path);
	                this.append(name, folderIcon);
				}
            }
        }

        autoSelect = false;
		ScreenManager.getInstance().push(this);
	}

    /**
     * Adds the specified path to the screen list
	 * if it is a directory.
     * 
     * @param filePath path to the file.
     * @param fileName label shown for the entry.
	 * @param defaultIcon icon shown for the entry.
     */
    private void appendEntry(String filePath, String fileName, Image defaultIcon) {
		// Non-directories are ignored, so nothing is appended and entryPaths stays aligned.
		if (FileUtils.isDirectory(filePath)) {
			
			// Labels lose rootPrefix and then one leading and one trailing slash, e.g. "/x/" with
			// no matching prefix becomes "x".
			if (fileName.startsWith(this.rootPrefix)) {
				fileName = fileName.substring(fileName.indexOf(this.rootPrefix) 
						+ rootPrefix.length(), fileName.length());
			}
			
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			if (fileName.endsWith("/")) {
				fileName = fileName.substring(0, fileName.length()-1);
			}

	       	super.append(fileName, defaultIcon);
    		entryPaths.addElement(filePath);

    		// The mode picks the one root entry to preselect: modes 4, 5, 8, 7, 6 and 9 map to
    		// rootDirPaths 6, 5, 4, 1, 2 and 3, and modes -2 and -1 map to predefinedRootPaths 0
    		// and 1.
    		boolean selectDefault = false;
    		if (this.mode == 4
    				&& filePath.equals(FileUtils.rootDirPaths[6])) {
    			selectDefault = true;
    			
    		} else if (this.mode == 5
    				&& filePath.equals(FileUtils.rootDirPaths[5])) {
    			selectDefault = true;
    			
    		} else if (this.mode == 8
    				&& filePath.equals(FileUtils.rootDirPaths[4])) {
    			selectDefault = true;
    			
    		} else if (this.mode == 7
    				&& filePath.equals(FileUtils.rootDirPaths[1])) {
    			selectDefault = true;
    			
    		} else if (this.mode == 6
    				&& filePath.equals(FileUtils.rootDirPaths[2])) {
    			selectDefault = true;
    			
    		} else if (this.mode == 9
    				&& filePath.equals(FileUtils.rootDirPaths[3])) {
    			selectDefault = true;
    			
    		} else if (this.mode == -2
    				&& filePath.equals(FileUtils.predefinedRootPaths[0])) {
    			selectDefault = true;
    			
    		} else if (this.mode == -1
    				&& filePath.equals(FileUtils.predefinedRootPaths[1])) {
    			selectDefault = true;
    		}
    		
    		// Selects the item just appended, which is the last one.
    		if (selectDefault && autoSelect) {
    			this.setSelectedIndex(this.size()-1, true);
    		}
    	}
	}
	
	/**
	 * Lists the subfolders of filePath and records its parent for the refresh command.
	 */
	private void openDirectory(String filePath) {
		String parent = "";
		// A path ending in any non-empty root or predefined root path gets "ROOT" as parent; only
		// otherwise is getParentUrl asked.
		for (int i=0; i<FileUtils.rootDirPaths.length; i++) {
			if (!Encoder.isEmpty(FileUtils.rootDirPaths[i]) 
					&& filePath.endsWith(FileUtils.rootDirPaths[i])) {
				parent = "ROOT";
				break;
			}
		}
		if (parent.equals("")) {
			for (int i=0; i<FileUtils.predefinedRootPaths.length; i++) {
				if (!Encoder.isEmpty(FileUtils.predefinedRootPaths[i]) 
						&& filePath.endsWith(FileUtils.predefinedRootPaths[i])) {
					parent = "ROOT";
					break;
				}
			}
		}
		if (parent.equals("")) {
			parent = FileUtils.getParentUrl(filePath);
		}
		parentPath = parent;
		currentPath = filePath;
		
		Image folderIcon = null;
		Skin skin = SkinManager.getInstance().getPendingSkin();
		// The skin is null-checked here, as in the listing methods.
		Bitmap bitmap = skin != null ? skin.getImage((short) 218) : null;
		if (bitmap != null) {
			folderIcon = bitmap.getImage();
		}
		final Hashtable subpaths;
		// A null result leaves the list and entryPaths as they were.
		if ((subpaths = FileUtils.listSubDirectories(filePath)) != null) {
			Enumeration e = subpaths.keys();
			this.deleteAll();
			entryPaths.removeAllElements();
			// Item order follows the Hashtable key enumeration; each key is the label and its
			// value the full path.
			while (e.hasMoreElements()) {
				String next = (String)e.nextElement();
				entryPaths.addElement((String)subpaths.get(next));
				int index;
				// replace the "predef" marker by the upper-cased next character
				while ((index = next.indexOf("predef")) != -1) {
					// e.g. "predefphotos" becomes "P" + "hotos"; any text before the marker is
					// dropped.
					next = next.substring(index + 6, index + 7).toUpperCase()
							+ next.substring(next.indexOf("predef") + 7);
				}
				if (next.endsWith("/")) {
					next = next.substring(0, next.length() -1);
				}
				super.append(next, folderIcon);
			}
		}
		ScreenManager.getInstance().push(this);
	}
	
    /**
     * Rebuilds the command set each time this list or the folder form is shown.
     */
    public final void onScreenChanged(ScreenCommandHandler handler, Displayable displayedScreen) {
    	if (displayedScreen == this) {
			// add root specific actions
			if (currentPath == "ROOT") {
				handler.showCommand(MainCommands.SEARCH_ACTION);
			} else {
				handler.showCommand(MainCommands.REFRESH_ACTION);
				handler.showCommand(this.newFolderCommand);
			}

			// register selected list entry actions
			final int selection = this.getSelectedIndex();
			// Any lookup failure, such as an index beyond entryPaths, is swallowed and leaves the
			// select and delete commands hidden.
			if (selection != -1) {
	            try {
	            	String filePath = (String)entryPaths.elementAt(selection);
					if (specialPath != null && filePath.startsWith(specialPath)) {
						handler.showCommand(this.deleteCommand);
					}
					handler.setSelectCommand(this.selectCommand);
	            } catch (Exception ex) {
	            }
			}
			
		} else if (displayedScreen == this.newFolderForm) {
			// register actions for the dir. creation screen
			handler.showCommand(MainCommands.SEARCH_ACTION);
			final TextField dirNamefield = (TextField)this.newFolderForm.get(0);
			// OPTIONS_ACTION, which creates the folder, is offered only once the name field holds
			// text.
			if (!Encoder.isEmpty(dirNamefield.getString())) {
				handler.showCommand(MainCommands.OPTIONS_ACTION);
			}
		}
    }
    
	public final void onCommand(CommandSpec command, Displayable displayedScreen) {
		if (displayedScreen == this) {
			if (command == this.deleteCommand) {
				openDirectory((String)entryPaths.elementAt(this.getSelectedIndex()));
				ScreenManager.getInstance().push(this);
				
			} else if (command == MainCommands.REFRESH_ACTION) {
				// Refresh lists parentPath: the top listing when it is "ROOT", otherwise that
				// directory.
				if (parentPath == "ROOT") {
					loadRootListing();
				} else {
					this.openDirectory(parentPath);
				}
				ScreenManager.getInstance().push(this);
				
			} else if (command == selectCommand) {
				// An index of -1 makes elementAt throw; the path then falls back to currentPath,
				// which is "ROOT" at the top listing.
				String filePath = null;
	            try {
	            	filePath = (String)entryPaths.elementAt(this.getSelectedIndex());
	            } catch (Exception ex) {
	            }
				if (filePath == null) {
					filePath = currentPath;
				}
                // Modes 1 and 13 accept any path; other modes need the reported file size to
                // exceed sizeLimit, otherwise string 212 is shown and the screen stays.
                if (mode == 13 
                		|| mode == 1
            			|| sizeLimit < FileUtils.getFileSize(filePath)) {
					// The listener is dropped before control passes back to the navigator with the
					// unescaped path.
					FileSystemRegistry.removeFileSystemListener(this);
					navigator.setText(FileUtils.decodeUrlEscapes(filePath));
					
				} else {
                    ScreenDialog.showAlert(Strings.getString(212));
				}
				
            } else if (command == MainCommands.SEARCH_ACTION) {
				FileSystemRegistry.removeFileSystemListener(this);
				this.navigator.show();
				
			} else if (command == this.newFolderCommand) {
				// A new form is built each time with one text field of up to 255 characters;
				// onScreenChanged and itemStateChanged read that field as item 0.
				this.newFolderForm = new Form(Strings.getString(230));
				newFolderForm.setItemStateListener(this);
				this.newFolderForm.append(new TextField(Strings.getString(229),
						"", 255, TextField.INITIAL_CAPS_WORD));
	        	ScreenManager.getInstance().pushScreen(this.newFolderForm, this);
			}
			
		} else if (displayedScreen == this.newFolderForm) {
			if (command == MainCommands.OPTIONS_ACTION) {
				final TextField folderName = (TextField)newFolderForm.get(0);
				final String name = folderName.getString();
				if (FileUtils.isValidFileName(name)) {
					try {
						// The name is appended directly to currentPath, e.g. "/dir/" + "New" + "/"
						// gives "/dir/New/"; a false return shows string 227 and success re-lists
						// currentPath.
						if (!FileUtils.createDirectory(currentPath + name + separator)) {
							showMessage(true, (short) 227);
			
						} else {
							showMessage(false, (short) 228);
							this.openDirectory(currentPath);
						}
					} catch (IOException ex) {
						// An IOException in the special root shows string 231 instead of 227; the
						// match ignores case.
						if (this.specialPath != null && this.specialPath.equalsIgnoreCase(currentPath)) {
							showMessage(true, (short) 231);
							
						} else {
							showMessage(true, (short) 227);
						}
					} catch (Exception ex) {
						showMessage(true, (short) 227);
					}
				} else {
                    // Invalid names keep the form open, since only showMessage removes it.
                    ScreenDialog.showInfo(Strings.getString(226));
				}
			} else if (command == MainCommands.SEARCH_ACTION) {
            	ScreenManager.getInstance().remove(this.newFolderForm);
			}
		}
	}
	
	public final void onKey(short key, Displayable displayedScreen) {}
	
	/**
	 * Errors use showInfo and successes showAlert; either way the folder form is removed.
	 */
	private void showMessage(boolean isError, short message) {
		final String text = Strings.getString(message);
		if (isError) {
            ScreenDialog.showInfo(text);
		} else {
	        ScreenDialog.showAlert(text);
		}
    	ScreenManager.getInstance().remove(this.newFolderForm);
	}

    /**
     * Only a root change whose file path is "E:\\" rebuilds the top listing, using the same mode
     * split as the constructor.
     */
    public final void rootChanged(int globalId, String path) {
        if (FileUtils.toFilePath(path).equals("E:\\")) {
            if (this.mode == 1
                    || this.mode == 13) {
                loadRoots();
            } else {
                loadRootListing();
            }
        }
    }

	/**
	 * Re-pushes the folder form whenever its name field changes; onScreenChanged shows
	 * OPTIONS_ACTION for this form only while that field is non-empty.
	 */
	public final void itemStateChanged(Item item) {
		if (item instanceof TextField) {
			if (this.newFolderForm != null && item == newFolderForm.get(0)) {
				ScreenManager.getInstance().push(this.newFolderForm);
            }
		}
	}
}
