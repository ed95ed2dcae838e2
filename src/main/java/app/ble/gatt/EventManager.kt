/*
 * Keeps one shared list of receiver and event-class pairs and hands each posted event to every
 * receiver whose class matches it, in list order. A receiver registered for two classes that both
 * match an event gets that event twice.
 */
package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK event bus: hands each posted event to the receivers registered for its class. */
class EventManager private constructor() {
    private val receivers = CopyOnWriteArrayList<Pair<EventReceiver, Class<*>>>()

    fun addEventReceiver(receiver: EventReceiver, eventClass: Class<*>) {
        receivers.addIfAbsent(receiver to eventClass)
    }

    fun removeEventReceiver(receiver: EventReceiver, eventClass: Class<*>) {
        receivers.remove(receiver to eventClass)
    }

    fun post(event: Any) {
        for ((receiver, eventClass) in receivers) {
            if (eventClass.isInstance(event)) receiver.onEvent(event)
        }
    }

    companion object {
        internal val instance = EventManager()

        /**
         * The context is not used; every caller gets the one instance the companion builds.
         */
        @JvmStatic
        fun getInstance(context: Context): EventManager = instance
    }
}
