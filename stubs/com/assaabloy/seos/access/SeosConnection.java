// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/** Opens sessions with the Seos applet over a secure element connection, in plain (no secure messaging). */
public class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** Sends the selection, with the keyset's reference; fails when the card refuses it. */
    public Session establishSession(SessionParameters parameters) throws SessionException {
        ApduResult selection;
        try {
            selection = connection.send(parameters.selection().command(parameters.privacyKeyset().keyReference()));
        } catch (IOException e) {
            throw new SessionException("Selection not sent", e);
        }
        if (!StatusWord.NO_ERROR.equals(selection.status())) {
            throw new SessionException("Selection refused: " + selection.status());
        }
        return new PlainSession(selection);
    }

    private final class PlainSession implements Session {
        private final ApduResult selection;

        PlainSession(ApduResult selection) {
            this.selection = selection;
        }

        /** Sends the command and, while the card answers 61xx, GET RESPONSE; the data is joined. */
        @Override
        public CommandResult execute(Command command) {
            try {
                ApduResult answer = connection.send(command.apdu());
                FluentOutputStream data = new FluentOutputStream().write(answer.data());
                while (answer.isMoreDataStatus()) {
                    answer = connection.send(SeosApduFactory.getResponseCommand(answer.status()));
                    data.write(answer.data());
                }
                return command.result(answer.status(), data.toByteArray());
            } catch (IOException e) {
                throw new SeosException("Command failed", e);
            }
        }

        @Override
        public ApduResult selectionResult() {
            return selection;
        }

        @Override
        public void close() {
        }
    }
}
