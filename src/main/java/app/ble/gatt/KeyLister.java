/*
 * Lists the application files held on the secure element as MobileKey objects through the
 * KeyRepository interface. Each public call opens an admin session from the injected
 * SessionOpener, runs one list command, checks its result, and turns the returned Oid-to-Metadata
 * map into a list. Once a session has been opened, it is closed on every path. getKeys and
 * getAllKeys differ only in the flag they pass down to the list command.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KeyLister implements KeyRepository {

    private final SessionOpener sessionProvider;

    public KeyLister(SessionOpener sessionOpener) {
        this.sessionProvider = sessionOpener;
    }

    /**
     * The session is opened inside try, so a failure while fetching or converting still closes it.
     * If openSession itself throws, session stays null and nothing is closed.
     */
    private List<MobileKey> listKeys(boolean showBlePreamble) throws SessionException {
        Session session = null;
        try {
            session = sessionProvider.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            Map<Oid, Metadata> adfList = fetchAdfMetadata(session, showBlePreamble);
            return toMobileKeys(adfList);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private Map<Oid, Metadata> fetchAdfMetadata(Session session, boolean showBlePreamble) {
        try {
            // showBlePreamble is forwarded as the second argument of listAdf, and the first
            // argument is always true here.
            CommandResult cmdResult = session.execute(Commands.listAdf(true, showBlePreamble));

            String message = StringDecoder.decryptStringIntern("",
                    (char) (DecoderKey.value() ^ 0xf501298b),
                    (char) (DecoderKey.value() ^ 0xf5012993));

            Preconditions.checkResult(
                    cmdResult,
                    message);
            return (Map<Oid, Metadata>) cmdResult.responseData();
        } catch (SeosException e) {
            throw new SecureElementException(StringDecoder.decryptWithKey("",
                    (char) (DecoderKey.value() ^ 0xf50129c7),
                    (char) (DecoderMask.value() ^ 0xeaac635),
                    (char) (DecoderMask.value() ^ 0xeaac60f)), e);
        } catch (Exception e) {
            throw new ApiException(
                    InternalErrorCode.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Builds one MobileKey per entry in the map's iteration order, so an empty map gives an empty
     * list.
     */
    private List<MobileKey> toMobileKeys(Map<Oid, Metadata> adfs) {
        List<MobileKey> allAdfs = new LinkedList<>();
        for (Map.Entry<Oid, Metadata> adf : adfs.entrySet()) {
            allAdfs.add(new MobileKey(adf.getKey(), adf.getValue()));
        }
        return allAdfs;
    }

    public List<MobileKey> getKeys() throws SessionException {
        return listKeys(false);
    }

    /**
     * Same as getKeys except that it passes true for showBlePreamble.
     */
    public List<MobileKey> getAllKeys() throws SessionException {
        return listKeys(true);
    }

}
