/*
 * Wraps an already opened secure element connection as a reader session: the constructor selects
 * the endpoint applet, process forwards APDUs while the session is open, and close releases the
 * connection once.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosReaderSession implements ReaderSession {

    private static final Logger LOG = LoggerFactory.getLogger(SeosReaderSession.class);
    private final SecureElementConnection connection;
    /**
     * Set after a successful select and cleared by close; together with the connection's own state
     * it decides whether the session counts as open.
     */
    private boolean selected;

    public SeosReaderSession(SecureElementConnection connection, byte[] endpointApplet, boolean forceSelect) throws IOException {
        this.connection = connection;
        this.connection.select(endpointApplet, forceSelect);
        this.selected = true;
    }

    private void ensureOpen() {
        if (isSessionOpen()) {
            return;
        }
        throw new IllegalStateException(
                StringDecoder.decryptWithKey("", (char) (CharKeySource.codeFour() ^ 0xf5012970), (char) (CharCodeD.codeOne() ^ 0x55f0d5fb), (char) (CharKeySource.codeFour() ^ 0xf5012995)));
    }


    @Override
    public ApduResult process(ApduCommand command) {
        ensureOpen();
        try {
            // Any send failure becomes a result holding the UNKNOWN status word, so callers check
            // the status instead of catching; only a closed session throws.
            return connection.send(command);
        } catch (Exception e) {
            return new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
    }

    @Override
    public void close() {
        if (selected) {
            if (connection.isConnectionOpen()) {
                connection.close();
            }
            selected = false;
        }
    }

    @Override
    public boolean isSessionOpen() {
        return selected && connection.isConnectionOpen();
    }
}
