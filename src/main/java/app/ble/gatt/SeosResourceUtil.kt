/*
 * Runs a Seos resource against a reader session: runResource opens the resource, passes each
 * command it reads through a TransportReaderSession and writes the reply back. The resource and
 * session are registered in a CloseableScope that is closed when the call ends.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.seos.access.apdu.StatusWord

fun createSession(
    keys: MobileKeys,
    callbacks: SessionCallbacks,
    sessionType: ReaderSessionType
): TransportReaderSession {
    return TransportReaderSession(keys, callbacks, sessionType)
}

fun runResource(
    keys: MobileKeys,
    callbacks: SessionCallbacks,
    resource: SeosResource,
    sessionType: ReaderSessionType
): Boolean {
    // `use` closes the scope on every exit path, including the early `false` return and any
    // exception the catch does not handle.
    CloseableScope().use { scope ->
        scope.register(resource)
        val session: TransportReaderSession = scope.register(createSession(keys, callbacks, sessionType))
        try {
            resource.open()
            // Answer every command read from the resource until it returns null
            for (apdu in generateSequence { resource.read() }) {
                resource.write(session.process(apdu))
            }
        } catch (ex: SeosResourceException) {
            callbacks.onResourceError()
            // A resource failure is reported as status UNKNOWN, and an event is posted only when
            // the handler returns one.
            callbacks.handleStatusWord(StatusWord.UNKNOWN)?.let { event ->
                callbacks.eventBus().post(event)
            }
            return false
        }
        return true
    }
}
