// Stand-in for com.licel.jcardsim.base.AppletFactory, which no served jcardsim release has.
package com.licel.jcardsim.base;

/**
 * Installs an applet the way a Java Card applet's static install
 * does, creating it and registering it with the install parameters.
 */
public interface AppletFactory {
    void install(byte[] bArray, short bOffset, byte bLength);
}
