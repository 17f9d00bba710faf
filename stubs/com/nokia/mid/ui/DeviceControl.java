/*
 * Stand-in for the phone's device light control (com.nokia.mid.ui), which no registry serves.
 * A device is not rebuilt: it remembers the last level set for each light.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static final int[] levels = new int[4];

    public static void setLights(int num, int level) {
        if (num < 0 || num >= levels.length || level < 0 || level > 100) {
            throw new IllegalArgumentException();
        }
        levels[num] = level;
    }
}
