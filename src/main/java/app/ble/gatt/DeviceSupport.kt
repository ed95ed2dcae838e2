package app.ble.gatt

import android.content.Context
import android.os.PowerManager

/** Whether the device is ready to answer an NFC reader: its screen is on. */
object DeviceSupport {
    @JvmStatic
    fun isScreenOn(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
}
