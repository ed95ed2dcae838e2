/*
 * Implements a secure element connection backed by an applet manager and a page store. open
 * installs the default applet with pages loaded from the store and selects its file system. close
 * closes the channel, copies each file-system record back into the store, and notifies registered
 * listeners when the store reports a change. select and send require an open connection; select
 * caches the applet response, which send replays for select-AID commands naming the Seos applet.
 * Vault removal, and uninstall when applet removal succeeds, reset the store and notify listeners.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSecureElementConnection implements SecureElementConnection {

    private static final Logger logger = LoggerFactory.getLogger(SeosSecureElementConnection.class);

    private final SeosAppletManager appletManager;
    private final SecureElementStore pageStore;
    private final Set<SecureElementListener> listeners = new HashSet<>();

    /**
     * Response from the most recent select, returned again by send when a SELECT AID targets the
     * Seos applet; null until select runs.
     */
    private ApduResult lastResult;
    /**
     * Set by open and cleared by close; checkOpen rejects select and send while it is false.
     */
    private boolean connectionOpen;

    /**
     * Assigned only when open performs an install; readAllChunks reads the records through it.
     */
    private FileSystemApplet fileSystem;

    public SeosSecureElementConnection(SeosAppletManager appletManager, SecureElementStore pageStore) {
        this.appletManager = appletManager;
        this.pageStore = pageStore;
    }

    @Override
    public void open() {
        // The check and the set run under the monitor, so two concurrent open calls cannot both
        // install; calling open on an already open connection throws IllegalStateException.
        synchronized (this) {
            if (!isConnectionOpen()) {
                installApplets();
                connectionOpen = true;
            } else {
                throw new IllegalStateException(StringDecoder.substitutedConditionalString(
                        "",
                        (char) (PrimaryStringKey.get() ^ 0xf501292a),
                        (char) (PrimaryStringKey.get() ^ 0xf5012991)));
            }
        }
    }

    private void installApplets() {
        // Skipped when applets are already installed, in which case fileSystem keeps its previous
        // value.
        if (!appletManager.areAppletsInstalled()) {
            appletManager.installApplet(SeosAppletIds.getDefault(), pageStore.load());
            fileSystem = appletManager.selectFileSystem();
        }
    }

    @Override
    public void close() {
        boolean pagesChanged;
        synchronized (this) {
            if (isConnectionOpen()) {
                appletManager.closeChannel();
                connectionOpen = false;
                // The store's return value decides whether listeners hear about this close.
                pagesChanged = pageStore.save(readAllChunks());
            } else {
                throw new IllegalStateException(StringDecoder.substitutedConditionalString(
                        "",
                        (char) (SecondaryStringKey.get() ^ 0xeaac6a3),
                        (char) (TertiaryStringKey.get() ^ 0x9cbc9468)));
            }
        }
        // Notification happens after the synchronized block, so listener callbacks run without
        // holding this object's monitor.
        notifyIfChanged(pagesChanged);
    }

    private void notifyIfChanged(boolean pagesChanged) {
        if (pagesChanged) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        Iterator<SecureElementListener> itr = listeners.iterator();
        while (itr.hasNext()) {
            SecureElementListener listener = itr.next();
            listener.onSecureElementChange();
        }
    }

    // Reads every record of the file system: a 512-byte first record, then 32767-byte records.
    private byte[][] readAllChunks() {
        byte[][] allChunks = null;
        if (pageStore != null) {
            // One buffer per record index below nextIndex. For example, nextIndex 3 gives a
            // FIRST_PAGE_SIZE buffer for record 0 and two 32767-byte buffers for records 1 and 2.
            // The method returns null when there is no page store.
            allChunks = new byte[fileSystem.nextIndex()][];
            allChunks[0] = new byte[FileSystemApplet.FIRST_PAGE_SIZE];
            fileSystem.writeRecord((short) 0, (short) 0, allChunks[0]);
            for (int i = 1; i < allChunks.length; i++) {
                allChunks[i] = new byte[32767];
                fileSystem.writeRecord((short) i, (short) 0, allChunks[i]);
            }
        }
        return allChunks;
    }

    @Override
    public boolean isConnectionOpen() {
        return connectionOpen;
    }

    @Override
    public ApduResult select(byte[] aid, boolean on) throws IOException {
        checkOpen();
        // The protocol byte is -127 (0x81) when on is true, else 0; the aid argument is not passed
        // to the applet manager.
        byte protocol = (byte) (on ? -127 : 0);
        appletManager.setProtocol(protocol);
        lastResult = appletManager.getSelectResponse();
        return lastResult;
    }

    @Override
    public ApduResult select(byte[] aid) throws IOException {
        checkOpen();
        return select(aid, false);
    }

    @Override
    public String getName() {
        return StringDecoder.substitutedConditionalStringThreeKeys(
                "",
                (char) (PrimaryStringKey.get() ^ 0xf50129a1),
                (char) (TertiaryStringKey.get() ^ 0x9cbc9466),
                (char) (PrimaryStringKey.get() ^ 0xf5012997));
    }

    @Override
    public UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
        try {
            appletManager.removeApplets();
            resetPageStore();
            // The store is reset only after applet removal succeeds; an IOException leaves it
            // untouched and yields FAILED.
            return UninstallResult.OK;
        } catch (IOException e) {
            return UninstallResult.FAILED;
        }
    }

    @Override
    public boolean removeVault() {
        resetPageStore();
        return true;
    }

    private void resetPageStore() {
        // Listeners are notified unconditionally here, unlike close, which notifies only when the
        // store reports a change.
        pageStore.reset();
        notifyListeners();
    }

    @Override
    public ApduResult send(ApduCommand command) throws IOException {
        checkOpen();
        // Select-AID commands never reach the applet manager: the Seos AID gets the cached select
        // response, and any other AID gets a FILE_NOT_FOUND status word.
        if (command.isSelectAid()) {
            if (Arrays.equals(SeosConstants.getSeosAppletAid(), command.getData())) {
                return lastResult;
            }
            return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        }
        ApduResult apduResult = appletManager.transmit(command);
        logger.isDebugEnabled();
        return apduResult;
    }

    private void checkOpen() {
        if (isConnectionOpen()) {
            return;
        }
        throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
    }

    @Override
    public void registerListener(SecureElementListener listener) {
        // Backed by a HashSet, so registering the same listener twice keeps one entry and it is
        // notified once.
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(SecureElementListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean requiresSelectAid() {
        return false;
    }

    public boolean hasVault() {
        // Whether a vault exists is judged only by the applet manager's installed state.
        return appletManager.areAppletsInstalled();
    }
}
