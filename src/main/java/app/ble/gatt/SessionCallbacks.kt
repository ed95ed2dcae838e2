package app.ble.gatt

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

/**
 * Abstraction for components that expose the callbacks driven by a protocol session.
 */
interface SessionCallbacks {
    fun logger(): Logger

    fun eventBus(): EventManager

    fun sessionOpenedEvent(): Any?

    fun sessionClosedEvent(): Any?

    fun handleStatusWord(statusWord: StatusWord): Any? = null

    fun onSessionClosed(analytics: SessionAnalytics)

    fun readerId(): String

    fun clearCurrent() {}

    fun onResourceError() {}
}
