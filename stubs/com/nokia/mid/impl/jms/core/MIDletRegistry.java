/*
 * Stand-in for the phone's registry of installed suites (com.nokia.mid.impl.jms.core): it reads
 * the suite folders that Installer writes (see MIDletSuite).
 */
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.microedition.lcdui.Image;

public class MIDletRegistry {
    private static final MIDletRegistry instance = new MIDletRegistry();
    private Image defaultIcon;

    public static MIDletRegistry getMIDletRegistry() {
        return instance;
    }

    /** Every suite in the registry, by id. */
    public MIDletSuite[] getMIDletSuites() {
        String[] names = new java.io.File(FileSystem.getFileSystem().getRoot(), "suites").list();
        int count = 0;
        int[] ids = new int[names == null ? 0 : names.length];
        for (int i = 0; i < ids.length; i++) {
            try {
                ids[count] = Integer.parseInt(names[i]);
                count++;
            } catch (NumberFormatException e) {
                // not a suite folder
            }
        }
        java.util.Arrays.sort(ids, 0, count);
        MIDletSuite[] suites = new MIDletSuite[count];
        for (int i = 0; i < count; i++) {
            suites[i] = new MIDletSuite(ids[i]);
        }
        return suites;
    }

    public MIDletSuite findMIDletSuite(String vendor, String name) {
        MIDletSuite[] suites = getMIDletSuites();
        for (int i = 0; i < suites.length; i++) {
            JADFile jad = new JADFile(suites[i].getJADFilePath());
            if (name != null && vendor != null && name.equals(jad.getProperty("MIDlet-Name"))
                    && vendor.equals(jad.getProperty("MIDlet-Vendor"))) {
                return suites[i];
            }
        }
        return null;
    }

    public int getMIDletStatus(int id) {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(id);
        return suite == null ? 0 : suite.getMIDletStatus();
    }

    /** The folder the suite is installed in; null when there is no such suite. */
    public String getMIDletLocation(int id) {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(id);
        return suite == null ? null : suite.getPath();
    }

    /** Bytes the suite takes on the drive; -1 when there is no such suite. */
    public long getSpaceUsed(int id) {
        java.io.File[] files = MIDletSuite.folder(id).listFiles();
        if (files == null) {
            return -1;
        }
        long bytes = 0;
        for (int i = 0; i < files.length; i++) {
            bytes += files[i].length();
        }
        return bytes;
    }

    public synchronized Image getDefaultIcon() {
        if (defaultIcon == null) {
            defaultIcon = Image.createImage(16, 16);
        }
        return defaultIcon;
    }

    public byte[] getMIDletIcon(int id) {
        return getMIDletIcon(id, 0);
    }

    /** The bytes of the suite's icon, read from its archive; null when it has none. */
    public byte[] getMIDletIcon(int id, int size) {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(id);
        String icon = suite == null ? null : suite.getIconPath();
        if (icon == null) {
            return null;
        }
        if (icon.startsWith("/")) {
            icon = icon.substring(1);
        }
        try {
            ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(suite.getJarFile()));
            try {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().equals(icon)) {
                        return readAll(zip);
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            // no readable archive
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
