package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import java.util.concurrent.atomic.AtomicBoolean

class BleReaderMonitor : BleScannerBase, BleScanner, ReaderEventSource, CacheListener, ScanEventSink, ReaderEventSink,
  ReaderConnectionListener {

  private val autoRestart = AtomicBoolean(true)

  private val cache = BleReaderCache()

  private lateinit var mediator: OpeningTriggerMediator

  private lateinit var service: ReaderServiceHolder


  override fun onFilterStatusChanged(readerConnectionId: ReaderConnectionId, status: FilterStatus, rssi: Int, referenceId: Long) {
    if (status == FilterStatus.DISCOVERED) {
      // Make sure the reader config exists
      cache.getConfig(readerConnectionId.macAddress)?.let {
        // Does the mediator want us to open the lock?
        if (mediator.shouldOpen(it.trigger, null, rssi)) {
          println("Initializing lock open sequence for ${readerConnectionId.macAddress}")
          connect(readerConnectionId, rssi)
        }
      }
    }
  }


  /**
   * Everything the monitor works with while scanning, plus whether scanning restarts by itself.
   */
  data class ReaderServiceHolder(
    val deviceMatcher: DeviceMatcher,
    val context: Context,
    val readerFilterProvider: ReaderFilterProvider,
    val mediator: OpeningTriggerMediator,
    val stateEvent: StateEvent,
    val configuration: ScanConfiguration,
    val bleScanner: ScannerBackend,
    val gattSessionManager: GattSessionManager,
    var autoRestart: Boolean
  )
}
