/*
 * Static helpers that Java callers use to start and stop the scan service. Each start re-enables
 * the service component before asking Android to start it. The foreground start hands the app's
 * notification to the service in an extra. Stopping goes through KeyScanService.
 */
package com.assaabloy.mobilekeys.api.ble

import android.app.Notification
import android.content.Context
import android.content.Intent
import app.ble.gatt.KeyScanService
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

/** The reader scan service that Android starts; a stop disables it, so each start enables it first. */
class BleScanService : KeyScanService() {
    companion object {
        @JvmStatic
        fun startScanning(context: Context) {
            // Must come before startService, because Android does not start a disabled component.
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, true)
            context.startService(Intent(context, BleScanService::class.java))
        }

        @JvmStatic
        fun startForegroundScanning(context: Context, notification: Notification) {
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, true)
            // startForegroundService expects the started service to call startForeground promptly.
            // The notification in EXTRA_NOTIFICATION is there for the service to read.
            context.startForegroundService(
                Intent(context, BleScanService::class.java).putExtra(KeyScanService.EXTRA_NOTIFICATION, notification))
        }

        @JvmStatic
        fun stopScanning(context: Context) = KeyScanService.stopService(context)
    }
}
