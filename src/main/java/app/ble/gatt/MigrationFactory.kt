/*
 * Builds the two migration executors: one for storage, with no inputs, and one for the endpoint,
 * from the callback, transport, session, device facts, queue and properties.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

interface MigrationFactory {

    fun storageMigration(): ActionExecutor
    fun endpointMigration(
        callback: MobileKeysCallback,
        transport: HttpTransport,
        endpointSession: EndpointSession,
        deviceFacts: DeviceFacts,
        queue: Queue<QueueItem>,
        properties: List<ApplicationProperty>
    ): ActionExecutor
}
