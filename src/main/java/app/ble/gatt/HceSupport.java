package app.ble.gatt;

import android.content.Context;
import android.content.pm.PackageManager;

/** Tells whether the device can emulate an NFC card from the host (HCE). */
public final class HceSupport {
    private HceSupport() {
    }

    public static boolean isAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }
}
