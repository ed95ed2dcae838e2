/*
 * Wraps an SDK Session so that closing it also releases the secure element connection it runs on.
 * Commands and the selection result pass straight through to the wrapped session.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;

/** A Seos session on the secure element; closing it closes the connection that was opened for it. */
public class SeosSession implements Session {
    private final SecureElementConnection connection;
    private final Session session;

    public SeosSession(SecureElementConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
    }

    @Override
    public CommandResult execute(Command command) {
        return session.execute(command);
    }

    @Override
    public ApduResult selectionResult() {
        return session.selectionResult();
    }

    @Override
    public void close() {
        // The session closes first, then the connection, and only while it is still open, so a
        // second close leaves the connection alone.
        session.close();
        if (connection.isConnectionOpen()) {
            connection.close();
        }
    }
}
