package app.ble.gatt

import android.content.Context
import android.content.pm.ApplicationInfo

/** Settings of the app that hosts the SDK. */
class AppSettings(private val context: Context) {
    fun isAppDebuggable(): Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
