package com.licel.jcardsim.base;

/**
 * This project's own, not jcardsim's: installs an applet the way a Java Card applet's static install
 * does, creating it and registering it with the install parameters.
 */
public interface AppletFactory {
    void install(byte[] bArray, short bOffset, byte bLength);
}
