package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

/**
 * A one-time-password reader for the SEOS Applet.
 */
public class OtpReader {
    private final SessionOpener opener;
    private final MobileKey mobileKey;

    /**
     * Creates a new reader for the provided Mobile Key.
     *
     * @param opener    An opener that can be used to open sessions with the SEOS Applet.
     * @param mobileKey The Mobile Key that the new reader is for.
     */
    public OtpReader(SessionOpener opener, MobileKey mobileKey) {
        this.opener = opener;
        this.mobileKey = mobileKey;
    }

    /**
     * Reads the current one-time-password of the SEOS Applet.
     *
     * @return The current one-time-password.
     * @throws SessionException If the SEOS Applet fails on the session.
     */
    public String readOtp() throws SessionException {
        Session session = null;
        try {
            SessionParameters.Builder builder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
            session = opener.openSession(builder.build());

            CommandResult valueResult = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            Preconditions.checkResult(valueResult, StringDecoder.decryptWithKey("", (char)(0x55f0d5ae ^ CharCodeD.codeD1()), (char)(0x55f0d5e1 ^ CharCodeD.codeD1()), (char)(0xf5012991 ^ CharKeySource.keySource1())));

            if (!valueResult.hasResponseData()) {
                throw new SecureElementException(StringDecoder.decryptWithKey("", (char)(0x9cbc947a ^ ConstantsC.constantC()), (char)(0xeaac6a5 ^ CharCodeA.codeA1()), (char)(0xf5012992 ^ CharKeySource.keySource1())) + mobileKey);
            }
            OtpValue otpValue = valueResult.responseData();
            return otpValue.formatted();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Reads the current counter of the SEOS Applet.
     *
     * @return The current counter.
     * @throws SessionException If the SEOS Applet fails on the session.
     */
    public long readCounter() throws SessionException {
        Session session = null;
        try {
            SessionParameters.Builder builder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
            session = opener.openSession(builder.build());

            CommandResult counterResult = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
            Preconditions.checkResult(counterResult, StringDecoder.decryptStringIntern("", ((char) (0xf5012993 ^ CharKeySource.keySource1())), ((char) (0xeaac60e ^ CharCodeA.codeA1()))));

            if (!counterResult.hasResponseData()) {
                throw new SecureElementException(StringDecoder.decryptStringIntern("", ((char) (0x9cbc9425 ^ ConstantsC.constantC())), ((char) (0x9cbc946c ^ ConstantsC.constantC()))) + mobileKey);
            }
            OtpCounter otpCounter = counterResult.responseData();
            return otpCounter.counter();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
