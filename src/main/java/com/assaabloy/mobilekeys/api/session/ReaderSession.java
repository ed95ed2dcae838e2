package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.Closeable;

/** A reader's session with the Seos applet: each command APDU gets its response. */
public interface ReaderSession extends Closeable {
    ApduResult process(ApduCommand command);

    @Override
    void close();

    boolean isSessionOpen();
}
