/*
 * Stand-in for the phone's launcher error (com.nokia.mid.impl.jms.core): see Launcher.
 */
package com.nokia.mid.impl.jms.core;

public class LauncherException extends Exception {
    private final int errorCode;

    public LauncherException(int errorCode) {
        super("launch failed: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
