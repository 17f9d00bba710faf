/*
 * Stand-in for the phone's launcher (com.nokia.mid.impl.jms.core). The phone itself is not
 * rebuilt: launching checks that the suite is installed and that its archive holds the MIDlet's
 * class, and then records the launch; handing content on checks that the file is there and
 * records it.
 */
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;
import java.io.IOException;
import java.util.zip.ZipFile;

public class Launcher {
    private static final Launcher instance = new Launcher();
    private static String lastLaunched;
    private static String lastContent;

    public static Launcher getLauncher() {
        return instance;
    }

    /** Launches MIDlet-1 of the suite (another MIDlet when name is given). */
    public void launchMIDlet(int id, String name, String arguments) throws LauncherException {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(id);
        if (suite == null || suite.getMIDletStatus() != MIDletSuite.INSTALLED) {
            throw new LauncherException(-1);
        }
        String className = null;
        for (int n = 1; suite.getJADProperty("MIDlet-" + n) != null; n++) {
            String value = suite.getJADProperty("MIDlet-" + n);
            if (name == null || value.startsWith(name + ",")) {
                className = value.substring(value.lastIndexOf(',') + 1).trim();
                break;
            }
        }
        if (className == null) {
            throw new LauncherException(-2);
        }
        try {
            ZipFile jar = new ZipFile(suite.getJarFile());
            try {
                if (jar.getEntry(className.replace('.', '/') + ".class") == null) {
                    throw new LauncherException(-3);
                }
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            throw new LauncherException(-3);
        }
        lastLaunched = id + "," + className;
    }

    /** Hands a file to the phone's viewer for its type. */
    public static void handleContent(String path) {
        if (path == null || !FileSystem.toJavaFile(path).isFile()) {
            throw new IllegalArgumentException(path);
        }
        lastContent = path;
    }

    /** What was launched last ("id,class") and what content was handed on last. */
    public static String getLastLaunched() {
        return lastLaunched;
    }

    public static String getLastContent() {
        return lastContent;
    }
}
