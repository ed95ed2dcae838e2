/*
 * A foreground Android service that starts Bluetooth LE reader scanning through a
 * ReaderConnectionManager. onStartCommand first settles foreground state from the intent: a
 * notification extra promotes the service, a stop extra demotes it, a stored notification is
 * reused, and otherwise foreground is dropped. It then checks BLE permission, MobileKeysApi
 * initialization and BLE support, calling stopSelf on the first failure. When all checks pass, the
 * companion's shared started flag lets only one start create the executor and connection manager.
 * onDestroy switches the manager's mode and, in that callback, shuts the executor down and clears
 * the flag, while the companion's stopService clears the flag and stops BleScanService.
 */
package app.ble.gatt

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Subclasses can override the open members to supply their own API objects, scan configuration or
 * connection manager; the defaults are read from the MobileKeysApi singleton on every access, not
 * cached.
 */
abstract class KeyScanService : Service() {

    /**
     * Assigned only when onStartCommand creates the connection manager; onDestroy reads it to shut
     * the executor down.
     */
    private var mainExecutor: MainThreadExecutor? = null

    /**
     * Stays null until scanning starts, so onDestroy skips the mode switch for a service that
     * never got that far.
     */
    private var connectionManager: ReaderConnectionManager? = null

    /**
     * Holds the last notification received so later start commands without the extra can call
     * startForeground again with it.
     */
    var notification: Notification? = null

    private val receiver: IntentEventLogger by lazy {
        IntentEventLoggerHolder.receiver
    }

    open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().getMobileKeys()

    open val readerConnectionController: ReaderConnectionController
        get() = MobileKeysApi.getInstance().getReaderConnectionController()

    open val scanConfiguration: ScanConfiguration
        get() = readerConnectionController.scanConfiguration

    /**
     * Leaves foreground, removing the notification, and forgets the stored one so no later command
     * re-promotes the service; it does not stop the service itself.
     */
    private fun stopWithReason(reason: String, intent: Intent?) {
        receiver.logMessageWithIntent(reason, intent)
        stopForeground(true)
        notification = null
    }

