/*
 * Stand-in for the phone's installer error (com.nokia.mid.impl.jms.core): see Installer.
 */
package com.nokia.mid.impl.jms.core;

public class InstallerException extends Exception {
    public InstallerException(String reason) {
        super(reason);
    }
}
