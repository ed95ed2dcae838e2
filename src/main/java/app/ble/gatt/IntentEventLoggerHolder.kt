/*
 * Lazily picks one process-wide IntentEventLogger: AccessEventLogger from Android Q on, otherwise
 * LogSink.
 */
package app.ble.gatt

import android.os.Build

object IntentEventLoggerHolder {
    val receiver: IntentEventLogger by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) AccessEventLogger() else
            LogSink()
    }
}
