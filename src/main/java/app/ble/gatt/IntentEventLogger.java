/*
 * Logs action names, with or without an Intent; Defaults.dispatchDefault forwards an action and an
 * Intent to logMessageWithIntent after applying a mask.
 */
package app.ble.gatt;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntentEventLogger {
    void logMessageWithIntent(@NotNull String action, @Nullable Intent data);

    void logMessage(@NotNull String action);

    void logIntent(@NotNull String action, @NotNull Intent data);

    final class Defaults {
        public static void dispatchDefault(IntentEventLogger instance, String action, Intent data, int mask, Object marker) {
            // A non-null marker is rejected with an exception before anything is logged.
            if (marker != null) {
                throw new UnsupportedOperationException(StringDecoder.decrypt("",
                        (char) (PrimaryKeySource.nextKey() ^ 0x9cbc94ab),
                        (char) (SecondaryKeySource.nextKey() ^ 0x55f0d5a1)));
            }
            // Bit 2 drops the Intent, so mask 3 sends null while mask 1 keeps it; other bits have
            // no effect.
            if ((mask & 2) != 0) {
                data = null;
            }
            instance.logMessageWithIntent(action, data);
        }
    }
}
