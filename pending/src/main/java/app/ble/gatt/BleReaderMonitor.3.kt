package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BleReaderMonitor : ScanEventSink, BleScanner, ReaderEventSource, ReaderEventSink, ReaderEventHandler, CacheListener, ReaderConnectionListener {

    private val logger: Logger = LoggerFactory.getLogger("BleReaderMonitor")

    private var sessionId: Long = 0L

    private var stopCallback: (() -> Unit)? = null
    private var retryPending = false

    lateinit var scanController: ReaderServiceHolder

    private var listener: ReaderConnectionManager.Listener? = null

    // signal filter ready?
    val isEnhancedTapReady: Boolean
        get() = scanController.signalFilter.isEnabled

    // any reader supporting enhanced tap?
    val hasEnhancedTapReader: Boolean
        get() {
            val readers = scanController.filter.readers
            return readers.any { it.isEnhancedTapSupported }
        }

    val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

}
