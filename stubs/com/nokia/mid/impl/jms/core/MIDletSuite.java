/*
 * Stand-in for an installed suite in the phone's registry (com.nokia.mid.impl.jms.core): one
 * folder under FileSystem's root, suites/<id>, with the suite's .jad, .jar and status
 * (see Installer).
 */
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class MIDletSuite {
    /** getMIDletStatus: installed and ready to run; 0 when there is no such suite. */
    public static final int INSTALLED = 3;

    private final int id;
    private final java.io.File dir;

    MIDletSuite(int id) {
        this.id = id;
        this.dir = folder(id);
    }

    static java.io.File folder(int id) {
        return new java.io.File(new java.io.File(FileSystem.getFileSystem().getRoot(), "suites"), Integer.toString(id));
    }

    public static MIDletSuite getMIDletSuite(int id) {
        return folder(id).isDirectory() ? new MIDletSuite(id) : null;
    }

    public int getMIDletId() {
        return id;
    }

    public String getPath() {
        return dir.getPath();
    }

    public String getJADFilePath() {
        return new java.io.File(dir, "suite.jad").getPath();
    }

    java.io.File getJarFile() {
        return new java.io.File(dir, "suite.jar");
    }

    public String getJADProperty(String name) {
        return new JADFile(getJADFilePath()).getProperty(name);
    }

    public String getName() {
        return getJADProperty("MIDlet-Name");
    }

    public int getMIDletType() {
        return new JADFile(getJADFilePath()).getMIDletType();
    }

    /** The names of the suite's MIDlets, from its MIDlet-n properties. */
    public String[] getMIDletNames() {
        Vector names = new Vector();
        JADFile jad = new JADFile(getJADFilePath());
        for (int n = 1; jad.getProperty("MIDlet-" + n) != null; n++) {
            String value = jad.getProperty("MIDlet-" + n);
            int comma = value.indexOf(',');
            names.addElement((comma < 0 ? value : value.substring(0, comma)).trim());
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /** The bytes of the suite's icon (see MIDletRegistry.getMIDletIcon); null when it has none. */
    public byte[] getIcon() {
        return MIDletRegistry.getMIDletRegistry().getMIDletIcon(id);
    }

    /** The icon named by the suite's first MIDlet, or by MIDlet-Icon. */
    String getIconPath() {
        String first = getJADProperty("MIDlet-1");
        if (first != null && first.indexOf(',') >= 0) {
            String rest = first.substring(first.indexOf(',') + 1);
            int comma = rest.indexOf(',');
            String icon = (comma < 0 ? rest : rest.substring(0, comma)).trim();
            if (icon.length() > 0) {
                return icon;
            }
        }
        return getJADProperty("MIDlet-Icon");
    }

    public int getMIDletStatus() {
        try {
            InputStream in = new java.io.FileInputStream(new java.io.File(dir, "status"));
            try {
                return in.read();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    void setStatus(int status) throws IOException {
        OutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "status"));
        try {
            out.write(status);
        } finally {
            out.close();
        }
    }

    /** Makes the suite ready to run: 0 when its archive is there, -1 when it is not. */
    public int install(int mode) {
        if (!getJarFile().isFile()) {
            return -1;
        }
        try {
            setStatus(INSTALLED);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
