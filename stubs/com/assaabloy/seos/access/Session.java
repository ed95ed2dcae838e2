// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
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
