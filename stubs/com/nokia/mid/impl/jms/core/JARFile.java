/*
 * Stand-in for the phone's application archive being installed (com.nokia.mid.impl.jms.core):
 * the stream the installer reads the .jar from (see Installer).
 */
package com.nokia.mid.impl.jms.core;

import java.io.InputStream;

public class JARFile {
    final InputStream in;
    final String url;
    String mimeType = "application/java-archive";

    public JARFile(InputStream in, String url) {
        this.in = in;
        this.url = url;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
