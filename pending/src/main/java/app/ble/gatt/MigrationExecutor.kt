package app.ble.gatt

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

interface MigrationExecutor {

    fun copy(): MigrationPlan
    fun configure(
        callback: MobileKeysCallback,
        filterConfig: FilterConfig,
        endpointSession: EndpointSession,
        seosReaderApi: SeosReaderApi,
        allowList: Queue<EndpointData>,
        keys: List<ApplicationProperty>
    ): MigrationPlan
}
