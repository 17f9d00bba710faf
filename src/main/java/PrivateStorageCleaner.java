/*
 * Groups helpers used outside the engine: display metrics, a few settings and strings, filling an
 * analytics client with device and platform properties, tracking the active content session, and
 * emptying a folder in private file storage. setActiveSession marks a cleanup as pending and
 * switches sessions, and release uses that mark to decide whether to deactivate.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/*
 *  Методы для обеспечения дополнительной функциональности, отделенной от движка
 */
public final class PrivateStorageCleaner
{

    /**
     * The value comes from the screen height, and 240 is used when the height is below 1.
     */
    public static int getDisplayHeight()
    {
        int h = ScreenManager.getInstance().getScreenHeight();
        return h >= 1 ? h : 240;
    }

    public static int getFontSize()
    {
        // A height of 400 or more gives 62; anything lower, such as 320, gives 42.
        return ScreenManager.getInstance().getScreenHeight() >= 400 ? 62 : 42;
    }

    public static boolean isFeatureEnabled()
    {
        return Settings.isTrue((short) 165);
    }

    public static Hashtable getSettingsTable()
    {
        return (Hashtable)Settings.get((short) 163);
    }

    public static String getPrimaryKey()
    {
        return Strings.get(44);
    }

    public static String getSecondaryKey()
    {
        return Strings.get(45);
    }


    public static void fillPlatformInfo(AnalyticsClient client)
    {
        String platform = System.getProperty("microedition.platform");
        String vendor = "";
        String model = "";
        if (platform != null)
        {
            // Split at the first slash: "AB/CD" gives vendor "AB" and model "CD", while a value
            // without a slash becomes the vendor with an empty model.
            int n = platform.indexOf('/');
            if (n != -1)
            {
                vendor = platform.substring(0, n);
                model = platform.substring(n + 1);
            }
            else
            {
                vendor = platform;
            }
        }
        // Each device property is stored only when present, under its own numeric key.
        String value = AppStartupTask.getDeviceProperty((short) 2);
        if (value != null)
        {
            client.storeProperty(1, value);
        }
        value = AppStartupTask.getDeviceProperty((short) 3);
        if (value != null)
        {
            client.storeProperty(2, value);
        }
        value = AppStartupTask.getDeviceProperty((short) 0);
        if (value != null)
        {
            client.storeProperty(11, value);
        }
        value = AppStartupTask.getDeviceProperty((short) 1);
        if (value != null)
        {
            client.storeProperty(12, value);
        }

        value = AppStartupTask.getDeviceProperty((short) 4);
        if (value != null)
        {
            client.storeProperty(3, value);
        }


        // Both start as empty strings, so these checks always pass and empty values are stored
        // too.
        if (model != null)
        {
            client.storeProperty(7, model);
        }

        if (vendor != null)
        {
            client.storeProperty(6, vendor);
        }
        if (Strings.VENDOR_CODE != null)
        {
            client.storeProperty(8, Strings.VENDOR_CODE);
        }

        value = AppStartupTask.getDeviceProperty((short) 18);
        if (value != null)
        {
            client.setProperty("DOWNLOAD!_S40_CLIENT_ID", value);
        }

        value = Settings.getString((short) 115);
        if (value != null)
        {
            client.setProperty("DOWNLOAD!_S40_SIM_ID", value);
        }


        // Each cookie whose name contains OPER_ID sets the operator property from its first value,
        // in list order; any exception, such as a cookie with no values, ends the scan quietly.
        try
        {
            Vector cok = Settings.getList();
            for (int j = 0; cok != null && j < cok.size(); j++)
            {
                Cookie c = (Cookie)cok.elementAt(j);
                if (c.getName().indexOf("OPER_ID") != -1)
                {
                    String name = (String)c.getValues().elementAt(0);
                    if (name != null)
                    {
                        client.setProperty("DOWNLOAD!_S40_OPER_ID", name);
                    }
                }
            }
        }
        catch (Exception e) {}

    }


    /**
     * Set by setActiveSession and consumed by the next release, which then skips deactivation
     * once.
     */
    private static boolean cleanupPending = false;


    private static NamedContentSource activeSession = null;

    // Начать работу с сеансом (т.е. применить настройки того сеанса)
    public static void setActiveSession(NamedContentSource aSession)
    {
        // Set even when aSession is null, so the next release only clears this flag.
        PrivateStorageCleaner.cleanupPending = true;

        if (aSession != null)
        {
            // Деактивировать устаревшую сессию
            if (PrivateStorageCleaner.activeSession != null &&
                    ! PrivateStorageCleaner.activeSession.equals(aSession))
            {
                // The old session is deactivated only when it differs from the new one, so
                // reactivating the same session skips deactivation.
                PrivateStorageCleaner.activeSession.deactivate();
            }

            // Активировать текущую сессию
            aSession.activate();
            PrivateStorageCleaner.activeSession = aSession;
        }
    }


    public static void release()
    {
        // After setActiveSession(s), the first release only clears the flag and s stays active; a
        // second release deactivates s and forgets it.
        if (PrivateStorageCleaner.cleanupPending)
        {
            PrivateStorageCleaner.cleanupPending = false;
        }
        else if (PrivateStorageCleaner.activeSession != null)
        {
            PrivateStorageCleaner.activeSession.deactivate();
            PrivateStorageCleaner.activeSession = null;
        }
    }


    // Прочистить временное хранилище
    public static void deleteStorage()
    {
        String seppa = System.getProperty("file.separator");
        String targetDir = System.getProperty("fileconn.dir.private");
        // The "nae" subfolder and separator are appended directly to the private-directory
        // property value.
        targetDir += "nae" + seppa;

        deleteRecursively(targetDir);
    }

    private static void deleteRecursively(String dirname)
    {
        FileConnection conn = null;
        try
        {
            conn = (FileConnection)Connector.open(dirname, Connector.READ_WRITE);

            String seppa = System.getProperty("file.separator");
            // A trailing separator lets child names be appended directly.
            if (!dirname.endsWith(seppa))
                dirname += seppa;

            if (conn.exists())
            {
                // Hidden entries are listed too; only one child connection is open at a time,
                // because the previous one is closed before the next opens.
                Enumeration allfiles = conn.list("*", true);
                FileConnection curfile = null;

                // Цикл по файлам в данной папке и удаление каждого файла
                while (allfiles.hasMoreElements())
                {
                    String curname = (String)allfiles.nextElement();
                    StreamUtils.closeQuietly(curfile);
                    if ((curfile = (FileConnection)Connector.open(
                                       FileUtils.toUrl(dirname + curname))) != null && curfile.exists())
                    {
                        // Directories are emptied by recursion; delete is called only on files,
                        // never on a directory, including this one.
                        if (curfile.isDirectory())
                            deleteRecursively(dirname + curname); // рекурсивный вызов
                        else
                            curfile.delete(); // удалить файл
                    }
                }

                // The last opened file connection is closed here; any exception stops the walk
                // silently.
                StreamUtils.closeQuietly(curfile);
            }
        }
        catch (Exception ex) {}
        finally
        {
            // The directory connection is closed in every case, including after an exception.
            StreamUtils.closeQuietly(conn);
        }
    }

}
