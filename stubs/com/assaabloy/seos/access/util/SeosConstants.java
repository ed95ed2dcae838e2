// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.util;

/** The application identifiers of the two applets in the secure element (unregistered, category F). */
public final class SeosConstants {
    private static final byte[] SEOS_APPLET_AID = {(byte) 0xF0, 0x53, 0x45, 0x4F, 0x53, 0x41, 0x50, 0x50};
    private static final byte[] FILE_SYSTEM_APPLET_AID = {(byte) 0xF0, 0x53, 0x45, 0x4F, 0x53, 0x46, 0x53};

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        return SEOS_APPLET_AID.clone();
    }

    public static byte[] getSeosFileSystemAppletAid() {
        return FILE_SYSTEM_APPLET_AID.clone();
    }
}
