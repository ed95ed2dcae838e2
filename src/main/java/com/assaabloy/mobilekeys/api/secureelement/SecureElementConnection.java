package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/** A connection to the secure element that holds the Seos applet. */
public interface SecureElementConnection {
    enum UninstallResult { OK, FAILED }

    void open();

    void close();

    boolean isConnectionOpen();

    /** Selects the Seos applet; {@code on}: over the contactless protocol. */
    ApduResult select(byte[] aid, boolean on) throws IOException;

    ApduResult select(byte[] aid) throws IOException;

    String getName();

    UninstallResult uninstall(AsynchronousUninstallParameters parameters);

    /** Removes the stored contents of the secure element. */
    boolean removeVault();

    ApduResult send(ApduCommand command) throws IOException;

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);

    boolean requiresSelectAid();
}
