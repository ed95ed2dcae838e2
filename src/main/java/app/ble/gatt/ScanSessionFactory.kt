package app.ble.gatt

import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/** Builds the radio scanner that fits the running SDK level. */
object ScanSessionFactory {
    fun createSession(context: Context, queue: RunnableQueue, sink: ScanEventSink, configuration: ScanConfiguration): BleScanManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) PeriodicScanManager(context, queue, sink, configuration)
        else BleScanManager(context, queue, sink, configuration)
}
