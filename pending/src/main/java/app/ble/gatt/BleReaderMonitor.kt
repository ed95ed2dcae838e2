package app.ble.gatt

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.R
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import org.slf4j.Logger

class BleReaderMonitor(
    private val logger: Logger,
    private val state: ReaderStateHolder,
    private val eventHandler: ReaderEventHandler,
    private val executor: MainThreadExecutor,
    private val readerController: ReaderController,
    private val networkHelper: NetworkHelper,
    private val keysRegistry: KeysRegistry
) : ScanEventSink, BleScanner,
    ReaderEventSource, ReaderEventSink, ReaderEventHandler, CacheListener,
    ReaderConnectionListener {

    private var stopCallback: (() -> Unit)? = null
    private var sessionReport: BleSessionReport? = null
    private var lastSeen: Long = 0
    private var retryPending = false
    private var openingTrigger: OpeningTriggerAction? = null
    lateinit var scanController: ScanController
    private lateinit var connectionManager: ReaderConnectionManager.Holder

    private fun keyRepository(): KeyRepository {
        return (mobileKeys() as KeysProvider).getKeyRepository()
    }

    // Opens the reader over the network when it supports it and a network is available.
    private fun openNetworkReader(reader: Reader): Boolean {
        if (reader.isNetworkSupported()) {
            if (NetworkTriggerHelper.isNetworkAvailable(scanController.getContext())) {
                val controller: NetworkReaderController =
                    (MobileKeysApi.getInstance().readerConnectionController as ConnectionControllerBridge)
                        .getNetworkReaderController()
                return controller.openNetworkReaderSynchronous(
                    Uri.parse(
                        scanController.getContext().getString(R.string.networkreaderscheme) +
                            StringCipher.decryptPair(
                                "",
                                (SeedSecondary.seed() xor 0xeaac6d7).toChar(),
                                (SeedTertiary.seed() xor 0xf5012996.toInt()).toChar()
                            ) +
                            reader.networkAddress()
                    )
                )
            }
        }
        return false
    }

    private fun isSessionIdle(reader: Reader): Boolean {
        return !isSessionActive(reader)
    }

    // Only a session whose current target is a reader counts as active.
    private fun isSessionActive(reader: Reader): Boolean {
        if (scanController.getSessionManager().currentTarget() as? Reader != null) {
            return scanController.getSessionManager().isSessionActive()
        }
        return false
    }

    companion object {
        private val TAG = StringCipher.decrypt(
            "",
            (SeedPrimary.seed() xor 0x55f0d5e3).toChar(),
            (SeedSecondary.seed() xor 0xeaac62d).toChar(),
            (SeedSecondary.seed() xor 0xeaac60f).toChar()
        )
    }
}
