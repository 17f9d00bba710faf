import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Application-wide helpers: message lookup, device properties, dates, layout direction, the
 * licence provider and the shutdown of the program.
 */
public final class AppStartupTask {
    /** Marks a date that is already past (a cookie that expired at once). */
    public static final Date epoch = new Date(0);
    /** Marks a date that never comes (a cookie without expiry). */
    public static final Date farFuture = new Date(Long.MAX_VALUE);

    private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
            "Oct", "Nov", "Dec" };
    /** Device property names by property code. */
    private static final Hashtable DEVICE_PROPERTIES = new Hashtable();
    static {
        DEVICE_PROPERTIES.put(new Short((short) 0), "com.nokia.mid.countrycode");
        DEVICE_PROPERTIES.put(new Short((short) 1), "com.nokia.mid.networkid");
        DEVICE_PROPERTIES.put(new Short((short) 2), "com.nokia.mid.productcode");
        DEVICE_PROPERTIES.put(new Short((short) 3), "com.nokia.mid.imei");
        DEVICE_PROPERTIES.put(new Short((short) 4), "com.nokia.mid.imsi");
        DEVICE_PROPERTIES.put(new Short((short) 6), "com.nokia.mid.cellid");
        DEVICE_PROPERTIES.put(new Short((short) 7), "com.nokia.mid.imei");
        DEVICE_PROPERTIES.put(new Short((short) 18), "com.nokia.mid.clientid");
        DEVICE_PROPERTIES.put(new Short((short) 25), "com.nokia.mid.adid");
    }

    private static String midletName;
    private static boolean versionChanged = false;
    private static Displayable store;

    private AppStartupTask() {
    }

    public static String getMessage(int id) {
        return Strings.get(id);
    }

    public static String getMessageWithArgs(int id, String[] args) {
        return Strings.get(id, args);
    }

    /**
     * Reads the MIDlet's name, and notes whether its version differs from the one of the last
     * run (setting 114), which is then updated.
     */
    public static void loadMidletName() {
        if (Settings.getMidlet() == null) {
            return;
        }
        midletName = Settings.getMidlet().getAppProperty("MIDlet-Name");
        String version = Settings.getMidlet().getAppProperty("MIDlet-Version");
        if (version != null && !version.equals(Settings.getString((short) 114))) {
            versionChanged = true;
            Settings.set((short) 114, version);
        }
    }

    public static String getTitle() {
        return midletName != null ? midletName : getMessage(294);
    }

    public static boolean isVersionChanged() {
        return versionChanged;
    }

    /**
     * Shows the pending restart notice (setting 139) once; false when there was none.
     */
    public static boolean tryNotify() {
        if (!Settings.isTrue((short) 139)) {
            return false;
        }
        Settings.set((short) 139, Settings.FALSE_TEXT);
        Settings.save();
        ScreenDialog.showInfo(getMessage(294));
        return true;
    }

    /**
     * A device property by code, null when the device does not tell it.
     */
    public static String getDeviceProperty(short code) {
        String name = (String) DEVICE_PROPERTIES.get(new Short(code));
        if (name == null) {
            return null;
        }
        try {
            String value = System.getProperty(name);
            return value == null || value.length() == 0 ? null : value;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The subscriber identity as an MD5 hex digest, or "" when it is unknown.
     */
    public static String getEncodedImsi() {
        String imsi = getDeviceProperty((short) 4);
        return imsi == null ? "" : Encoder.hashHex(imsi);
    }

    /**
     * A new unique client id: the time and a random number, in hex.
     */
    public static String generateToken() {
        Random random = new Random(System.currentTimeMillis());
        return Long.toString(System.currentTimeMillis(), 16) + Long.toString(random.nextLong() & Long.MAX_VALUE, 16);
    }

    /**
     * Right-to-left layout, for the device's Arabic, Persian, Hebrew or Urdu locale.
     */
    public static boolean isRightToLeft() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return false;
        }
        String language = locale.substring(0, 2).toLowerCase();
        return language.equals("ar") || language.equals("fa") || language.equals("he") || language.equals("iw")
                || language.equals("ur");
    }

    /**
     * The horizontal text anchor for the layout direction.
     */
    public static int getBufferSize() {
        return isRightToLeft() ? Graphics.RIGHT : Graphics.LEFT;
    }

    public static String encodeNumber(int number) {
        return Integer.toString(number);
    }

    /**
     * Told of each key the user presses; nothing reads the keys.
     */
    public static void advanceSequence(int key) {
    }

    /**
     * Too little free space to start a download.
     */
    public static boolean isSuspicious() {
        return !FileUtils.isSpaceAvailable(10000);
    }

    /**
     * The licence provider of this device; its accepts() decides the licence check.
     */
    public static Node instantiateProvider() {
        return new FileSizeReader().duplicate();
    }

    /**
     * Whether every key of the payment parameters has a value.
     */
    public static boolean allValid(Enumeration keys) {
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (key == null || key.toString().length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The folder nearest to the node (itself first, then its parents) that names a contact.
     */
    public static AdConfig findFirstAddressed(TreeNode node) {
        for (TreeNode n = node; n != null; n = n.getParent()) {
            try {
                ContentSpec spec = HistoryNavigator2.forPage(n);
                if (spec instanceof AdConfig && ((AdConfig) spec).getPhone() != null) {
                    return (AdConfig) spec;
                }
            } catch (RuntimeException e) {
                // Not a folder
            }
        }
        return null;
    }

    /**
     * Whether a variant of the group has its content info stored already.
     */
    public static boolean hasLinkedEntry(ContentVariantGroup group) {
        for (Enumeration e = group.getVariants().elements(); e.hasMoreElements();) {
            ItemKey option = ((Variant) e.nextElement()).getDefaultOption();
            if (option != null && StoreRegistry.getCiStore().isCached(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acknowledges downloaded content: its installation report is sent when it names a report
     * URI.
     */
    public static void applyFirstMatch(ContentInfo info) {
        if (info != null && info.getInstallationReportUri() != null && !"".equals(info.getInstallationReportUri())) {
            InstallationReportTask report = new InstallationReportTask(info.getInstallationReportUri(),
                    info.getNamespace(), info.getAccessInfo(), null, (short) 1101);
            TaskManager.getInstance().addTask(report);
        }
    }

    /**
     * Sends each text to each of its numbers by SMS. Returns null when all went, otherwise the
     * error.
     */
    public static String sendMessages(Hashtable messages) {
        if (messages == null) {
            return null;
        }
        for (Enumeration texts = messages.keys(); texts.hasMoreElements();) {
            String text = (String) texts.nextElement();
            Vector numbers = (Vector) messages.get(text);
            for (int i = 0; numbers != null && i < numbers.size(); i++) {
                MessageConnection connection = null;
                try {
                    String address = "sms://" + numbers.elementAt(i);
                    connection = (MessageConnection) Connector.open(address);
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, address);
                    message.setPayloadText(text);
                    connection.send(message);
                } catch (Exception e) {
                    return e.getMessage() != null ? e.getMessage() : e.toString();
                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Marks the client in an HTTP request: its id, name and version.
     */
    public static void addRequestHeaders(HttpConnection connection) throws IOException {
        String id = Settings.getString((short) 120);
        if (id != null) {
            connection.setRequestProperty("x-client-id", id);
        }
        if (Settings.getMidlet() != null) {
            connection.setRequestProperty("User-Agent", Settings.getMidlet().getAppProperty("MIDlet-Name") + "/"
                    + Settings.getMidlet().getAppProperty("MIDlet-Version"));
        }
    }

    /**
     * Background work turned back on: the analytics session and queued reports go again.
     */
    public static void startWorker() {
        if (LogManager.isActive()) {
            new Thread(LogManager.getInstance()).start();
        }
    }

    /**
     * Day.month.year, with hours and minutes when withTime.
     */
    public static String formatDateTime(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        StringBuffer sb = new StringBuffer();
        pad(sb, c.get(Calendar.DAY_OF_MONTH)).append('.');
        pad(sb, c.get(Calendar.MONTH) + 1).append('.').append(c.get(Calendar.YEAR));
        if (withTime) {
            sb.append(' ');
            pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
            pad(sb, c.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    private static StringBuffer pad(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        return sb.append(n);
    }

    /**
     * yyyy-MM-ddTHH:mm:ssZ in UTC.
     */
    public static String formatIsoDate(Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(date);
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-');
        pad(sb, c.get(Calendar.MONTH) + 1).append('-');
        pad(sb, c.get(Calendar.DAY_OF_MONTH)).append('T');
        pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        pad(sb, c.get(Calendar.MINUTE)).append(':');
        pad(sb, c.get(Calendar.SECOND)).append('Z');
        return sb.toString();
    }

    /**
     * An xsd dateTime such as 2009-05-01T12:00:00Z or 2009-05-01T12:00:00+02:00 (date only is
     * midnight UTC). Throws IllegalArgumentException when malformed.
     */
    public static Date parseDate(String text) {
        try {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
            c.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
            int hour = 0, minute = 0, second = 0;
            long offset = 0;
            if (text.length() >= 19) {
                hour = Integer.parseInt(text.substring(11, 13));
                minute = Integer.parseInt(text.substring(14, 16));
                second = Integer.parseInt(text.substring(17, 19));
                int zone = 19;
                while (zone < text.length() && (text.charAt(zone) == '.' || Character.isDigit(text.charAt(zone)))) {
                    zone++;
                }
                if (zone < text.length() && text.charAt(zone) != 'Z') {
                    int sign = text.charAt(zone) == '-' ? -1 : 1;
                    offset = sign * (Integer.parseInt(text.substring(zone + 1, zone + 3)) * 3600000L
                            + Integer.parseInt(text.substring(zone + 4, zone + 6)) * 60000L);
                }
            }
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);
            c.set(Calendar.MILLISECOND, 0);
            return new Date(c.getTime().getTime() - offset);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid date: " + text);
        }
    }

    /**
     * An HTTP date such as "Sun, 06 Nov 1994 08:49:37 GMT" (also with dashes between the date's
     * parts). Throws IllegalArgumentException when malformed. With strict, a date already past is
     * refused too.
     */
    public static Date parseExpiry(String text, boolean strict) {
        try {
            String s = text.substring(text.indexOf(',') + 1).trim().replace('-', ' ');
            int p1 = s.indexOf(' ');
            int p2 = s.indexOf(' ', p1 + 1);
            int p3 = s.indexOf(' ', p2 + 1);
            int day = Integer.parseInt(s.substring(0, p1));
            String monthName = s.substring(p1 + 1, p2);
            int month = -1;
            for (int i = 0; i < MONTHS.length; i++) {
                if (MONTHS[i].equalsIgnoreCase(monthName)) {
                    month = i;
                }
            }
            int year = Integer.parseInt(s.substring(p2 + 1, p3));
            if (year < 100) {
                year += year < 70 ? 2000 : 1900;
            }
            String time = s.substring(p3 + 1).trim();
            if (month < 0 || time.length() < 8) {
                throw new IllegalArgumentException();
            }
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
            c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
            c.set(Calendar.SECOND, Integer.parseInt(time.substring(6, 8)));
            c.set(Calendar.MILLISECOND, 0);
            Date date = c.getTime();
            if (strict && date.getTime() < System.currentTimeMillis()) {
                throw new IllegalArgumentException();
            }
            return date;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid date: " + text);
        }
    }

    /**
     * Now plus the delta: a number of seconds, or an ISO 8601 duration such as P1DT2H.
     */
    public static Date dateFromDelta(String delta) {
        long millis = 0;
        try {
            millis = Long.parseLong(delta.trim()) * 1000L;
        } catch (NumberFormatException e) {
            long number = 0;
            boolean time = false;
            for (int i = 0; i < delta.length(); i++) {
                char c = delta.charAt(i);
                if (c >= '0' && c <= '9') {
                    number = number * 10 + (c - '0');
                    continue;
                }
                switch (c) {
                    case 'T': time = true; break;
                    case 'Y': millis += number * 365L * 86400000L; break;
                    case 'M': millis += number * (time ? 60000L : 30L * 86400000L); break;
                    case 'W': millis += number * 7L * 86400000L; break;
                    case 'D': millis += number * 86400000L; break;
                    case 'H': millis += number * 3600000L; break;
                    case 'S': millis += number * 1000L; break;
                    case 'P': break;
                    default: throw new IllegalArgumentException("Invalid delta: " + delta);
                }
                number = 0;
            }
        }
        return new Date(System.currentTimeMillis() + millis);
    }

    /**
     * The wait screen shown while the program shuts down, if any.
     */
    public static Displayable getStore() {
        return store;
    }

    public static void clearStore(Displayable screen) {
        store = screen;
    }

    /**
     * Ends the program: the stores are saved and the channel handler shut down (behind a wait
     * screen when showProgress); the MIDlet is then destroyed unless it already is.
     */
    public static synchronized void launch(boolean showProgress, boolean destroyed) {
        if (showProgress) {
            Form wait = new Form(getTitle());
            wait.append(getMessage(300));
            store = wait;
            ScreenManager.getInstance().push(wait);
        }
        new ShutdownTask().run();
        if (!destroyed && Settings.getMidlet() != null) {
            Settings.getMidlet().notifyDestroyed();
        }
    }
}
