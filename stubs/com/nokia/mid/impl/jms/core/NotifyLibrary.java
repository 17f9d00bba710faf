/*
 * Stand-in for the phone's queue of notification URLs (com.nokia.mid.impl.jms.core): the
 * MIDlet-Delete-Notify URLs of suites removed by the installer wait here until the program
 * fetches them to post its notices.
 */
package com.nokia.mid.impl.jms.core;

import java.util.Vector;

public class NotifyLibrary {
    private static final Vector pending = new Vector();

    static void add(String url) {
        if (url != null && url.length() > 0) {
            pending.addElement(url);
        }
    }

    /** The oldest pending URL, taken off the queue; null when none waits. */
    public static String fetchUrl() {
        synchronized (pending) {
            if (pending.isEmpty()) {
                return null;
            }
            String url = (String) pending.elementAt(0);
            pending.removeElementAt(0);
            return url;
        }
    }
}
