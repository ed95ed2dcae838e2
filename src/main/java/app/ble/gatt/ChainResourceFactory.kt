package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

class ChainResourceFactory(
    private val context: Context,
    private val telemetry: ConnectionEvents
) : MigrationExecutor {

    override fun copy(): ActionExecutor {
        return ActionExecutor(
            listOf<AccessProvider>(
                DeviceSettings(context),
                SharedPrefsAccessProvider(context),
                StateStore(context),
                EncryptedPrefsMigrator(context, telemetry)
            ),
            this.telemetry
        )
    }

    override fun configure(
        callback: MobileKeysCallback,
        watchdogController: HttpTransport,
        session: EndpointSession,
        seosLibListener: SeosReaderApi,
        queue: Queue<QueueItem>,
        properties: List<ApplicationProperty>
    ): ActionExecutor {
        return ActionExecutor(
            listOf<AccessProvider>(
                EndpointGuard(seosLibListener)
            ),
            telemetry,
            callback
        )
    }
}
