/*
 * Stand-in for the phone's own suite installer (com.nokia.mid.impl.jms.core), which no registry
 * serves. It installs for real into the folder of FileSystem: the archive is read and checked,
 * and the suite's .jad, .jar and status are written to suites/<id> (see MIDletSuite), where the
 * registry lists them and the launcher finds them.
 */
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class Installer {
    private static final Installer instance = new Installer();

    public static Installer getInstaller() {
        return instance;
    }

    /**
     * Installs the archive with its descriptor (or, without one, the archive's manifest). A suite
     * with the same name and vendor is replaced.
     */
    public synchronized MIDletSuite install(String path, JADFile jad, JARFile jar, boolean force) throws InstallerException {
        if (jar == null) {
            throw new IllegalArgumentException();
        }
        byte[] bytes;
        Manifest manifest;
        try {
            bytes = MIDletRegistry.readAll(jar.in);
            JarInputStream in = new JarInputStream(new ByteArrayInputStream(bytes));
            manifest = in.getManifest();
            in.close();
        } catch (IOException e) {
            throw new InstallerException("archive could not be read: " + e.getMessage());
        }
        if (manifest == null) {
            throw new InstallerException("archive has no manifest");
        }
        JADFile descriptor = jad;
        if (descriptor == null) {
            descriptor = new JADFile((String) null);
            Attributes main = manifest.getMainAttributes();
            for (java.util.Iterator i = main.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                descriptor.setProperty(key.toString(), main.get(key).toString());
            }
        }
        if (!descriptor.validate()) {
            throw new InstallerException("descriptor does not name the suite");
        }
        String size = descriptor.getProperty("MIDlet-Jar-Size");
        if (size != null && Integer.parseInt(size.trim()) != bytes.length) {
            throw new InstallerException("archive size differs from the descriptor");
        }
        MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(
                descriptor.getProperty("MIDlet-Vendor"), descriptor.getProperty("MIDlet-Name"));
        int id = suite != null ? suite.getMIDletId() : nextId();
        MIDletSuite.folder(id).mkdirs();
        suite = new MIDletSuite(id);
        try {
            write(suite.getJarFile(), bytes);
            OutputStream out = new java.io.FileOutputStream(suite.getJADFilePath());
            try {
                descriptor.write(out);
            } finally {
                out.close();
            }
            suite.setStatus(MIDletSuite.INSTALLED);
        } catch (IOException e) {
            throw new InstallerException("suite could not be written: " + e.getMessage());
        }
        return suite;
    }

    private static int nextId() {
        MIDletSuite[] suites = MIDletRegistry.getMIDletRegistry().getMIDletSuites();
        return suites.length == 0 ? 1 : suites[suites.length - 1].getMIDletId() + 1;
    }

    /** Removes the suite; its MIDlet-Delete-Notify URL waits in NotifyLibrary. */
    public synchronized boolean uninstall(int id) {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(id);
        if (suite == null) {
            return false;
        }
        String notify = suite.getJADProperty("MIDlet-Delete-Notify");
        java.io.File[] files = MIDletSuite.folder(id).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        boolean removed = MIDletSuite.folder(id).delete();
        if (removed) {
            NotifyLibrary.add(notify);
        }
        return removed;
    }

    /** Saves content to a file; an existing file is kept unless overwrite is set. */
    public boolean saveContent(InputStream in, String filename, boolean overwrite) {
        java.io.File file = FileSystem.toJavaFile(filename);
        if (file.exists() && !overwrite) {
            return false;
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            write(file, MIDletRegistry.readAll(in));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void write(java.io.File file, byte[] bytes) throws IOException {
        OutputStream out = new java.io.FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