    override fun onCreate() {
        super.onCreate()
        receiver.logMessage(
            StringDecoder.decryptWithKey("", (PrimaryCharKey.value() xor 0x9cbc944d.toInt()).toChar(), (QuaternaryCharKey.value() xor 0xf5012950.toInt()).toChar(), (SecondaryCharKey.value() xor 0xeaac609).toChar())
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        receiver.logMessageWithIntent(StringDecoder.decryptStringIntern("", (TertiaryCharKey.value() xor 0x55f0d5c2).toChar(), (TertiaryCharKey.value() xor 0x55f0d5a6).toChar()), intent)
        if (intent != null) {
            // The notification extra is checked first, so an intent carrying both extras puts the
            // service in the foreground.
            val notification =
                intent.getParcelableExtra<Notification?>(EXTRA_NOTIFICATION)
            if (notification != null) {
                this.notification = notification
                receiver.logMessageWithIntent(StringDecoder.decryptWithKey("", (QuaternaryCharKey.value() xor 0xf5012952.toInt()).toChar(), (PrimaryCharKey.value() xor 0x9cbc94d9.toInt()).toChar(), (SecondaryCharKey.value() xor 0xeaac60d).toChar()), intent)
                // The fixed id 432 means repeated calls replace the same notification rather than
                // adding another.
                startForeground(NOTIFICATION_ID, notification)
            } else if (intent.hasExtra(EXTRA_STOP_FOREGROUND)) {
                receiver.logMessageWithIntent(StringDecoder.decryptStringIntern("", (SecondaryCharKey.value() xor 0xeaac6d7).toChar(), (SecondaryCharKey.value() xor 0xeaac60f).toChar()), intent)
                stopForeground(true)
                this.notification = null
            } else if (this.notification != null) {
                receiver.logMessageWithIntent(StringDecoder.decryptWithKey("", (PrimaryCharKey.value() xor 0x9cbc949a.toInt()).toChar(), (SecondaryCharKey.value() xor 0xeaac654).toChar(), (SecondaryCharKey.value() xor 0xeaac60d).toChar()), intent)
                startForeground(NOTIFICATION_ID, this.notification)
            } else {
                stopWithReason(
                    StringDecoder.decryptStringIntern("", (TertiaryCharKey.value() xor 0x55f0d5fd).toChar(), (TertiaryCharKey.value() xor 0x55f0d5a2).toChar()),
                    intent
                )
            }
        } else {
            // A null intent is treated like a stop request for foreground only; the checks below
            // still run.
            stopWithReason(StringDecoder.decryptStringIntern("", (QuaternaryCharKey.value() xor 0xf5012948.toInt()).toChar(), (PrimaryCharKey.value() xor 0x9cbc9469.toInt()).toChar()), intent)
        }
        // These checks run whatever the foreground branch above decided.
        if (!BleSupportHelper.hasBlePermission(this)) {
            receiver.logMessageWithIntent(StringDecoder.decryptStringIntern("", (SecondaryCharKey.value() xor 0xeaac6db).toChar(), (TertiaryCharKey.value() xor 0x55f0d5a0).toChar()), intent)
            stopSelf()
        } else {
            val mobileKeysApi = MobileKeysApi.getInstance()
            if (!mobileKeysApi.isInitialized()) {
                receiver.logMessageWithIntent(
                    StringDecoder.decryptWithKey("", (SecondaryCharKey.value() xor 0xeaac6e3).toChar(), (SecondaryCharKey.value() xor 0xeaac613).toChar(), (TertiaryCharKey.value() xor 0x55f0d5a5).toChar()),
                    intent
                )
                stopSelf()
            } else if (!BleSupportHelper.supportsBle(this)) {
                receiver.logMessageWithIntent(StringDecoder.decryptStringIntern("", (QuaternaryCharKey.value() xor 0xf501290c.toInt()).toChar(), (QuaternaryCharKey.value() xor 0xf501299b.toInt()).toChar()), intent)
                stopSelf()
            } else if (started.compareAndSet(false, true)) {
                receiver.logMessageWithIntent(StringDecoder.decryptStringIntern("", (QuaternaryCharKey.value() xor 0xf501298b.toInt()).toChar(), (PrimaryCharKey.value() xor 0x9cbc946c.toInt()).toChar()), intent)
                val executorKey =
                    StringDecoder.decryptWithKey("", (PrimaryCharKey.value() xor 0x9cbc9458.toInt()).toChar(), (SecondaryCharKey.value() xor 0xeaac6bc).toChar(), (PrimaryCharKey.value() xor 0x9cbc946e.toInt()).toChar())
                // The executor is looked up by key through MainThreadExecutor.getQueue and then
                // cast to the concrete type.
                val queue = MainThreadExecutor.getQueue(executorKey)

                val executor = queue as MainThreadExecutor

                mainExecutor = executor

                val scanConfig = scanConfiguration
                val connectionManager = createConnectionManager(scanConfig, executor)
                // Modes are refreshed and the current one reapplied before the manager is stored;
                // if either call throws, the field stays null while started remains true.
                connectionManager.refreshModes()
                connectionManager.reapplyMode()
                this.connectionManager = connectionManager
            }
        }
        receiver.logMessageWithIntent(StringDecoder.decryptStringIntern("", (SecondaryCharKey.value() xor 0xeaac6d9).toChar(), (QuaternaryCharKey.value() xor 0xf5012997.toInt()).toChar()), intent)
        // With START_REDELIVER_INTENT, a restarted service gets its last intent again, so the
        // notification extra can restore foreground state.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        super.onDestroy()
        // Copied to a local so the mutable property can be smart-cast to non-null.
        val connectionManager = connectionManager
        if (connectionManager != null) {

            // Stop connection manager
            connectionManager.switchMode {
                val mainExecutor = mainExecutor
                if (mainExecutor != null) {
                    // Shutdown is posted onto the executor itself, so it runs after any tasks
                    // already queued ahead of it.
                    mainExecutor.post(Runnable {
                        mainExecutor.shutdown()
                    })
                }
                started.set(false)
            }
        }
    }

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    // Connection manager

    open fun createConnectionManager(
        configuration: ScanConfiguration,
        executor: MainThreadExecutor
    ): ReaderConnectionManager {
        // The manager receives the application context rather than the service instance.
        val ctx: Context = getApplicationContext()

        return ReaderConnectionManager(ctx, configuration, executor, mobileKeys)
    }

    // Companion Object

    companion object ServiceController {
        // Notification Id
        private const val NOTIFICATION_ID = 432

        // Notification data
        @JvmField
        var EXTRA_NOTIFICATION: String = StringDecoder.decryptWithKey("", (PrimaryCharKey.value() xor 0x9cbc94b3.toInt()).toChar(), (PrimaryCharKey.value() xor 0x9cbc9487.toInt()).toChar(), (PrimaryCharKey.value() xor 0x9cbc9468.toInt()).toChar())

        @JvmField
        var EXTRA_STOP_FOREGROUND: String = StringDecoder.decryptStringIntern("", (PrimaryCharKey.value() xor 0x9cbc948a.toInt()).toChar(), (PrimaryCharKey.value() xor 0x9cbc9464.toInt()).toChar())

        // State
        private val started: AtomicBoolean = AtomicBoolean(false)

        private val logger: Logger = LoggerFactory.getLogger(ServiceController::class.java)!!

        /**
         * This block runs after the property initializers, so these assignments give both extras
         * their final values.
         */
        init {
            EXTRA_NOTIFICATION = StringDecoder.decryptWithKey("", (SecondaryCharKey.value() xor 0xeaac6ae).toChar(), (SecondaryCharKey.value() xor 0xeaac629).toChar(), (TertiaryCharKey.value() xor 0x55f0d5a6).toChar())
            EXTRA_STOP_FOREGROUND = StringDecoder.decryptStringIntern("", (TertiaryCharKey.value() xor 0x55f0d545).toChar(), (SecondaryCharKey.value() xor 0xeaac602).toChar())
        }

        // Service controller

        @JvmStatic
        fun stopService(context: Context) {
            // compareAndSet(true, false) makes a repeated call a no-op until scanning is marked
            // started again; it then stops BleScanService and passes false to toggleComponent for
            // that class.
            if (started.compareAndSet(true, false)) {
                IntentEventLoggerHolder.receiver.logMessage(StringDecoder.decryptStringIntern("", (PrimaryCharKey.value() xor 0x9cbc941b.toInt()).toChar(), (SecondaryCharKey.value() xor 0xeaac60d).toChar()))
                context.stopService(Intent(context, BleScanService::class.java))
                AndroidComponentUtil.toggleComponent(
                    context,
                    BleScanService::class.java,
                    false
                )
            }
        }
    }
}
