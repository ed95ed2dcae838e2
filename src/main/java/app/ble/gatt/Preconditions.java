package app.ble.gatt;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.commands.CommandResult;

/** Checks on the card's answers. */
public final class Preconditions {
    private Preconditions() {
    }

    /** Throws, with the message and the status word, unless the card answered with success. */
    public static void checkResult(CommandResult result, String message) {
        if (!result.isSuccess()) {
            throw new SecureElementException(message + result.status());
        }
    }
}
