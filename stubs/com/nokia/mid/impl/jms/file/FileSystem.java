/*
 * Stand-in for the phone's own file system API (com.nokia.mid.impl.jms.file), which no registry
 * serves. The phone's own data (installed suites) lives in a folder of this machine: the system
 * property "jms.root", or "jms" under the temporary folder. Paths of its drive are written as the
 * program writes them from file URLs ("root1\\folder\\name" for file:///root1/folder/name): they
 * are the file roots of MicroEmulator's file connections, under user.home. A path of this machine
 * (absolute) stays as it is.
 */
package com.nokia.mid.impl.jms.file;

public class FileSystem {
    /** The drive: MicroEmulator's first file root. */
    private static final String DRIVE = "root1";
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
     * A system folder by its number: 8 is the default folder for saved content, 11 the drive's
     * root; every other number is the root too.
     */
    public String getSystemFilePath(int id) {
        String path = id == 8 ? DRIVE + "\\content" : DRIVE;
        mkdirs(path);
        return path;
    }

    public void mkdirs(String path) {
        toJavaFile(path).mkdirs();
    }

    /** 0 on success, -1 when the file could not be renamed. */
    public int rename(String from, String to) {
        return toJavaFile(from).renameTo(toJavaFile(to)) ? 0 : -1;
    }

    /** The file of this machine that a path of the phone's drive names. */
    public static java.io.File toJavaFile(String path) {
        if (new java.io.File(path).isAbsolute()) {
            return new java.io.File(path);
        }
        return new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem/" + path.replace('\\', '/'));
    }
}
