package app.ble.gatt

import android.os.Build

object EventReceiverHolder {
    val receiver: EventReceiver3 by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MobileKeyEventReceiver() else
            LogSink()
    }
}
