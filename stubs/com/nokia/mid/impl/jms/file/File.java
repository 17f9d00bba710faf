/*
 * Stand-in for the phone's file handle (com.nokia.mid.impl.jms.file): see FileSystem.
 */
package com.nokia.mid.impl.jms.file;

public class File {
    /** File type codes by the first bytes of the content. */
    private static final String[] SIGNATURES = {"#!AMR", "BM", "GIF8", "\u00ff\u00d8", "MThd", "ID3", "\u0089PNG"};
    private static final short[] CODES = {4, 6, 7, 8, 10, 11, 13};
    private final String path;
    private final java.io.File file;

    private File(String path) {
        this.path = path;
        this.file = FileSystem.toJavaFile(path);
    }

    /** The handle of a path, or null when the path is not a file name. */
    public static File getFile(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        return new File(path);
    }

    public boolean exists() {
        return file.isFile();
    }

    public String getPath() {
        return path;
    }

    java.io.File getJavaFile() {
        return file;
    }

    /** The content's type code, from its first bytes; 0 when the type is unknown or unreadable. */
    public short getFileType(boolean check) {
        byte[] head = new byte[8];
        int n = 0;
        try {
            java.io.InputStream in = new java.io.FileInputStream(file);
            try {
                n = Math.max(0, in.read(head));
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            return 0;
        }
        for (int i = 0; i < SIGNATURES.length; i++) {
            String sig = SIGNATURES[i];
            int j = 0;
            while (j < sig.length() && j < n && (head[j] & 0xFF) == sig.charAt(j)) {
                j++;
            }
            if (j == sig.length()) {
                return CODES[i];
            }
        }
        return 0;
    }
}
