/*
 * Supplies session callbacks bound to one reader: it returns the reader id and event bus it was
 * built with, and turns session opening, closing and card status words into network connection
 * events for that reader.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class ConnectionEventSource(
    private val readerId: String,
    private val eventBus: EventManager
) : SessionCallbacks {

    override fun logger(): Logger = LoggerFactory.getLogger(ConnectionEventSource::class.java)

    override fun readerId() = readerId

    override fun eventBus() = eventBus

    override fun sessionOpenedEvent() = NetworkConnectionEvent.connectionOpened(readerId)
    override fun sessionClosedEvent() = NetworkConnectionEvent.connectionClosed(readerId)

    /**
     * The status word is first mapped to a reader connection info type, so the returned event
     * always carries this reader's id plus that type.
     */
    override fun handleStatusWord(word: StatusWord): NetworkConnectionEvent {
        val connectionInfoType: ReaderConnectionInfoType = ReaderConnectionInfoType.fromStatusWord(word)
        return NetworkConnectionEvent.connectionInfo(this.readerId, connectionInfoType)
    }

    /**
     * Closing a session only dispatches the supplied analytics; no event is built here.
     */
    override fun onSessionClosed(analytics: SessionAnalytics) {
        analytics.dispatch()
    }
}
