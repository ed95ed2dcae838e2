package app.ble.gatt

import com.assaabloy.mobilekeys.api.network.NetworkReaderController

/** What the central monitor asks of the reader connection controller: its network reader controller. */
interface ConnectionControllerBridge {
    fun getNetworkReaderController(): NetworkReaderController
}
