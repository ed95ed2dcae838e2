package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;

/** An open session with the Seos applet. */
public interface Session {
    CommandResult execute(Command command);

    /** The card's answer to the session's selection. */
    ApduResult selectionResult();

    void close();
}
