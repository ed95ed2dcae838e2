package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.Closeable;

/** Where a reader's command APDUs come from and its responses go to, such as a network reader. */
public interface SeosResource extends Closeable {
    void open() throws SeosResourceException;

    /** The next command, or null when the reader is done. */
    ApduCommand read() throws SeosResourceException;

    void write(ApduResult result) throws SeosResourceException;
}
