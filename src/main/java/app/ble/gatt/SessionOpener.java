/*
 * Runs Seos operations on one secure element connection that other callers may share. openSession,
 * openReaderSession and runOfflineScript call the callback's onComplete, wait through
 * openWithRetry until they have opened the connection, select an applet and do their work. On the
 * failures they catch they close the connection so waiters can open it; runOfflineScript always
 * closes it, while a reader session keeps it open until that session closes. Timing defaults to a
 * 2 s timeout polled every 20 ms.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionOpener {

    private static final Logger LOG = LoggerFactory.getLogger(SessionOpener.class);
    private static final int DEFAULT_POLL_INTERVAL_MS = 20;
    private static final int DEFAULT_TIMEOUT_MS = 2 * 1000;

    private final SecureElementConnection connection;
    private final SeosConnection seosConnection;
    private Callback callback;

    private int timeoutMs = DEFAULT_TIMEOUT_MS;
    private int pollIntervalMs = DEFAULT_POLL_INTERVAL_MS;

    public SessionOpener(SecureElementConnection connection, Callback callback) {
        this.connection = connection;
        this.seosConnection = new SeosConnection(connection);
        this.callback = callback;
    }

    public byte[] appletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    public Session openSession(SessionParameters params) throws SessionException {
        callback.onComplete();
        // Returns only once this caller is the one that opened the connection, or throws SDK_BUSY.
        openWithRetry(connection, timeoutMs, pollIntervalMs);
        try {
            connection.select(SeosConstants.getSeosAppletAid(), false);
            return new SeosSession(connection, seosConnection.establishSession(params));
        } catch (SessionException e) {
            // Closing before rethrowing matters: openWithRetry proceeds only when the connection
            // is closed, so a connection left open would make every later call wait out its
            // timeout and fail.
            connection.close();
            throw e;
        } catch (IOException e) {
            connection.close();
            throw new SecureElementConnectionException(StringDecoder.decryptStringIntern("", (char) (CharCodeD.codeOne() ^ 0x55f0d533), (char) (CharCodeA.codeTwo() ^ 0x0eaac60b)), e);
        }
    }

    public ReaderSession openReaderSession(byte[] endpointApplet, boolean forceSelect) {
        callback.onComplete();
        openWithRetry(connection, timeoutMs, pollIntervalMs);
        try {
            // On success the connection stays open and belongs to the returned session; that
            // session's close releases it for the next caller.
            return new SeosReaderSession(connection, endpointApplet, forceSelect);
        } catch (IOException e) {
            connection.close();
            throw new SecureElementConnectionException(
                    StringDecoder.decryptWithKey("", (char) (CharCodeA.codeTwo() ^ 0x0eaac625), (char) (ConstantsC.codeThree() ^ 0x9cbc941a), (char) (CharKeySource.codeFour() ^ 0xf5012993)), e);
        }
    }

    public ApduCommandBatch runOfflineScript(ApduCommandCollector collector) {
        callback.onComplete();
        openWithRetry(connection, timeoutMs, pollIntervalMs);
        List<ApduResult> results;
        try {
            connection.select(appletAid(), false);
            SeosOfflineScriptExecutor executor = new SeosOfflineScriptExecutor(connection);
            results = executor.execute(collector.getCommands());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e,
                    StringDecoder.decryptWithKey("", (char) (ConstantsC.codeThree() ^ 0x9cbc9486), (char) (CharCodeD.codeOne() ^ 0x55f0d56d), (char) (CharCodeA.codeTwo() ^ 0x0eaac60a)));
        } finally {
            // Closes on success and failure alike, because no session outlives a script run.
            connection.close();
        }
        return new ApduCommandBatch(results);
    }

    public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters params) {
        callback.onComplete();
        try {
            // Works on the connection without opening it first; any exception is reported as
            // FAILED rather than thrown.
            return connection.uninstall(params);
        } catch (Exception e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    public boolean clearVault() {
        return connection.removeVault();
    }

    // Waits until the connection is no longer in use, then opens it; fails with SDK_BUSY once the timeout is used up.
    public void openWithRetry(SecureElementConnection connection, int timeout, int retryInterval) {
        // With the defaults 2000 and 20, each busy pass sleeps 20 ms and subtracts 20, so after
        // 100 failed checks remaining reaches 0 and SDK_BUSY is thrown. The do-while always makes
        // at least one attempt, even with a timeout of 0.
        int remaining = timeout;
        do {
            boolean opened = false;
            // Check and open happen under the connection's lock, so two threads sharing it cannot
            // both see it closed and both open it.
            synchronized (connection) {
                if (!connection.isConnectionOpen()) {
                    connection.open();
                    opened = true;
                }
            }
            if (opened) {
                // connection is now opened
                return;
            }

            // already opened, retry later
            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
                // keep the interrupt status: later sleeps end at once, so it times out without waiting
                Thread.currentThread().interrupt();
            }

            remaining -= retryInterval;
        } while (remaining > 0);

        throw new ApiException(InternalErrorCode.SDK_BUSY,
                StringDecoder.decryptStringIntern("", (char) (ConstantsC.codeThree() ^ 0x9cbc9476), (char) (ConstantsC.codeThree() ^ 0x9cbc9464)));
    }

    /**
     * Parameter order is poll interval first, then timeout; the new values apply only to
     * operations started afterwards.
     */
    public void setRetryPolicy(int pollIntervalMs, int timeoutMs) {
        this.pollIntervalMs = pollIntervalMs;
        this.timeoutMs = timeoutMs;
    }
}
