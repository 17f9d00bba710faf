import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The list rows and the paths vector are kept parallel, index for index. A null path marks a row
 * for an entry that is still being downloaded.
 */
public final class FileListScreen extends List
        implements ScreenListener, Callback {
    
    private Callback2 midlet;
    private Vector paths, entries;
    private AppDescriptor currentEntry; // entry currently being downloaded
    private int pendingIndex;
    private DisplayController menuHandler;
    
    public FileListScreen(Callback2 midlet) {
        super(Strings.text(110), Choice.IMPLICIT);
        this.entries = new Vector();
        this.pendingIndex = -1;
        this.midlet = midlet;
        paths = new Vector();
        String path;
        
        Hashtable pathTable = midlet.getContentPaths();
        // Rows are added only when the path table has entries. Locally present files come first,
        // followed by one row for each entry that is missing locally but has a download item.
        if (pathTable != null && pathTable.size() > 0) {
            // add locally available files, if any
            for (Enumeration names = pathTable.elements();
            names.hasMoreElements();) {
                path = (String) names.nextElement();
                if (FileUtils.fileExists(path)) {
                    // The file name is the text after the last backslash. A path with no backslash
                    // gives the whole string.
                    String fileName = path.substring(path.lastIndexOf('\\') + 1);
                    AppDescriptor key = new AppDescriptor();
                    key.setKey(fileName);
                    // Files are listed only when some command can handle their media type.
                    boolean handlerAvailable = MainCommands.getCommandForMedia(key) != null;
                    if (handlerAvailable) {
                        paths.addElement(path);
                        append(Encoder.encode(fileName, 15), null);
                    }
                }
            }
            entries = loadEntries();
            AppDescriptor item;
            DownloadItem dli;
            for (int i = 0; i < entries.size(); i++) {
                item = (AppDescriptor) entries.elementAt(i);
                // add only if file is currently being downloaded
                dli = (DownloadItem) 
                        StoreRegistry.getDliStore().load(item.getData());
                if (dli != null) {
                    String fileName = Strings.text(140);
                    paths.addElement(null);
                    append(Encoder.encode(fileName, 15), null);
                } else {
                    // only entries with a row stay, so the last rows match the entries in order
                    entries.removeElementAt(i--);
                }
            }
        }
        
        // Calling setSelectCommand with null removes the default select command.
        setSelectCommand(null);
    }
    
    private Vector loadEntries() {
        Vector list;
        Variant variant = midlet.getVariant();
        ContentInfo info = (ContentInfo)
                StoreRegistry.getCiStore().load(variant.getDefaultOption());
        String path;
        AppDescriptor item;
        list = new Vector();
        if (info != null) {
            Vector items = info.getItems();
            for (int i = 0; items != null && i < items.size(); i++) {
                item = (AppDescriptor) items.elementAt(i);
                path = midlet.getContentPathFor(item.toString());
                if (!FileUtils.fileExists(path)) {
                    // no local file
                    list.addElement(item);
                }
            }
        }
        return list;
    }
    
    // screen listener interface
    public final void onScreenChanged(ScreenCommandHandler ch, Displayable d) {
        ch.enablePolling();
        ch.showCommand(MainCommands.REFRESH_ACTION);
        int selIndex = getSelectedIndex();
        if (selIndex >= 0) {
            String path = (String) paths.elementAt(selIndex);
            if (path == null) {
                // file selected is being downloaded
                ch.showCommand(MainCommands.SAVE_ACTION);
                return;
            } 
            AppDescriptor key = new AppDescriptor();
            // Unlike the constructor, this key keeps the leading backslash.
            key.setKey(path.substring(Math.max(0, path.lastIndexOf('\\'))));
            CommandSpec cmd = MainCommands.getCommandForMedia(key);
            if (cmd != null) {
                ch.showCommand(cmd);
            }
        }
    }
    
    // screen listener interface
    public final void onCommand(CommandSpec cmd, Displayable d) {
        if (cmd == MainCommands.IMAGE_ACTION ||
                cmd == MainCommands.APPLICATION_ACTION ||
                cmd == MainCommands.MEDIA_ACTION ||
                cmd == MainCommands.BACK_ACTION) {
            // getSelectedIndex is -1 when nothing is selected, and then no path is launched.
            int selIndex = getSelectedIndex();
            String path = selIndex >= 0 ? (String) paths.elementAt(selIndex) : null;
            if (path != null) {
                Factory.getInstance();
                Factory.createFileHandler().launch(path);
            }
        } else if (cmd == MainCommands.SAVE_ACTION) {
            Variant variant = midlet.getVariant();
            ContentInfo info = (ContentInfo)
                    StoreRegistry.getCiStore().load(variant.getDefaultOption());
            // start downloading the selected row's entry, the first from there that has no local
            // file
            if (info != null) {
                for (int i = getSelectedIndex() - size() + entries.size(); i < entries.size(); i++) {
                    currentEntry = (AppDescriptor) entries.elementAt(i);
                    String path = midlet.getContentPathFor(currentEntry.toString());
                    // An empty resolved path also counts as having no local data.
                    if (path == null || path.equals("") || !FileUtils.fileExists(path)) {
                        // no local data
                        DownloadManager dlm = new DownloadManager(this);
                        menuHandler = dlm.getUi();
                        // The selection is stored here so onFileStored can restore it once the
                        // download callback arrives.
                        pendingIndex = getSelectedIndex();
                        dlm.startWith(currentEntry, midlet); // download callback will let us know
                        return;
                    }
                }
            }
        } else if (cmd == MainCommands.REFRESH_ACTION) {
            // remove this screen
            ScreenManager.getInstance().remove(this);
        }
    }
    
    // screen listener interface
    public final void onKey(short key, Displayable d) {
    }

    public final void onFileEvent(String type, long size) {
    }
    
    // callback interface for download manager
    public final void onFileStored(String path) {
        // process changes after download
        midlet.putContentPath(currentEntry, path);
        String fileName = path.substring(path.lastIndexOf('\\') + 1);
        // Swaps the pending row's null path and its label for the real file. Insert comes before
        // remove so that the index stays valid between the two calls.
        paths.insertElementAt(path, pendingIndex);
        paths.removeElementAt(pendingIndex + 1);
        insert(pendingIndex, Encoder.encode(fileName,
                15), null);
        delete(pendingIndex + 1);
        // This relies on pendingIndex, which onCommand set before the download started.
        setSelectedIndex(pendingIndex, true);
        entries.removeElement(currentEntry);
        ScreenManager.getInstance().refresh(this);
    }
    
    // callback interface for download manager
    public final void onStatus(int errorType) {
        // The message handler comes from the download manager UI, so this assumes a download was
        // started first. Types 0 and 3 share one message, and unknown types fall through to a
        // default message.
        if (errorType == 0 || errorType == 3) {
            menuHandler.showMessage(Strings.text(196));
        } else if (errorType == 2) {
            menuHandler.showMessage(Strings.text(168));
        } else if (errorType == 5) {
            menuHandler.showMessage(Strings.text(179));
        } else if (errorType == 4) {
            menuHandler.showMessage(Strings.text(183));
        } else if (errorType == 6) {
            menuHandler.showMessage(Strings.text(231));
        } else {
            menuHandler.showMessage(Strings.text(222));
        }
    }
}
