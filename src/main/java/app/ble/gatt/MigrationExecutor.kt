package app.ble.gatt

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

interface MigrationExecutor {

    fun copy(): ActionExecutor
    fun configure(
        callback: MobileKeysCallback,
        filterConfig: HttpTransport,
        endpointSession: EndpointSession,
        seosReaderApi: SeosReaderApi,
        allowList: Queue<QueueItem>,
        keys: List<ApplicationProperty>
    ): ActionExecutor
}
