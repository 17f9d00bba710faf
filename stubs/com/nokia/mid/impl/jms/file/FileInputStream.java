/*
 * Stand-in for the phone's file input stream (com.nokia.mid.impl.jms.file): see FileSystem.
 */
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.io.InputStream;

public class FileInputStream extends InputStream {
    private final InputStream in;

    public FileInputStream(File file) throws IOException {
        in = new java.io.FileInputStream(file.getJavaFile());
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
