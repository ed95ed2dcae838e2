/*
 * Reads endpoint information from a Seos secure element by opening a session through the injected
 * opener, trying admin parameters first and falling back to an empty Seos selection. Two objects
 * are read in one session: the endpoint parameters and a header data object. The header's
 * environment code is checked against the configured environment before an EndpointInfo is built.
 * The session is closed in every outcome, including when reading throws.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfoLoader {
    private final DeviceFacts deviceFacts;
    /**
     * Configured environment; it may be null, and whether it is null decides which environment
     * codes environmentFor accepts.
     */
    private final Environment environment;
    private final SessionOpener sessionOpener;

    public EndpointInfoLoader(SessionOpener sessionOpener, DeviceFacts deviceFacts, Environment environment) {
        this.sessionOpener = sessionOpener;
        this.deviceFacts = deviceFacts;
        this.environment = environment;
    }

    private EndpointInfo readEndpointInfo(Session mainSession) {
        // Both objects are fetched and checked before either result is inspected, so a failed
        // command fails fast even when the header would have been usable.
        CommandResult endpointParametersResult = mainSession.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        Preconditions.checkResult(endpointParametersResult, StringDecoder.decodeWithKeyPair("", (char) (CharKeySource.value() ^ 0xf5012945), (char) (CharCodeD.value() ^ 0x55f0d5a2)));
        CommandResult commandResult = mainSession.execute(Commands.getSeosObject(SeosObjects.dataObject(Asn1SeosHeader.SEOS_TAG)));
        Preconditions.checkResult(commandResult, StringDecoder.decodeWithKeyPair("", (char) (CharCodeD.value() ^ 0x55f0d554), (char) (CharCodeA.value() ^ 0xeaac60e)));
        Environment environment = null;
        // Without header data the result carries the EMPTY header and a null environment, and no
        // environment check is made.
        Asn1SeosHeader header = Asn1SeosHeader.EMPTY;
        if (commandResult.hasResponseData()) {
            Asn1SeosHeader parsed = Asn1SeosHeader.parse(((DataObject) commandResult.responseData()).seosData());
            environment = environmentFor(parsed);
            header = parsed;
        }
        // The environment check above runs first, so a mismatched environment raises ApiException
        // even when endpoint parameters are absent.
        if (endpointParametersResult.hasResponseData()) {
            return new EndpointInfo(header, environment, (EndpointParameters) endpointParametersResult.responseData(), mainSession.selectionResult(), this.deviceFacts.getState(), this.deviceFacts);
        }
        throw new SecureElementException(StringDecoder.decodeWithKeyTriple("", (char) (ConstantsC.value() ^ 0x9cbc94f6), (char) (ConstantsC.value() ^ 0x9cbc949e), (char) (CharCodeA.value() ^ 0xeaac608)));
    }

    /**
     * Cases in order: a configured environment whose code differs throws; the custom code with
     * nothing configured throws; any other non-custom code maps through
     * ServerEnvironment.fromCode; only the custom code with a matching configured environment
     * returns the configured instance.
     */
    private Environment environmentFor(Asn1SeosHeader header) {
        int environmentCode = header.getEnvironmentCode();
        Environment environment = this.environment;
        if (environment != null && environment.code() != environmentCode) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, StringDecoder.decodeWithKeyTriple("", (char) (CharKeySource.value() ^ 0xf5012965), (char) (CharKeySource.value() ^ 0xf501290d), (char) (CharCodeD.value() ^ 0x55f0d5a7)));
        } else if (this.environment == null && environmentCode == Environment.CUSTOM_ENVIRONMENT_CODE) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, StringDecoder.decodeWithKeyPair("", (char) (CharCodeD.value() ^ 0x55f0d548), (char) (CharCodeA.value() ^ 0xeaac603)));
        } else if (environmentCode != Environment.CUSTOM_ENVIRONMENT_CODE) {
            // The mapped value comes from the code itself, not from the configured object, even
            // when the two codes match.
            return ServerEnvironment.fromCode(header.getEnvironmentCode());
        } else {
            return this.environment;
        }
    }

    public EndpointInfo getEndpointInfo() throws SessionException {
        Session session = null;
        try {
            try {
                session = this.sessionOpener.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            } catch (SessionException unused) {
                // Fall back to an empty Seos selection when the admin session cannot be opened
                session = this.sessionOpener.openSession(new SessionParameters.Builder().setSelection(Select.selectEmptySeos()).setPrivacyKeyset(new GenesisPrivacyKeyset()).build());
            }
            return readEndpointInfo(session);
        } finally {
            // The null guard covers the case where both open attempts failed, so there is no
            // session to close.
            if (session != null) {
                session.close();
            }
        }
    }
}
