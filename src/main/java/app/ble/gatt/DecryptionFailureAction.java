/*
 * Handles data that could not be decrypted by wiping the session store and returning a callback
 * outcome that carries DATA_STORAGE_DECRYPTION_FAILED.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public class DecryptionFailureAction implements ActionProcessor {
    private final MobileKeysCallback callback;
    private final OptionsHolder sessionStore;

    public DecryptionFailureAction(MobileKeysCallback mobileKeysCallback, OptionsHolder optionsHolder) {
        this.callback = mobileKeysCallback;
        this.sessionStore = optionsHolder;
    }

    @Override
    public TaskResult execute() {
        // The store is cleared before the outcome is returned, so the unreadable data is discarded
        // whatever the caller then does with the result.
        this.sessionStore.clear();
        return new CallbackOutcome(this.callback, new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED));
    }
}
