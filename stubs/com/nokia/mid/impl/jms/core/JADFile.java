/*
 * Stand-in for the phone's application descriptor (com.nokia.mid.impl.jms.core), which no
 * registry serves: the "Name: value" lines of a .jad file (see Installer).
 */
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JADFile {
    /** getMIDletType: a suite without a signature, and one signed. */
    public static final int UNTRUSTED = 1;
    public static final int TRUSTED = 2;
    private static final String[] REQUIRED = {"MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version"};

    private final String path;
    private final Vector names = new Vector();
    private final Hashtable properties = new Hashtable();
    private int errorCode;

    public JADFile(String path) {
        this.path = path;
        if (path == null) {
            return;
        }
        try {
            InputStream in = new java.io.FileInputStream(FileSystem.toJavaFile(path));
            try {
                parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            errorCode = -1;
        }
    }

    JADFile(InputStream in) throws IOException {
        this.path = null;
        parse(in);
    }

    private void parse(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        String text = new String(out.toByteArray(), "UTF-8");
        String last = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            start = end + 1;
            if (line.startsWith(" ") && last != null) {
                properties.put(last, getProperty(last) + line.substring(1));
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                last = line.substring(0, colon).trim();
                setProperty(last, line.substring(colon + 1).trim());
            }
        }
    }

    public String getProperty(String name) {
        return (String) properties.get(name);
    }

    public void setProperty(String name, String value) {
        if (!properties.containsKey(name)) {
            names.addElement(name);
        }
        properties.put(name, value);
    }

    /** All properties by name. */
    public Hashtable getAllProperties() {
        return properties;
    }

    /** Writes the properties back to the file they were read from. */
    public void commitChanges() throws IOException {
        OutputStream out = new java.io.FileOutputStream(FileSystem.toJavaFile(path));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    void write(OutputStream out) throws IOException {
        for (Enumeration e = names.elements(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.write((name + ": " + properties.get(name) + "\n").getBytes("UTF-8"));
        }
    }

    /**
     * Checks that the descriptor names the suite: 1 when it does, -1 when it could not be read,
     * -2 when a required property is missing (getErrorCode).
     */
    public boolean validate() {
        if (errorCode == -1) {
            return false;
        }
        errorCode = 1;
        for (int i = 0; i < REQUIRED.length; i++) {
            if (getProperty(REQUIRED[i]) == null) {
                errorCode = -2;
            }
        }
        return errorCode == 1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The installed state of the suite this descriptor names (a MIDletSuite status, 0 if none). */
    public int getStatus() {
        MIDletSuite suite = MIDletRegistry.getMIDletRegistry()
                .findMIDletSuite(getProperty("MIDlet-Vendor"), getProperty("MIDlet-Name"));
        return suite == null ? 0 : suite.getMIDletStatus();
    }

    public int getMIDletType() {
        return getProperty("MIDlet-Jar-RSA-SHA1") == null ? UNTRUSTED : TRUSTED;
    }

    /** The signer's organisation: signatures are not checked here, so none is known. */
    public String getSignerOrg() {
        return null;
    }

    /**
     * Installed suites of this descriptor's name from another vendor (the suite of the same name
     * and vendor is the one this descriptor updates).
     */
    public MIDletSuite[] getConflictingMIDlets() {
        MIDletSuite[] suites = MIDletRegistry.getMIDletRegistry().getMIDletSuites();
        Vector conflicts = new Vector();
        for (int i = 0; i < suites.length; i++) {
            if (suites[i].getName() != null && suites[i].getName().equals(getProperty("MIDlet-Name"))
                    && !getProperty("MIDlet-Vendor").equals(suites[i].getJADProperty("MIDlet-Vendor"))) {
                conflicts.addElement(suites[i]);
            }
        }
        MIDletSuite[] result = new MIDletSuite[conflicts.size()];
        conflicts.copyInto(result);
        return result;
    }
}
