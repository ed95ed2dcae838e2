package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class BleReaderMonitor private constructor() : ScanEventSink, BleScanner, ReaderEventSource, ReaderEventSink, ReaderEventHandler, CacheListener, ReaderConnectionListener{

    override fun onScanStarted() {}
    override fun onScanError(err_code: Int) {}
    /**
     * Called when a connection attempt to a reader failed; passes a [ConnectionEvent]
     * built from the attempt to [logMessage].
     * @param reader Reader for which the connection failed
     * @param openingType The connection type of the failed connection attempt
     * @param status The status of the failed connection attempt
     */

    override fun onReaderConnectionFailed(
        reader: Reader?,
        openingType: OpeningType?,
        status: OpeningStatus
    ) {
        val connectionEvent: ConnectionEvent = ConnectionEvent.create(reader, openingType, status)
        logMessage(connectionEvent)
    }

    /**
     * Holds the objects and settings that a reader scan works with.
     */
    data class BleReaderServiceHolder(
        val readerCallback: ReaderListener,
        val context: Context,
        val creator: ReaderFilterProvider,
        val mediator: OpeningTriggerMediator,
        val eventSource: StateEvent,
        val configProvider: ScanConfiguration,
        val eventSink: ReaderStatusCollector,
        val service: BaseGattConnector,
        var isRun: Boolean = false
    ) {
    }

    /**
     * Returns the [ErrorListener] of the [MobileKeysImpl] behind the mobile keys instance.
     */
    fun getBleReader(): ErrorListener {
        return (getMobileKeys() as MobileKeysImpl).bleReaderImpl
    }

    /**
     * Returns a new [ReaderFilterProvider] instance that uses this monitor as event sink and handler.
     * @param configProvider Settings for the scan.
     * @param eventSource Listener passed on to the provider.
     * @param signalFilterCreator Creator of the signal filters used in the scan.
     */
    fun createReaderFilterProvider(
        configProvider: ScanConfiguration,
        eventSource: HubListener,
        signalFilterCreator: SignalFilterCreator
    ): ReaderFilterProvider {
        return ReaderFilterProvider(
            configProvider,
            eventSource,
            this,
            this,
            signalFilterCreator
        )
    }

}
