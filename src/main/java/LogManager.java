/*
 * Keeps a persisted, lazily created event log that records events into per-logger EventLogs and
 * later reports them. Loggers are registered under a normalized URL key, or fall back to a default
 * id and name from settings. getEntry finds or creates a log, and storeEntry keeps it in
 * currentEntry or the entries list. Every change is saved under "log". run submits each log as an
 * EventReport task and blocks until this object's task callbacks wake it. Logs that report
 * successfully are dropped; the rest wait for the next run.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LogManager implements Persistable, TaskListener, Runnable {
    private EventLog currentEntry = null;
    private Vector entries = new Vector();
    private Hashtable loggers = new Hashtable();

    /**
     * Singleton; created by getInstance and dropped by clearInstance.
     */
    private static LogManager instance = null;
    /**
     * category, message and timestamp hold the event last passed to start; sendEntry writes that
     * event into each log.
     */
    private short category = 0;
    private String message = null;
    /**
     * Set once the default log has received the start event, so later sendEntry(null) calls are
     * skipped.
     */
    private boolean flushed = false;
    private Date timestamp;
    /**
     * submit waits on this monitor, and the task callbacks notify it after setting success.
     */
    private Object lock = new Object();
    private boolean success = false;

    public static LogManager getInstance() {
        if (instance == null) {
            try {
                // Restores the state saved by persist; if loading fails or finds nothing, a fresh
                // instance is used.
                instance = (LogManager) StoreManager.getInstance().load("log");
            } catch (StoreException ex) {
                // ignore the exception
            }

            if (instance == null) {
                instance = new LogManager();
            }

            // Setting 124 is set true whenever an instance is created and only cleared by
            // clearInstance. Finding it still true means the previous instance was never cleared,
            // so event 3301 is added to each registered logger's error log.
            if (Settings.isTrue((short) 124) && (instance != null)) {
                Enumeration keys = instance.loggers.keys();

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    EventLog entry = instance.getEntry(key, true);

                    if (entry != null) {
                        entry.addEntry((short) 3301, null, null, null);
                        instance.storeEntry(entry, false);
                    }
                }

                instance.persist();
            }

            Settings.set((short) 124, Boolean.TRUE);
            Settings.save();
        }

        return instance;
    }

    public final void start(short category, String message) {
        this.category = category;
        this.message = message;
        this.timestamp = new Date();

        // The default log gets the event first, then every registered logger.
        sendEntry(null);

        Enumeration keys = loggers.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            sendEntry(key);
        }
    }

    public final void sendEntry(String key) {
        if ((key == null) && flushed) {
            return;
        }

        EventLog log;

        // A log that already contains this event type is left alone, so repeated start or register
        // calls don't duplicate the event.
        if (((log = getEntry(key, false)) != null) &&!log.containsType(category)) {
            StpEventRecord entry = log.addEntry(category, null, timestamp, null);

            if (message != null) {
                entry.putExtension((byte) 3, message);
            }


            LogManager.getInstance().storeEntry(log, false);

            if ((key == null) &&!flushed) {
                flushed = true;
            }
        }
    }

    public final EventLog getEntry(String key, boolean errorLog) {
        String logLevel = errorLog ? "error" : "information";
        String id = null;
        String name = null;

        // A non-empty key that is not registered leaves id and name null, so no log is returned. A
        // null or empty key uses the default id and name from settings 122 and 123.
        if ((key != null) &&!"".equals(key)) {
            // We look for:
            //  - an exact key match (prefix) in the registry
            StringTriple logger = (StringTriple) loggers.get(normalizeKey(key));

            // A logger has been found
            if (logger != null) {
                id = logger.getFirst();
                name = logger.getSecond();

                // This logger has been set to log only error and/or
                // information events.
                if ((logger.getThird() == null) || (logger.getThird().toLowerCase().indexOf(logLevel) == -1)) {
                    return null;
                }
            }
        } else {
            id = Settings.getString((short) 122);
            name = Settings.getString((short) 123);
        }

        // Valid pair (id, name)
        if ((id != null) && (name != null)) {
            EventLog entry = null;

            // currentEntry is only a first candidate; a matching element in entries replaces it,
            // and the last match wins.
            if ((currentEntry != null) &&
                    (((currentEntry.getName() != null) && currentEntry.getName().equals(id)) ||
                    ((currentEntry.getName() == null) && (id == null)))) {
                entry = currentEntry;
            }

            for (int i = 0; i < entries.size(); i++) {
                EventLog element = (EventLog) entries.elementAt(i);

                if ((element.getTitle().equals(name)) && (element.getName().equals(id))) {
                    entry = element;
                }
            }

            if (entry == null) {
                // A new log is not stored here; callers must pass it to storeEntry to keep it.
                entry = new EventLog(id, name);
            }

            return entry;
        }

        return null;
    }

    public final void storeEntry(EventLog entry, boolean flush) {
        if (entry != null) {
            String defaultId = Settings.getString((short) 122);

            // Logs with no id or the default id share the single currentEntry slot, replacing any
            // previous one; others are appended once to entries.
            if ((entry.getName() == null) || "".equals(entry.getName()) || entry.getName().equals(defaultId)) {
                currentEntry = entry;
            } else if (!entries.contains(entry)) {
                entries.addElement(entry);
            }

            persist();
        }
    }

    private boolean submit(EventLog log) {
        String id = log.getName();

        // Default value: id
        if ((id == null) || "".equals(id)) {
            // Missing id or name falls back to the defaults. If there is no default, false is
            // returned and the log stays queued.
            String defId = Settings.getString((short) 122);

            if (defId == null) {
                return false;
            }

            id = defId;
        }

        String name = log.getTitle();

        // Default value: name
        if ((name == null) || "".equals(name)) {
            String defName = Settings.getString((short) 123);

            if (defName == null) {
                return false;
            }

            name = defName;
        }

        Vector entries = log.getEntries();
        EventReport task = new EventReport(id, name, entries);

        task.setStateListener(this);

        // The task is queued while the lock is held. The callbacks need the same lock to notify,
        // so the notify cannot come before wait releases it.
        synchronized (lock) {
            // Only return once the report task has completed.
            TaskManager.getInstance().addTask(task);

            try {
                lock.wait();
            } catch (InterruptedException ex) {
                // ignore the exception
            }
        }

        return success;
    }

    public final void clearInstance(boolean check) {
        instance = null;
        // Clearing 124 stops the next getInstance from recording event 3301.
        Settings.set((short) 124, Boolean.FALSE);
        Settings.save();
    }

    public final void submitEntries(boolean flush) {
        if (flush) {
            // flush runs the submission on the caller's thread and blocks; otherwise a thread
            // named "LOG" does it.
            run();
        } else {
            (new Thread(this, "LOG")).start();
        }
    }

    public final void run() {
        Vector success = new Vector();

        for (int i = 0; i < entries.size(); i++) {
            EventLog entry = (EventLog) entries.elementAt(i);

            if (submit(entry)) {
                success.addElement(entry);
            }
        }

        // Successful logs are removed after the loop, because removing them during the index loop
        // would skip elements.
        for (int i = 0; i < success.size(); i++) {
            entries.removeElement(success.elementAt(i));
        }

        if ((currentEntry != null) && submit(currentEntry)) {
            currentEntry = null;
        }

        persist();
    }

    private void persist() {
        try {
            // Save failures are ignored, so unsaved changes exist only in memory.
            StoreManager.getInstance().save("log", this);
        } catch (StoreException ex) {
            // ignore the exception
        } catch (IllegalArgumentException ex) {
            // ignore the exception
        }
    }

    public static void register(String key, StringTriple logger) {
        if (Encoder.isEmpty(key)) {
            throw new IllegalArgumentException();
        }

        LogManager lm = LogManager.getInstance();

        String normalized = LogManager.normalizeKey(key);

        // Re-registering only replaces the triple. A new logger also receives the event last
        // passed to start.
        if (lm.loggers.containsKey(normalized)) {
            // Logger already registered?
            lm.loggers.put(normalized, logger);
        } else {
            lm.loggers.put(normalized, logger);
            lm.sendEntry(key);
        }

        lm.persist();
    }

    private static String normalizeKey(String key) {
        if (key == null) {
            return null;
        }

        // After decoding, everything from the last '?' is dropped, then one trailing slash. For
        // example, "a/b/?q=1" becomes "a/b".
        key = Encoder.decode(key);

        int idx = key.lastIndexOf('?');

        if (idx != -1) {
            // Key must be prefix
            key = key.substring(0, idx);
        }

        // Remove the terminal slash if any
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }

        return key;
    }

    public static synchronized void clearEntries() {
        try {
            StoreManager.getInstance().delete("log");
        } catch (StoreException ex) {
            // ignore the exception
        } catch (IllegalArgumentException ex) {
            // ignore the exception
        }

        if (instance != null) {
            // Registered loggers are kept; only the queued logs are discarded.
            instance.entries = new Vector();
            instance.currentEntry = null;
        }
    }

    public static boolean isValidCode(short code) {
        // Returns true for exactly the sixteen listed codes and false for any other.
        if (((code != 1101) && (code != 2101) && (code != 2102) && (code != 2201) && (code != 2202) &&
                (code != 2301) && (code != 2401) && (code != 3101) && (code != 3201) && (code != 4400) &&
                (code != 4403) && (code != 4404) && (code != 4408) && (code != 4500) && (code != 4503) &&
                (code != 5001))) {
            return false;
        } else {
            return true;
        }
    }

    public static void logEvent(Callback2 purchase, short type, boolean reported) {
        if (purchase == null) {
            return;
        }

        // For types 1120, 1101 and 3201, an installation report is also queued when the stored
        // ContentInfo of the variant's default option has a non-empty report URI.
        if (((type == 1120) || (type == 1101) || (type == 3201)) &&
                (purchase != null)) {
            ContentInfo cinfo = null;
            Variant pur = purchase.getVariant();
            ItemKey key = pur.getDefaultOption();

            if (key != null) {
                Persistable obj = StoreRegistry.getCiStore().load(key);

                if (obj != null) {
                    cinfo = (ContentInfo) obj;
                }
            }

            if ((cinfo != null) && (cinfo.getInstallationReportUri() != null) &&
                    !"".equals(cinfo.getInstallationReportUri())) {
                InstallationReportTask report = new InstallationReportTask(cinfo.getInstallationReportUri(),
                        cinfo.getNamespace(), purchase.getKey(), purchase.getVariant(), type);

                report.addTo((TaskListener) null);
                TaskManager.getInstance().addTask(report);
            }
        }

        String basekey = null;
        String key;

        // The logger key is looked up in turn: the purchase key's extra, then the primary
        // reference's extra, then the URI of the options stored under that reference. If all are
        // null, the default log is used.
        if ((key = purchase.getKey().getExtra()) == null) {
            ItemKey pkey = purchase.getPrimaryRef();

            if (pkey != null) {
                key = pkey.getExtra();
            }

            // If we still have no net location specified, then try to
            // get it from the options of the parent.
            if (key == null) {
                PurchaseOption options = (PurchaseOption) StoreRegistry.getPoStore().load(pkey);

                if (options != null) {
                    key = options.getUri();
                }
            }
        }

        Vector params = purchase.getItemList();

        if (params != null) {
            Enumeration keys = params.elements();
            AppDescriptor param = null;

            // basekey is the first source id found among the purchase's download items.
            while (keys.hasMoreElements()) {
                param = (AppDescriptor) keys.nextElement();

                ItemKey fkey = param.getData();

                if (fkey != null) {
                    DownloadItem content = (DownloadItem) StoreRegistry.getDliStore().load(fkey);

                    if (content != null) {
                        // If there is a source specified, then we use that
                        // as the base key.
                        if ((basekey = content.getSourceId()) != null) {
                            break;
                        }
                    }
                }
            }
        }

        EventLog st;

        // Is logger is registered to log that type of event and is the content key
        // visible in the log entry (according to the value of the flag)
        st = (LogManager.getInstance()).getEntry(key, reported);

        if (st != null) {
            ItemKey pkey = purchase.getKey();

            StpEventRecord ev = st.addEntry(type, pkey, null, pkey);

            // Only type 1100 events carry the item id, base key and logger key as extensions.
            if (type == 1100) {
                ev.putExtension((byte) 7, pkey.getId());
                ev.putExtension((byte) 1, basekey);
                ev.putExtension((byte) 2, key);
            }

            (LogManager.getInstance()).storeEntry(st, false);
        }
    }

    public static boolean isActive() {
        if (instance != null) {
            return true;
        }

        return false;
    }

    public final short getTypeCode() {
        return 24576;
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);

        // Fields are read in the same order writeTo writes them; changing either order breaks
        // saved data.
        currentEntry = (EventLog) ObjectCodec.readObject(din);
        loggers = (Hashtable) ObjectCodec.readObject(din);
        entries = (Vector) ObjectCodec.readObject(din);
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);

        ObjectCodec.writeObject(currentEntry, dout);
        ObjectCodec.writeObject(loggers, dout);
        ObjectCodec.writeObject(entries, dout);
    }


    public final void onTaskStarted(CancellableTask task) { //Not used.
    }

    public final void onTaskFinished(CancellableTask task, Vector results) {
        // success is set before notify, so the woken submit reads the result of this task.
        success = true;

        synchronized (lock) {
            lock.notify();
        }
    }


    public final void onTaskFailed(CancellableTask task, Exception ex) {
        // A ProtocolException counts as handled, so the entries are
        // not submitted again.
        if (ex instanceof ProtocolException) {
            success = true;
        } else {
            success = false;
        }

        // Wakes the thread blocked in submit.
        synchronized (lock) {
            lock.notify();
        }
    }
}
