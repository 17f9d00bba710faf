/*
 * Stand-in for the phone's own file system API (com.nokia.mid.impl.jms.file), which no registry
 * serves. The phone's drive is a folder of this machine: the system property "jms.root", or
 * "jms" under the temporary folder. Paths are plain paths of this machine.
 */
package com.nokia.mid.impl.jms.file;

public class FileSystem {
    private static FileSystem instance;
    private final java.io.File root;

    private FileSystem(java.io.File root) {
        this.root = root;
        root.mkdirs();
    }

    public static synchronized FileSystem getFileSystem() {
        String path = System.getProperty("jms.root");
        if (path == null) {
            path = new java.io.File(System.getProperty("java.io.tmpdir"), "jms").getPath();
        }
        if (instance == null || !instance.root.getPath().equals(path)) {
            instance = new FileSystem(new java.io.File(path));
        }
        return instance;
    }

    /** The folder that holds the phone's own data (installed suites). */
    public java.io.File getRoot() {
        return root;
    }

    /**
     * A system folder by its number: 8 is the default folder for saved content, 11 the root;
     * every other number is the root too.
     */
    public String getSystemFilePath(int id) {
        java.io.File dir = id == 8 ? new java.io.File(root, "content") : root;
        dir.mkdirs();
        return dir.getPath();
    }

    public void mkdirs(String path) {
        new java.io.File(path).mkdirs();
    }

    /** 0 on success, -1 when the file could not be renamed. */
    public int rename(String from, String to) {
        return new java.io.File(from).renameTo(new java.io.File(to)) ? 0 : -1;
    }
}
