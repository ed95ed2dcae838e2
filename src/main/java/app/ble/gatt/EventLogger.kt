/*
 * Implements the ConnectionEvents callbacks with handlers that produce no output: onError only
 * calls describe on the event, onFailure only boxes the code, and the other callbacks have empty
 * bodies.
 */
package app.ble.gatt

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EventLogger : ConnectionEvents {
    private val logger: Logger = LoggerFactory.getLogger(EventLogger::class.java)
    override fun onStart() {
    }

    override fun onError(event: ErrorKeys) {
        event.describe()
    }

    override fun onFailure(message: String, code: Int) {
        Integer.valueOf(code)
    }

    override fun onDetail(event: ErrorKeys.Detail) {}

    override fun onMessage(message: String) {}
}
