package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/**
 * One instance acts as the scanner and receives cache, discovery, scan, session and connection
 * callbacks.
 */
internal class BleReaderMonitor : CacheListener, BleScanner, ReaderServiceStateObserver,
    ReaderDiscoveryListener, ScanLifecycleListener, ReaderSessionObserver, ReaderConnectionListener {

    /**
     * As a data class, equality, hashCode and toString cover all nine fields, so two holders
     * differing only in state are unequal.
     */
    data class ReaderServiceHolder(
        private val scanner: BleReaderScanner,
        private val context: Context,
        private val dispatcher: BleReader,
        private val mediator: OpeningTriggerMediator,
        private val uuids: ReaderRepository,
        private val logTag: ScanConfiguration,
        private val mtu: ConnectionStateTracker,
        private val name: ReaderEventDispatcher,
        private val state: Boolean
    )

    companion object
}
