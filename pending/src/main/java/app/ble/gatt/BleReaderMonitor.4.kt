package app.ble.gatt

import android.content.Context
import android.content.IntentFilter
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import java.lang.reflect.InvocationTargetException

internal class BleReaderMonitor : ScanEventSink, BleScanner, ReaderEventSource, ReaderEventSink, ReaderEventHandler, CacheListener, ReaderConnectionListener {
    lateinit var session: ScanController
    private val handler: MainThreadExecutor

    fun open(context: Context, configuration: ScanConfiguration) {
        handler.execute(object : Runnable {

            override fun run() {
                val matcher = DeviceMatcher()
                val connection = connector.connect(context, handler, configuration.lockServiceCodeUuids(), this@BleReaderMonitor, configuration.getReaderConnectionParams(), matcher.evaluate())

                configuration.getRootOpeningTrigger().create(this@BleReaderMonitor)

                val scanner = createScanner(configuration, handler, configuration.getReaderScanningParams().getSignalFilterCreator())
                val rootOpeningTrigger = configuration.getRootOpeningTrigger()
                val stateEvent = StateEvent(getBleReader())
                val sessionController = sessionFactory.createSession(context, handler, this@BleReaderMonitor, configuration)
                sessionController.start()

                session = ScanController(matcher, context, scanner, rootOpeningTrigger,
                        stateEvent, configuration, sessionController, connection)

                val iFilter = IntentFilter(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("", (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94d3.toInt()).toChar(), (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9469.toInt()).toChar(), (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946b.toInt()).toChar()))
                iFilter.addAction(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("", (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6f1).toChar(), (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012996.toInt()).toChar()))


                filterHolder.setFilter(session.getFilter())
                logger
            }
        })
    }

    fun refreshScanTime() {
        handler.execute(object : Runnable {
            override fun run() {
                if (!isEnhancedTapReady()) {
                    logger
                    val timeClass = Class.forName(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("", (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129e3.toInt()).toChar(), (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012997.toInt()).toChar()))
                    val method = timeClass.getMethod(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("", (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5ba).toChar(), (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012995.toInt()).toChar()))
                    val time = try {
                        method.invoke(null)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }

                    setLastScanTime(time as Long)
                    session.getSignalFilter().enable()
                }
            }
        })
    }

    fun stopScanning(callback: (() -> Unit)?) {
        if (!handler.isShutdown && this::session.isInitialized) {
            session.getSignalFilter().active = true
        }
        handler.execute(object : Runnable {
            override fun run() {
                if (sessionState.isOwnedBy(this@BleReaderMonitor)) {
                    logger

                    active = true
                    stopCallback = callback
                } else {
                    session.getSignalFilter().disable()
                    logger
                    val controller = session
                    controller.setStopped(true)
                    controller.getMediator().destroy()
                    controller.getSignalFilter().reset()
                    controller.getConnector().close()
                    controller.getFilter().release()

                    filterHolder.setFilter(null)

                    stopCallback?.invoke() ?: callback?.invoke()
                    session.getSignalFilter().active = false
                }
            }
        })
    }
}
