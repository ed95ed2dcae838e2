// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

/** A command to the Seos applet: the APDU to send and how the data of its answer is read. */
public class Command {
    /** Reads the whole response data; null when it holds no object. */
    public interface ResponseParser {
        Object parse(byte[] data) throws IOException;
    }

    private final ApduCommand apdu;
    private final ResponseParser parser;

    public Command(ApduCommand apdu, ResponseParser parser) {
        this.apdu = apdu;
        this.parser = parser;
    }

    public ApduCommand apdu() {
        return apdu;
    }

    public CommandResult result(StatusWord status, byte[] data) throws IOException {
        return new CommandResult(status, StatusWord.NO_ERROR.equals(status) ? parser.parse(data) : null);
    }
}
