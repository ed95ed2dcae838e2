package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

class ChainResourceFactory(
    private val context: Context,
    private val telemetry: TelemetrySink
) : LibraryInitializer {

    override fun createLockStorage(): CallbackReporter {
        return CallbackReporter(
            listOf<SeosBleStorageHooks>(
                SessionStore(context),
                CredentialStore(context),
                StateStore(context),
                EncryptedPrefsMigrator(context, telemetry)
            ),
            this.telemetry
        )
    }

    override fun createLockSelector(
        callback: MobileKeysCallback,
        watchdogController: WatchdogController,
        session: SeosBleConfig,
        seosLibListener: SeosLibListener,
        queue: Queue<QueuedRequest>,
        properties: List<ApplicationProperty>
    ): CallbackReporter {
        return CallbackReporter(
            listOf<SeosBleStorageHooks>(
                ListenerSession(seosLibListener)
            ),
            telemetry,
            callback
        )
    }
}
