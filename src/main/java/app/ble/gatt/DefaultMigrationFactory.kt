/*
 * Builds the two migration runs as ActionExecutors over ordered MigrationStep lists: storage
 * migration with four steps built from the context, and endpoint migration with a single
 * EndpointGuard step over deviceFacts.
 */
package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

class DefaultMigrationFactory(
    private val context: Context,
    private val telemetry: ConnectionEvents
) : MigrationFactory {

    override fun storageMigration(): ActionExecutor {
        // The executor is given the steps in this list order.
        return ActionExecutor(
            listOf<MigrationStep>(
                DeviceSettings(context),
                SharedPrefsAccessProvider(context),
                StateStore(context),
                EncryptedPrefsMigrator(context, telemetry)
            ),
            this.telemetry
        )
    }

    override fun endpointMigration(
        callback: MobileKeysCallback,
        transport: HttpTransport,
        session: EndpointSession,
        deviceFacts: DeviceFacts,
        queue: Queue<QueueItem>,
        properties: List<ApplicationProperty>
    ): ActionExecutor {
        // Only this run also receives the app callback, along with telemetry.
        return ActionExecutor(
            listOf<MigrationStep>(
                EndpointGuard(deviceFacts)
            ),
            telemetry,
            callback
        )
    }
}
