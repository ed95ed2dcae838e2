package com.assaabloy.mobilekeys.api.secureelement;

/** What an app hands in when it removes the Seos applet; the simulated secure element needs nothing of it. */
public class AsynchronousUninstallParameters {
}
