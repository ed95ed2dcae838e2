/*
 * Opens network readers for the mobile keys SDK: the asynchronous entry hands the synchronous path
 * to runAsync with empty callbacks, and the synchronous path builds a socket adapter and event
 * source for the URI and runs them as one session through runResource.
 */
package app.ble.gatt

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController

/**
 * [NetworkReaderController] that opens network readers through the mobile keys SDK.
 */
class ReaderNetworkController(
    private val parameters: NetworkParameters,
    private val eventBus: EventManager
) : NetworkReaderController {

    override fun networkConfiguration(): NetworkParameters = parameters

    override fun openNetworkReader(uri: Uri) {
        runAsync({ openNetworkReaderSynchronous(uri) }, {}, {})
    }

    override fun openNetworkReaderSynchronous(uri: Uri): Boolean {
        val mobileKeys = MobileKeysApi.getInstance().mobileKeys
        // Joins host, port and path, e.g. host r.local, port 9000, path /a gives r.local:9000/a; a
        // URI without a port yields -1 there.
        val readerId = uri.host + ':' + uri.port + uri.path
        val callbackAdapter = ConnectionEventSource(readerId, eventBus)
        val reader = SocketResourceAdapter(
            parameters = parameters,
            uri = uri
        )
        return runResource(
            keys = mobileKeys,
            callbacks = callbackAdapter,
            resource = reader,
            sessionType = ReaderSessionType.EXPECTED_MESSAGE
        )
    }
}
