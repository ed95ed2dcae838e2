/*
 * Extends Environment with four more server environments, each with a fixed numeric code, and
 * resolves environments from a code, a display name or an invitation code. All lookups scan
 * ALL_ENVIRONMENTS, which adds these four to PROD and INTEGRATION inherited from Environment. The
 * check methods compare an environment's code with the code carried by an invitation or a
 * personalized endpoint. Every mismatch surfaces as an ApiException with UNKNOWN_INVITATION_CODE.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServerEnvironment extends Environment {

    /**
     * Built with code 1; the staging, test and sandbox constants below use codes 2, 3 and 6.
     */
    private static final ServerEnvironment PRE_PRODUCTION = new ServerEnvironment(StringDecoder.decryptWithKey("",(char)(CharCodeD.partA() ^ 0x55F0D5F4),(char)(ConstantsC.partB() ^ 0x9CBC94A7),(char)(CharKeySource.partC() ^ 0xF5012996)),StringDecoder.decryptWithKey("",(char)(CharCodeA.partD() ^ 0xEAAC6DF),(char)(ConstantsC.partB() ^ 0x9CBC94EA),(char)(ConstantsC.partB() ^ 0x9CBC946B)),
            1,StringDecoder.decryptStringIntern("",(char)(CharCodeD.partA() ^ 0x55F0D550),(char)(ConstantsC.partB() ^ 0x9CBC9465)));

    private static final ServerEnvironment STAGING = new ServerEnvironment(StringDecoder.decryptStringIntern("",(char)(CharCodeA.partD() ^ 0xEAAC6FA),(char)(ConstantsC.partB() ^ 0x9CBC946B)),StringDecoder.decryptStringIntern("",(char)(CharCodeD.partA() ^ 0x55F0D5D4),(char)(CharCodeD.partA() ^ 0x55F0D5A5)),
            2,StringDecoder.decryptWithKey("",(char)(CharCodeD.partA() ^ 0x55F0D510),(char)(CharCodeD.partA() ^ 0x55F0D568),(char)(CharCodeD.partA() ^ 0x55F0D5A5)));

    private static final ServerEnvironment TEST = new ServerEnvironment(StringDecoder.decryptWithKey("",(char)(CharCodeA.partD() ^ 0xEAAC6BE),(char)(ConstantsC.partB() ^ 0x9CBC943D),(char)(CharCodeA.partD() ^ 0xEAAC609)),StringDecoder.decryptStringIntern("",(char)(CharKeySource.partC() ^ 0xF5012965),(char)(CharCodeD.partA() ^ 0x55F0D5A1)),
            3,StringDecoder.decryptWithKey("",(char)(CharCodeD.partA() ^ 0x55F0D51D),(char)(ConstantsC.partB() ^ 0x9CBC9469),(char)(CharCodeD.partA() ^ 0x55F0D5A3)));

    private static final ServerEnvironment SANDBOX = new ServerEnvironment(StringDecoder.decryptStringIntern("",(char)(ConstantsC.partB() ^ 0x9CBC94D7),(char)(CharKeySource.partC() ^ 0xF5012991)),StringDecoder.decryptWithKey("",(char)(ConstantsC.partB() ^ 0x9CBC94B6),(char)(CharCodeA.partD() ^ 0xEAAC6FE),(char)(ConstantsC.partB() ^ 0x9CBC946C)),
            6,StringDecoder.decryptWithKey("",(char)(CharCodeD.partA() ^ 0x55F0D5FA),(char)(CharCodeD.partA() ^ 0x55F0D5C5),(char)(ConstantsC.partB() ^ 0x9CBC946A)));

    /**
     * List order matters: both lookups keep the last match, so a later entry wins if two share a
     * code or display name.
     */
    public static final List<Environment> ALL_ENVIRONMENTS = Collections.unmodifiableList(Arrays.asList(
            PROD, INTEGRATION, SANDBOX, PRE_PRODUCTION, STAGING, TEST
    ));

    /**
     * Upper bound of the valid code range 0 to 15 checked in fromCode.
     */
    private static final int MAX_CODE = 0xF;

    /**
     * Takes no code, leaving the code to Environment's three-argument constructor.
     */
    public ServerEnvironment(String url, String displayName, String publicKey) {
        super(url, displayName, publicKey);
    }

    private ServerEnvironment(String url, String displayName, int code, String publicKey) {
        super(url, displayName, code, publicKey);
    }

    /**
     * The checks run in order: the custom code, then the 0 to 15 range, then a scan for a matching
     * entry, and each failure throws IllegalArgumentException.
     */
    public static Environment fromCode(int code) {
        if (code == CUSTOM_ENVIRONMENT_CODE) {
            throw new IllegalArgumentException(StringDecoder.decryptStringIntern("",(char)(CharKeySource.partC() ^ 0xF5012996),(char)(ConstantsC.partB() ^ 0x9CBC9469)));
        } else if (code < 0 || code > MAX_CODE) {
            throw new IllegalArgumentException(StringDecoder.decryptStringIntern("",(char)(ConstantsC.partB() ^ 0x9CBC9496),(char)(CharCodeA.partD() ^ 0xEAAC603)));
        } else {
            Environment result = null;
            for (Environment env : ALL_ENVIRONMENTS) {
                // No break: the scan runs over the whole list. For example, code 6 ends with
                // SANDBOX as the result.
                result = env.code() == code ? env : result;
            }
            if (result != null) {
                return result;
            } else {
                // Reached for in-range codes with no entry, such as 4; the code is appended to the
                // message.
                throw new IllegalArgumentException(StringDecoder.decryptWithKey("",(char)(CharCodeD.partA() ^ 0x55F0D581),(char)(ConstantsC.partB() ^ 0x9CBC9439),(char)(CharKeySource.partC() ^ 0xF5012996)) +code);
            }
        }
    }

    public static Environment fromDisplayName(String displayName) {
        // Starts from NONE so an unmatched name returns NONE instead of throwing.
        Environment result = Environment.NONE;
        for (Environment env : ALL_ENVIRONMENTS) {
            result = env.displayName().equals(displayName) ? env : result;
        }
        return result;
    }

    /**
     * Throws when the code differs from the environment's code; equal codes return normally.
     */
    public static void checkCode(int code, Environment environment) throws ApiException {
        if (code != environment.code()) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

    public static void checkEndpoint(Environment environment, EndpointInfo endpointInfo) throws ApiException {
        // a personalized endpoint must belong to the given environment
        if (endpointInfo.isPersonalized() && endpointInfo.getEnvironmentCode() != environment.code()) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

    public static void checkInvitation(Environment environment, String invitationCode) throws ApiException {
        // Takes the environment code from the invitation string and checks it against the given
        // environment.
        checkCode(InvitationCode.environmentFromCode(invitationCode), environment);
    }

    public static Environment environmentFromInvitation(String invitationCode) throws ApiException {
        try {
            return fromCode( InvitationCode.environmentFromCode(invitationCode));
        } catch (IllegalArgumentException e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

}
